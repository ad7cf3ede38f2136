/*
 * Drives the viewer under Robolectric through ViewerPath, whose folders, grid and viewer
 * controllers keep the screens that led to the viewer, and checks what the user sees: title,
 * decoded pixels, action bar, page turns, pinch zoom and pan, colour correction, deletion, manual
 * colour balance and the companion app link. Each test starts from Fixtures.freshProcess and a
 * temporary Camera folder of solid-colour JPEGs, and the files' modification times fix their
 * order. Touches go in as synthesised MotionEvents dispatched to the activity. Frames are drawn
 * only when the test calls drawFrame, so animations advance only as far as the test draws.
 * Host.settle lets posted work run before an assertion reads its result.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.ExifInterface;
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
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;

import standin.Host;

import static com.elmera.jpegviewer.Fixtures.field;
import static com.elmera.jpegviewer.Fixtures.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 8 and 12: the viewer, reached from the launcher through a folder's grid. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * A fresh folder per test, so files deleted or rewritten by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photos;

    /** Camera holds a.jpg (red, newest), b.jpg (green), c.jpg (blue, oldest). */
    @Before
    public void setUp() throws Exception {
        // Resets process-wide state before the files are written, so earlier tests leave nothing
        // behind.
        Fixtures.freshProcess();
        photos = tmp.newFolder("photos");
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Times step back 60 s per file, so index 0 is the newest; the viewer's page numbers
            // follow this order.
            Fixtures.jpeg(new File(photos, "Camera/" + (char) ('a' + i) + ".jpg"), 400, 300, colours[i])
                    .setLastModified(1000000000000L - i * 60000L);
        }
    }

    /**
     * Settles first because the dialogs asserted on here are shown through posted work, not at
     * once.
     */
    private static AlertDialog latestDialog() {
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheImageItsNameAndTheActionBarOnATap() throws Exception {
        // A text file with a .jpg name, dated before c.jpg so that it becomes the fourth page,
        // index 3.
        try (FileWriter w = new FileWriter(new File(photos, "Camera/d.jpg"))) {
            w.write("not a JPEG");
        }
        new File(photos, "Camera/d.jpg").setLastModified(900000000000L);
        // Opens page 1, which is b.jpg given the dates set in setUp.
        ViewerPath path = new ViewerPath(photos, "Camera", 1);
        JpegViewerActivity activity = path.activity();
        assertEquals("b.jpg", activity.getTitle().toString());
        // Reads the first decoder of the shown renderer by reflection to sample the preview's
        // pixels.
        TiledTexture preview = ((TiledTexture[]) field(path.controller().currentRenderer(), "decoders"))[0];
        int green = pixel(preview, 100, 100);
        // Checks that the green file decoded as green; the hex value is the failure message.
        assertTrue(Integer.toHexString(green), (green >> 8 & 0xFF) > 240 && (green >> 16) < 16);
        path.drawFrame();

        // A tap shows the action bar; it hides again after 3 s.
        assertFalse(activity.getActionBar().isShowing());
        // Down and up 50 ms apart at one point make a tap rather than a drag.
        long down = SystemClock.uptimeMillis();
        ViewerPath.touch(activity, down, down, MotionEvent.ACTION_DOWN, 100, 100);
        ViewerPath.touch(activity, down, down + 50, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(activity.getActionBar().isShowing());
        // Runs the host clock just past the 3 s hide delay.
        Host.runFor(3100);
        assertFalse(activity.getActionBar().isShowing());

        // A file that is not a JPEG shows the broken-image placeholder (dark grey, red corner).
        ViewerPath broken = new ViewerPath(photos, "Camera", 3);
        // Opening index 3 must succeed and title the broken file rather than fail the decode.
        assertEquals("d.jpg", broken.activity().getTitle().toString());
        TiledTexture placeholder = ((TiledTexture[]) field(broken.controller().currentRenderer(), "decoders"))[0];
        // The placeholder is 96 pixels wide; its corner pixel's low byte sits near 60 (within 8),
        // and the high bits of pixel (90, 90) near 200 (within 12).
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
        // Draws until the page would reach -1, which must not happen; the page stays 0.
        path.drawUntilPage(-1);
        assertEquals(0, controller.getCurrentPage());

        // A drag from x 300 to x 20 goes to the next page.
        path.swipe(300, 20);
        path.drawUntilPage(1);
        assertEquals(1, controller.getCurrentPage());
        assertEquals("b.jpg", path.activity().getTitle().toString());
        // Each page has its own renderer slot; the one after next is preloaded in the spare one.
        int[] slots = new int[3];
        // After the turn, the first three entries of the thumbnail list must hold three different
        // renderer slots.
        for (int i = 0; i < 3; i++) {
            slots[i] = ThumbnailList.current.get(i).slot;
        }
        assertTrue(slots[0] != slots[1] && slots[1] != slots[2] && slots[0] != slots[2]);

        // Turns 2 to 10 alternate between pages 0 and 1; turn 10 goes to page 0, so no dialog has
        // shown yet.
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
        // The eleventh turn, toward page 1, leaves the page at 0.
        assertEquals(0, controller.getCurrentPage());
        AlertDialog notice = latestDialog();
        assertEquals("Page limit reached", shadowOf(notice).getTitle());
        notice.dismiss();
        // Clears the recorded dialog, so the next null check proves that a second refusal shows no
        // notice.
        ShadowAlertDialog.reset();
        path.swipe(300, 20);
        path.drawUntilPage(1);
        assertEquals(0, controller.getCurrentPage());
        assertNull(latestDialog());
    }

    /** Two fingers on a horizontal line, spread from span `from` to span `to` about x 160. */
    private static void pinch(JpegViewerActivity activity, float from, float to) {
        // All events share this down time; each call adds its own offset, so the gesture spans 140
        // ms.
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone, then the second joins as pointer index 1, which is
        // shifted into the action.
        pointers(activity, down, 0, MotionEvent.ACTION_DOWN, 160 - from / 2);
        pointers(activity, down, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160 - from / 2, 160 + from / 2);
        for (int i = 1; i <= 5; i++) {
            // Five even steps end exactly on to; for 180 to 320 the spans are 208, 236, 264, 292
            // and 320.
            float span = from + (to - from) * i / 5;
            pointers(activity, down, 10 + i * 20, MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2);
        }
        // The second finger lifts before the first, mirroring the order they went down in.
        pointers(activity, down, 130, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160 - to / 2, 160 + to / 2);
        pointers(activity, down, 140, MotionEvent.ACTION_UP, 160 - to / 2);
    }

    /**
     * Builds one event for all fingers, with pointer ids 0 upward and the x values given, all on
     * one row.
     */
    private static void pointers(JpegViewerActivity activity, long down, long at, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // All fingers share y 235, so the span between them changes only along x.
            coords[i].y = 235;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Event time is the down time plus at; the metastate, button state and flags are all 0,
        // and both precisions are 1.
        MotionEvent event = MotionEvent.obtain(down, down + at, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        // Returns the pooled event once the activity has handled it.
        event.recycle();
    }

    /**
     * Draws a frame about every 10 ms of wall time, so spring-back and fling animations advance as
     * on a device.
     */
    private static void drawFor(ViewerPath path, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            path.drawFrame();
            Host.pause(10);
        }
    }

    @Test
    public void pinchZoomsPansAndBouncesAtTheEdges() {
        ViewerPath path = new ViewerPath(photos, "Camera", 0);
        ViewerController controller = path.controller();
        // Spreads the fingers from 180 to 320 apart.
        pinch(path.activity(), 180, 320);
        double zoom = controller.getZoom();
        // The zoom must grow but not beyond the span ratio, 320 / 180, about 1.78, plus a small
        // margin.
        assertTrue(zoom > 1.2 && zoom < 320.0 / 180 + 0.01);
        assertEquals(ViewMode.ZOOMED_VIEW, field(controller, "viewMode"));

        // A drag pans the zoomed image; past the edge it springs back onto it.
        FlingPhysics pan = (FlingPhysics) field(controller, "panState");
        // Reads the controller's pan state by reflection to follow its x position.
        double start = pan.getX();
        path.swipe(160, 100);
        drawFor(path, 300);
        // A 60-pixel drag to the left must move the pan x up by more than 0.2.
        assertTrue(pan.getX() > start + 0.2);
        // A 160-pixel drag goes past the image edge; 1.5 s of frames let the bounce settle.
        path.swipe(160, 0);
        drawFor(path, 1500);
        // The resting pan x is the negated edge offset for the renderer's scaled width at the
        // current zoom.
        double edge = -controller.edgeOffsetX(controller.currentRenderer().scaledWidth(), zoom);
        assertEquals(edge, pan.getX(), 0.001);

        // The zoom stays within 0.5 and 10; below 1 it springs back to the single view.
        for (int i = 0; i < 10; i++) {
            // Ten more spreads would pass 10; the zoom must stop exactly at 10.
            pinch(path.activity(), 180, 320);
        }
        assertEquals(10, controller.getZoom(), 0);
        // Lets the last gesture's motion settle before the pinches inward.
        drawFor(path, 700);
        for (int i = 0; i < 12; i++) {
            // Fingers lifted where they were lifted before start no fling: this last one moves.
            pinch(path.activity(), 320, i < 11 ? 180 : 190);
        }
        // Twelve pinches inward stop at the lower bound of 0.5 and leave the zoom under 1.
        assertTrue(controller.getZoom() >= 0.5 && controller.getZoom() < 1);
        drawFor(path, 1500);
        // After the spring-back the zoom is exactly 1 and the controller is back in the single
        // view.
        assertEquals(1, controller.getZoom(), 0);
        assertEquals(ViewMode.SINGLE_VIEW, field(controller, "viewMode"));
    }

    @Test
    public void colourCorrectionSwitchesTheDecodeAndTheTitle() {
        ViewerPath path = new ViewerPath(photos, "Camera", 0);
        JpegViewerActivity activity = path.activity();
        // Rebuilds the options menu so that colourCorrectionItem is set before its title is read.
        activity.invalidateOptionsMenu();
        Host.settle();
        JpegViewer shown = path.controller().currentRenderer();
        assertEquals("Turn colour correction off", activity.colourCorrectionItem.getTitle().toString());

        // Menu item 2 toggles the correction; each toggle changes the item title and the shown
        // renderer's state.
        shadowOf(activity).clickMenuItem(2);
        path.settle();
        assertEquals("Turn colour correction on", activity.colourCorrectionItem.getTitle().toString());
        // The renderer captured before the toggle is the one whose state changes, so it keeps its
        // renderer.
        assertEquals(7, field(shown, "state"));
        shadowOf(activity).clickMenuItem(2);
        path.settle();
        assertEquals("Turn colour correction off", activity.colourCorrectionItem.getTitle().toString());
        assertEquals(6, field(shown, "state"));
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndTheListsFollow() {
        ViewerPath path = new ViewerPath(photos, "Camera", 1);
        JpegViewerActivity activity = path.activity();
        // Menu item 1 asks before deleting and names the shown file.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog confirm = latestDialog();
        assertEquals("Do you wish to delete image b.jpg?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        path.settle();
        assertFalse(new File(photos, "Camera/b.jpg").exists());
        // The media store must lose the row as well as the file: three images become two.
        assertEquals(2, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
        // The following file, c.jpg, moves into page 1.
        assertEquals("c.jpg", activity.getTitle().toString());

        // The last page deleted: the viewer steps back.
        shadowOf(activity).clickMenuItem(1);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        path.settle();
        // Deleting c.jpg, the last page, leaves page 0 with a.jpg.
        assertEquals(0, path.controller().getCurrentPage());
        assertEquals("a.jpg", activity.getTitle().toString());

        // Closes the viewer before resuming the grid, as going back would; the grid and folder
        // counts must then show one image left.
        path.viewer.pause().stop().destroy();
        path.grid.resume();
        assertEquals(1, ((android.widget.GridView) path.grid.get().findViewById(ViewIds.sdcard)).getAdapter().getCount());
        path.grid.pause().stop().destroy();
        path.folders.resume();
        assertEquals(1, path.folders.get().taskFragment.getImage(0).imageCount);
    }

    @Test
    public void manualColourBalanceMovesSavesAndDiscardsTheScales() {
        ViewerPath path = new ViewerPath(photos, "Camera", 0);
        JpegViewerActivity activity = path.activity();
        // Sets the blue scale, index 2, to 1.25 before menu item 4 opens the colour panel.
        Global.setScale(2, 1.25);
        shadowOf(activity).clickMenuItem(4);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.colour_controls).getVisibility());
        SeekBar red = (SeekBar) activity.findViewById(ViewIds.slider_red);
        SeekBar blue = (SeekBar) activity.findViewById(ViewIds.slider_blue);
        // 1.0 sits mid-way, 1.25 at the end of the slider.
        assertEquals(64, red.getProgress());
        assertEquals(128, blue.getProgress());
        assertEquals("64", ((TextView) activity.findViewById(ViewIds.blue_value)).getText().toString());

        // Calls the listener as a user drag would; 96 gives 0.75 + 96 / 256 = 1.125 and label 32.
        shadowOf(red).getOnSeekBarChangeListener().onProgressChanged(red, 96, true);
        assertEquals(1.125, Global.rScale, 1e-6);
        assertEquals("32", ((TextView) activity.findViewById(ViewIds.red_value)).getText().toString());
        // Holding Check shows the saved values; letting go brings back the edit.
        Button check = (Button) activity.findViewById(ViewIds.button_check);
        // Press and release are sent straight to the Check button, so the saved values show only
        // while it is held.
        long down = SystemClock.uptimeMillis();
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0);
        check.dispatchTouchEvent(press);
        // While held, the red scale and slider show the saved 1.0.
        assertEquals(1.0, Global.rScale, 1e-6);
        assertEquals(64, red.getProgress());
        MotionEvent release = MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, 5, 0);
        check.dispatchTouchEvent(release);
        assertEquals(1.125, Global.rScale, 1e-6);

        // The patterns exclude each other.
        CheckBox grey = (CheckBox) activity.findViewById(ViewIds.checkBox_grey_pattern);
        CheckBox white = (CheckBox) activity.findViewById(ViewIds.checkBox_white_pattern);
        // Grey then white checks the second box; grey is unchecked again and the static
        // forcedLevel changes from 0x11 to 1.
        grey.performClick();
        assertEquals(0x11, field(null, "forcedLevel", JpegViewer.class));
        white.performClick();
        assertFalse(grey.isChecked());
        assertEquals(1, field(null, "forcedLevel", JpegViewer.class));
        path.drawFrame();

        // Save hides the panel, leaves calibration mode and stores the red scale as the float
        // "rscale" in the activity's preferences.
        activity.findViewById(ViewIds.button_save).performClick();
        assertEquals(View.GONE, activity.findViewById(ViewIds.colour_controls).getVisibility());
        assertFalse(ColourCalibrationActivity.calibrating);
        assertEquals(1.125f, activity.getPreferences(android.content.Context.MODE_PRIVATE).getFloat("rscale", 0), 1e-6);

        // Discard puts back what was there when the panel opened.
        shadowOf(activity).clickMenuItem(4);
        // Progress 0 gives the bottom of the range, 0.75.
        shadowOf(red).getOnSeekBarChangeListener().onProgressChanged(red, 0, true);
        assertEquals(0.75, Global.rScale, 1e-6);
        activity.findViewById(ViewIds.button_discard).performClick();
        // Discard restores the 1.125 saved earlier and clears the pattern back to forcedLevel 0.
        assertEquals(1.125, Global.rScale, 1e-6);
        assertEquals(0, field(null, "forcedLevel", JpegViewer.class));

        // A new viewer reads the saved balance back.
        Global.setScale(0, 1);
        // Resets the red scale to 1 first, so 1.125 after setup can only come from the saved
        // preference.
        Robolectric.buildActivity(JpegViewerActivity.class, path.viewerIntent).setup();
        assertEquals(1.125, Global.rScale, 1e-6);
    }

    @Test
    public void theCompanionAppListingOpensInTheStoreOrOnTheWeb() {
        ViewerPath path = new ViewerPath(photos, "Camera", 0);
        JpegViewerActivity activity = path.activity();
        // With this on, a start for an intent that nothing resolves fails, so only the web link
        // can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The browser resolves only the web listing; the market link has no handler yet.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.elmera.cameracolorimeter"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        // No store app answers: the web page opens.
        shadowOf(activity).clickMenuItem(5);
        // The neutral button of the dialog opened by menu item 5 opens the listing; with no market
        // handler it falls back to the web page.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // The dialog shows once; then a store app answers the market link.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elmera.cameracolorimeter"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, browser);
        ShadowAlertDialog.reset();
        // Menu item 6 now shows no dialog, since it was shown once, and goes straight to
        // CalibrationActivity for a result.
        shadowOf(activity).clickMenuItem(6);
        assertNull(latestDialog());
        assertEquals("com.elmera.jpegviewer.calibration.CalibrationActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Calls the listener directly; now that the market link resolves, it is the one started.
        new OpenCompanionAppListener(new AutoCalibrationDialog(activity, "", "", true)).onClick(null, 0);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void onADeviceWithATableTheTitleNamesTheColourSpace() throws Exception {
        // Sets the device model before the viewer opens, so the title gains a colour space name.
        ShadowBuild.setModel("Nexus 6");
        ExifInterface exif = new ExifInterface(new File(photos, "Camera/c.jpg").getPath());
        // 65535 is the EXIF ColorSpace value for Uncalibrated; the viewer titles such a file
        // differently from a.jpg.
        exif.setAttribute(ExifInterface.TAG_COLOR_SPACE, "65535");
        exif.saveAttributes();
        // Saving the EXIF data rewrites the file and its time; this puts c.jpg back as the oldest,
        // index 2.
        new File(photos, "Camera/c.jpg").setLastModified(1000000000000L - 120000L);
        assertEquals("a.jpg sRGB", new ViewerPath(photos, "Camera", 0).activity().getTitle().toString());
        assertEquals("c.jpg Adobe RGB", new ViewerPath(photos, "Camera", 2).activity().getTitle().toString());
    }
}
