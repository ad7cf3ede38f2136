/*
 * Robolectric tests of DirectoryViewActivity over a temporary photos folder served through
 * MediaStoreStandIn. start installs that folder, builds the activity through resume and settles
 * Host so the folder thumbnails have loaded. folders then reads the loaded list back as name and
 * image count. The tests check folder grouping and counts, the intent that opens a folder's grid,
 * the refresh after ThumbnailList.current changes, the dialog for an empty folder and a
 * model-specific hint that appears only once.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the folder browser, the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File photos;

    @Before
    public void setUp() throws Exception {
        Fixtures.freshProcess();
        photos = tmp.newFolder("photos");
    }

    private ActivityController<DirectoryViewActivity> start() {
        // Called after each test has written its files, so the installed folder already holds
        // them.
        MediaStoreStandIn.install(photos);
        ActivityController<DirectoryViewActivity> controller = Robolectric.buildActivity(DirectoryViewActivity.class).setup();
        Host.settle();
        return controller;
    }

    /** "name count" of each folder shown, in the order shown. */
    private static List<String> folders(DirectoryViewActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.taskFragment.getImageCount(); i++) {
            CachedImage image = activity.taskFragment.getImage(i);
            // Every listed folder must already have its thumbnail when start returns.
            assertNotNull(image.bitmap);
            shown.add(image.getFileName() + " " + image.imageCount);
        }
        return shown;
    }

    @Test
    public void listsEachFolderWithItsCountAndOpensItsGrid() throws Exception {
        for (int i = 0; i < 3; i++) {
            Fixtures.jpeg(new File(photos, "DCIM/Camera/img" + i + ".jpg"), 64, 48, Color.RED);
        }
        Fixtures.jpeg(new File(photos, "Pictures/a.jpeg"), 64, 48, Color.BLUE);
        ActivityController<DirectoryViewActivity> controller = start();
        DirectoryViewActivity activity = controller.get();

        // Folders are shown by their last path part, so DCIM/Camera appears as Camera.
        assertEquals(List.of("Camera 3", "Pictures 1"), folders(activity));
        int pixel = activity.taskFragment.getImage(0).bitmap.getPixel(10, 10);
        // The thumbnail keeps the red of the folder's images, within JPEG error.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
        GridView grid = (GridView) activity.findViewById(ViewIds.sdcard);
        assertEquals(2, grid.getAdapter().getCount());

        // Position 1 is Pictures, following the order checked above.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new File(photos, "Pictures").getPath(), opened.getStringExtra("imageDir"));

        // Coming back after the viewer changed the folder's list updates its count.
        ThumbnailList.current = new ThumbnailList(0);
        controller.pause().resume();
        assertEquals(List.of("Camera 3", "Pictures 0"), folders(activity));
    }

    @Test
    public void nestedFoldersAreCountedOnTheirOwnAndUnreadableImagesSkipped() throws Exception {
        Fixtures.jpeg(new File(photos, "DCIM/Camera/1.jpg"), 32, 32, Color.RED);
        Fixtures.jpeg(new File(photos, "DCIM/Camera/2.JPG"), 32, 32, Color.RED);
        Fixtures.jpeg(new File(photos, "DCIM/a.jpg"), 32, 32, Color.GREEN);
        Fixtures.jpeg(new File(photos, "Pictures/Sub/c.jpg"), 32, 32, Color.BLUE);
        Fixtures.jpeg(new File(photos, "Pictures/b.jpg"), 32, 32, Color.BLUE);
        // sibling folders whose names extend another's
        Fixtures.jpeg(new File(photos, "Pictures2/d.jpg"), 32, 32, Color.BLUE);
        Fixtures.jpeg(new File(photos, "Pictures3/e.jpg"), 32, 32, Color.BLUE);
        // A folder whose only image gives no thumbnail is not listed.
        try (FileWriter w = new FileWriter(new File(tmp.newFolder("photos", "Broken"), "x.jpg"))) {
            w.write("not a JPEG");
        }

        // DCIM and its Camera subfolder are separate entries, each counting only its own files.
        // The upper-case .JPG counts, Pictures2 and Pictures3 stay apart from Pictures, and Broken
        // is absent.
        assertEquals(List.of("DCIM 1", "Camera 2", "Pictures 1", "Sub 1", "Pictures2 1", "Pictures3 1"),
                folders(start().get()));
    }

    @Test
    public void noImagesGivesTheDialog() {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No images found.", shadowOf(dialog).getTitle());
    }

    @Test
    public void galaxyS4ScreenModeHintShowsOnce() throws Exception {
        // Sets the device model that the hint is shown for.
        ShadowBuild.setModel("GT-I9505");
        Fixtures.jpeg(new File(photos, "DCIM/1.jpg"), 32, 32, Color.RED);
        start();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Galaxy S4 Screen Mode", shadowOf(hint).getTitle());
        hint.dismiss();
        // Cleared so the next check sees only dialogs that the second launch opens.
        ShadowAlertDialog.reset();

        // A second launch in the same test must not show the hint again, since it has already been
        // shown once.
        Robolectric.buildActivity(DirectoryViewActivity.class).setup();
        Host.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first hint stays dismissed as well.
        assertFalse(hint.isShowing());
    }
}
