/*
 * Opens real pages through ViewerPath and checks the two TiledTexture decoders of a JpegViewer:
 * the half-scale preview and the full view. It covers their sizes, tile counts and pixels, the
 * tile uploads as the GL surface is created and changed, the stored and stretched levels, and the
 * full-view toggle. Fixtures.field reads private fields such as decoders, state and pageRenderers.
 * waitFor polls until a worker is done, because decoding runs off the test thread.
 */
package com.elmera.jpegviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elmera.jpegviewer.Fixtures.field;
import static com.elmera.jpegviewer.Fixtures.pixel;
import static com.elmera.jpegviewer.Fixtures.waitFor;

/** Pages decoded into tiles and drawn, through JpegViewer as the viewer drives it. */
@RunWith(RobolectricTestRunner.class)
public class TiledTextureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Fixtures.freshProcess();
    }

    @Test
    public void opensPreviewThenFullViewInTilesAndDrawsThem() throws Exception {
        // red with a white and a black patch, so the levels are full range whatever is measured
        Bitmap bitmap = Bitmap.createBitmap(1534, 1534, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The patches sit at the top-left, away from every pixel sampled below, so those samples
        // stay pure red.
        int[] patch = new int[64 * 64];
        Arrays.fill(patch, Color.WHITE);
        bitmap.setPixels(patch, 0, 64, 0, 0, 64, 64);
        Arrays.fill(patch, Color.BLACK);
        bitmap.setPixels(patch, 0, 64, 64, 0, 64, 64);
        Fixtures.jpeg(new File(tmp.getRoot(), "red.jpg"), bitmap);
        JpegViewerActivity activity = open();
        ViewerController controller = activity.taskFragment.getController();
        JpegViewer viewer = controller.currentRenderer();
        TiledTexture[] decoders = (TiledTexture[]) field(viewer, "decoders");

        // a 320 x 470 screen: the preview at 1/2 scale, the full view at 1/1, in 3 x 3 and 6 x 6 tiles
        assertEquals(767, decoders[0].width);
        assertEquals(767, decoders[0].height);
        assertEquals(1534, decoders[1].width);
        assertEquals(36, decoders[1].uploaded.length);
        for (int[] p : new int[][] {{10, 700}, {766, 766}, {300, 300}}) {
            assertRed(pixel(decoders[0], p[0], p[1]));
        }
        for (int[] p : new int[][] {{300, 300}, {1533, 1533}, {900, 1300}}) {
            assertRed(pixel(decoders[1], p[0], p[1]));
        }

        JpegViewRenderer renderer = activity.getSurfaceView().renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.onDrawFrame(null);
        // After the first frame every full-view tile is uploaded. Turning the surface clears all
        // uploads, and viewer.draw uploads them again.
        assertFalse(contains(decoders[1].uploaded, false));
        renderer.onSurfaceChanged(null, 470, 320);
        assertFalse(contains(decoders[1].uploaded, true));
        assertTrue(viewer.draw());
        assertFalse(contains(decoders[1].uploaded, false));

        // The page is turned to while its header loads: it goes on from the preview to the full view.
        synchronized (viewer) {
            viewer.startPreview(0);
            viewer.resume();
        }
        waitFor(viewer::isIdle);

        // the manual colour balance's pattern
        ColourCalibrationActivity.calibrating = true;
        JpegViewer.setForcedLevel(0x11);
        // This only checks that a frame draws in this mode without throwing.
        renderer.onDrawFrame(null);
    }

    @Test
    public void levelsAreMeasuredAndStoredTheToggleRedecodesAndAPageTurnInterrupts() throws Exception {
        // a grey ramp from 80 to 160, and an older second page
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        int[] ramp = new int[300 * 200];
        for (int i = 0; i < ramp.length; i++) {
            // Grey rises with the column: x 0 gives 80, and x 299 gives 80 + 299 * 80 / 299 = 160.
            int grey = 80 + i % 300 * 80 / 299;
            ramp[i] = Color.rgb(grey, grey, grey);
        }
        bitmap.setPixels(ramp, 0, 300, 0, 0, 300, 200);
        Fixtures.jpeg(new File(tmp.getRoot(), "ramp.jpg"), bitmap);
        // next.jpg is a hundred seconds older, so it comes after ramp.jpg and is the viewer in
        // pageRenderers slot 2, which the test waits on until it is quiet.
        Fixtures.jpeg(new File(tmp.getRoot(), "next.jpg"), 64, 64, Color.BLUE)
                .setLastModified(System.currentTimeMillis() - 100000);
        JpegViewerActivity activity = open();
        ViewerController controller = activity.taskFragment.getController();
        JpegViewer viewer = controller.currentRenderer();
        JpegViewer next = ((JpegViewer[]) field(controller, "pageRenderers"))[2];
        waitFor(() -> quiet(next));
        TiledTexture full = ((TiledTexture[]) field(viewer, "decoders"))[1];

        // The levels are stored under the page id in hex: the low byte holds the low level, near
        // 80, and the bits above hold the high level, near 160.
        int levels = activity.getPreferences(Context.MODE_PRIVATE)
                .getInt(Integer.toHexString(ThumbnailList.current.get(0).id), -1);
        assertEquals(80, levels & 0xFF, 8);
        assertEquals(160, levels >> 8, 8);
        // the full view has the levels stretched to 0..255
        assertEquals(0, pixel(full, 0, 150) & 0xFF, 20);
        assertEquals(255, pixel(full, 299, 150) & 0xFF, 20);

        // requestFullView alternates between the plain decode (-1), where x 0 keeps its 80, and
        // the stretched decode (1), where x 0 is back near 0.
        assertEquals(-1, controller.requestFullView());
        waitFor(viewer::isIdle);
        assertEquals(80, pixel(full, 0, 150) & 0xFF, 8);
        assertEquals(1, controller.requestFullView());
        waitFor(viewer::isIdle);
        assertEquals(0, pixel(full, 0, 150) & 0xFF, 20);

        // The plain decode waits for the tiles while the page turns; the turn interrupts it.
        activity.getSurfaceView().renderer.onSurfaceChanged(null, 320, 470);
        // Holding the full view's lock makes the plain decode wait. The touch and swipe then turn
        // the page, which interrupts the decode. So the full view keeps its stretched pixels, and
        // full.draw returns false.
        synchronized (full) {
            assertEquals(-1, controller.requestFullView());
            controller.onTouchDown(300, 100);
            controller.onSwipe(0, 0);
        }
        waitFor(() -> quiet(viewer));
        assertEquals(3, field(viewer, "state"));
        assertEquals(0, pixel(full, 0, 150) & 0xFF, 20);
        assertFalse(full.draw(1, 1, true));
    }

    private JpegViewerActivity open() {
        return new ViewerPath(tmp.getRoot(), tmp.getRoot().getName(), 0).activity();
    }

    /** No worker runs: the page waits in its preview or is idle. */
    private static boolean quiet(JpegViewer viewer) {
        int state = (Integer) field(viewer, "state");
        return state == 3 || state == 6 || state == 7;
    }

    private static void assertRed(int rgb) {
        assertTrue(Integer.toHexString(rgb), (rgb >> 16) > 240 && (rgb >> 8 & 0xFF) < 16 && (rgb & 0xFF) < 16);
    }

    /**
     * True when any flag equals value; an empty array gives false.
     */
    private static boolean contains(boolean[] flags, boolean value) {
        for (boolean flag : flags) {
            if (flag == value) {
                return true;
            }
        }
        return false;
    }
}
