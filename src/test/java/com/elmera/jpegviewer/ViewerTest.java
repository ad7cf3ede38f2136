package com.elmera.jpegviewer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import standin.Host;

import static com.elmera.jpegviewer.Fixtures.field;
import static com.elmera.jpegviewer.Fixtures.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 8 and 12: the viewer, reached from the launcher through a folder's grid. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photos;

    /** Camera holds a.jpg (red, newest), b.jpg (green), c.jpg (blue, oldest). */
    @Before
    public void setUp() throws Exception {
        Fixtures.freshProcess();
        photos = tmp.newFolder("photos");
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Fixtures.jpeg(new File(photos, "Camera/" + (char) ('a' + i) + ".jpg"), 400, 300, colours[i])
                    .setLastModified(1000000000000L - i * 60000L);
        }
    }

    private static AlertDialog latestDialog() {
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheImageItsNameAndTheActionBarOnATap() throws Exception {
        try (FileWriter w = new FileWriter(new File(photos, "Camera/d.jpg"))) {
            w.write("not a JPEG");
        }
        new File(photos, "Camera/d.jpg").setLastModified(900000000000L);
        ViewerPath path = new ViewerPath(photos, "Camera", 1);
        JpegViewerActivity activity = path.activity();
        assertEquals("b.jpg", activity.getTitle().toString());
        TiledTexture preview = ((TiledTexture[]) field(path.controller().currentRenderer(), "decoders"))[0];
        int green = pixel(preview, 100, 100);
        assertTrue(Integer.toHexString(green), (green >> 8 & 0xFF) > 240 && (green >> 16) < 16);
        path.drawFrame();

        // A tap shows the action bar; it hides again after 3 s.
        assertFalse(activity.getActionBar().isShowing());
        long down = SystemClock.uptimeMillis();
        ViewerPath.touch(activity, down, down, MotionEvent.ACTION_DOWN, 100, 100);
        ViewerPath.touch(activity, down, down + 50, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(activity.getActionBar().isShowing());
        Host.runFor(3100);
        assertFalse(activity.getActionBar().isShowing());

        // A file that is not a JPEG shows the broken-image placeholder (dark grey, red corner).
        ViewerPath broken = new ViewerPath(photos, "Camera", 3);
        assertEquals("d.jpg", broken.activity().getTitle().toString());
        TiledTexture placeholder = ((TiledTexture[]) field(broken.controller().currentRenderer(), "decoders"))[0];
        assertEquals(96, placeholder.width);
        assertEquals(60, pixel(placeholder, 5, 5) & 0xFF, 8);
        assertEquals(200, pixel(placeholder, 90, 90) >> 16, 12);
    }

    @Test
    public void swipesTurnPagesUntilTheLimitOfThisVersion() {
        ViewerPath path = new ViewerPath(photos, "Camera", 0);
        ViewerController controller = path.controller();
        // Nothing before the first page: the drag springs back.
        path.swipe(20, 300);
        path.drawUntilPage(-1);
        assertEquals(0, controller.getCurrentPage());

        path.swipe(300, 20);
        path.drawUntilPage(1);
        assertEquals(1, controller.getCurrentPage());
        assertEquals("b.jpg", path.activity().getTitle().toString());
        // Each page has its own renderer slot; the one after next is preloaded in the spare one.
        int[] slots = new int[3];
        for (int i = 0; i < 3; i++) {
            slots[i] = ThumbnailList.current.get(i).slot;
        }
        assertTrue(slots[0] != slots[1] && slots[1] != slots[2] && slots[0] != slots[2]);

        for (int turn = 2; turn <= 10; turn++) {
            int to = 1 - controller.getCurrentPage();
            path.swipe(to == 1 ? 300 : 20, to == 1 ? 20 : 300);
            path.drawUntilPage(to);
            assertEquals(to, controller.getCurrentPage());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The eleventh turn is refused, once with the notice.
        path.swipe(300, 20);
        path.drawUntilPage(1);
        assertEquals(0, controller.getCurrentPage());
        AlertDialog notice = latestDialog();
        assertEquals("Page limit reached", shadowOf(notice).getTitle());
        notice.dismiss();
        ShadowAlertDialog.reset();
        path.swipe(300, 20);
        path.drawUntilPage(1);
        assertEquals(0, controller.getCurrentPage());
        assertNull(latestDialog());
    }
}
