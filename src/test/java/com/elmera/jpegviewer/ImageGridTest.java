/*
 * Drives ImageGridViewActivity over a temporary Camera folder that holds three coloured JPEGs and
 * one text file. It checks the order and colour of the thumbnails, the viewer intents that a click
 * and a returned result produce, and that the thumbnails come back from the disk cache once the
 * files are gone. setUp builds the folder and installs MediaStoreStandIn on the temporary root
 * before any activity starts. open() and shown() are the steps both tests share.
 */
package com.elmera.jpegviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;

import standin.Host;
import standin.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the image grid of one folder. */
@RunWith(RobolectricTestRunner.class)
public class ImageGridTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;

    @Before
    public void setUp() throws Exception {
        Fixtures.freshProcess();
        folder = tmp.newFolder("photos", "Camera");
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colours.length; i++) {
            File f = Fixtures.jpeg(new File(folder, "img" + i + ".jpg"), 80, 60, colours[i]);
            // Modification times a minute apart make img2 the newest, which fixes the newest-first
            // order the grid must show: img2, img1, img0.
            f.setLastModified(1000000000000L + i * 60000L);
        }
        File broken = new File(folder, "broken.jpg");
        try (FileWriter w = new FileWriter(broken)) {
            w.write("not a JPEG");
        }
        // This file is a minute older than img0, so the unreadable file sorts last.
        broken.setLastModified(1000000000000L - 60000L);
        MediaStoreStandIn.install(tmp.getRoot());
    }

    private ImageGridViewActivity open() {
        Intent intent = new Intent().putExtra("imageDir", folder.getPath());
        ImageGridViewActivity activity = Robolectric.buildActivity(ImageGridViewActivity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    private static String shown(ImageGridViewActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < activity.thumbnailFragment.getCount(); i++) {
            PageEntry entry = activity.thumbnailFragment.getItem(i);
            Bitmap thumbnail = entry.thumbnail;
            // The centre pixel names each thumbnail's colour. A channel above 200 gives R, G or B,
            // tested in that order. Equal red and blue with no channel high gives grey, which is
            // what the placeholder shows. Anything else gives ?, which no expected string
            // contains.
            int c = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
            sb.append(entry.name).append(':').append(Color.red(c) > 200 ? "R" : Color.green(c) > 200 ? "G"
                    : Color.blue(c) > 200 ? "B" : Color.red(c) == Color.blue(c) ? "grey" : "?").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void showsTheFolderNewestFirstAndOpensTheViewer() {
        ImageGridViewActivity activity = open();
        assertEquals("Camera", activity.getTitle().toString());
        // The file that is not a JPEG gets the no_thumbnail placeholder.
        assertEquals("img2.jpg:B img1.jpg:G img0.jpg:R broken.jpg:grey", shown(activity));

        GridView grid = (GridView) activity.findViewById(ViewIds.sdcard);
        // Position 1 is img1.jpg, the second newest, so the viewer must be started for a result
        // with index 1 and the folder path.
        grid.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(JpegViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(folder.getPath(), viewer.intent.getStringExtra("imageDir"));
        assertEquals(1, viewer.intent.getIntExtra("selectedIndex", -1));

        // A viewer that returns an index reopens the viewer there; RESULT_OK does not.
        shadowOf(activity).receiveResult(viewer.intent, 3, null);
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("selectedIndex", -1));
        // RESULT_OK is -1 on Android, so it can never be taken for an index.
        shadowOf(activity).receiveResult(viewer.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        // Left before its loader has made the list, a grid closes all the same.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Intent intent = new Intent().putExtra("imageDir", folder.getPath());
        Robolectric.buildActivity(ImageGridViewActivity.class, intent).setup().pause().stop().destroy();
        assertNull(ThumbnailList.current);
    }

    @Test
    public void thumbnailsComeFromTheDiskCacheTheSecondTime() {
        // The first open, finished at once, fills the disk cache. The second open must then show
        // the same four entries.
        open().finish();
        // Without the files the media store can make no thumbnail: only the cache has them.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        assertEquals("img2.jpg:B img1.jpg:G img0.jpg:R broken.jpg:grey", shown(open()));
    }
}
