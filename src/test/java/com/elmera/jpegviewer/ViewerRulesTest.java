/*
 * Checks rules the viewer depends on: ViewerFragment's page-turn allowance,
 * ViewerController.pageOffset, the bounds of BoundedFling and FlingPhysics, and how
 * onActivityResult stores a colour balance or a calibration table. The last part starts the app
 * again with the table path made into a named pipe. A writer thread watches the main thread's
 * stack and releases the pipe only once the viewer waits for the table.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the viewer's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Fixtures.freshProcess();
    }

    @Test
    public void pageTurnsAreFreeBelowTenOrWhilePaused() {
        ViewerFragment fragment = new ViewerFragment();
        Global.mode = 9;
        // Global.mode 9 is within the limit and 10 is not. A user pause makes page turns free
        // again.
        assertTrue(fragment.isWithinTrialLimit());
        Global.mode = 10;
        assertFalse(fragment.isWithinTrialLimit());
        fragment.setUserPaused(true);
        assertTrue(fragment.isWithinTrialLimit());
        assertEquals(6.3, ViewerController.pageOffset(3), 1e-9);
    }

    @Test
    public void flingsComeToRestOnTheirBounds() {
        // A zoom below its lower bound springs back onto it in half a period, pi / 5.
        BoundedFling zoom = new BoundedFling();
        // Position 0.8 is below the bounds 1 to 10. At time 0.3 it is between the two, and at
        // 0.63, just past pi / 5 ≈ 0.628, it rests on 1.
        zoom.resetWithBounds(0.8, 1, 10);
        zoom.setState(0, 0.8, 0);
        zoom.clampToBounds(0, 0.3);
        assertTrue(zoom.position > 0.8 && zoom.position < 1);
        zoom.clampToBounds(0, 0.63);
        assertEquals(1, zoom.position, 0);
        assertTrue(zoom.isAtRest());
        // Inverted bounds become [0, 0].
        zoom.resetWithBounds(2, 5, 3);
        assertFalse(zoom.isAtRest());

        // Past one bound, each axis returns on its own; past two, along the diagonal to the corner.
        FlingPhysics pan = new FlingPhysics();
        // x starts 0.5 past its upper bound of 1 and y starts inside its bounds. After 2 time
        // units only x has moved, onto 1.
        pan.resetWithBounds(1.5, -1, 1, 0.5, -1, 1);
        pan.launch(0, 0, 0);
        assertEquals(0.5, pan.overshootX(), 1e-9);
        pan.advanceTo(0, 2);
        assertEquals(1, pan.getX(), 1e-9);
        assertEquals(0.5, pan.getY(), 1e-9);
        // Both axes start out of bounds, x below -1 and y above 1, so the pan returns to the
        // corner (-1, 1).
        pan.resetWithBounds(-2, -1, 1, 3, -1, 1);
        pan.launch(0, 0, 0);
        pan.advanceTo(0, 2);
        assertEquals(-1, pan.getX(), 1e-9);
        assertEquals(1, pan.getY(), 1e-9);
        assertTrue(pan.isAtRest());
        // Flung further out from there, it first goes on outward.
        pan.resetWithBounds(-2, -1, 1, 3, -1, 1);
        // The launch velocity points further out on both axes, so at time 0.05 the pan is still
        // moving away.
        pan.launch(0, -1, 2);
        pan.advanceTo(0, 0.05);
        assertTrue(pan.getX() < -2 && pan.getY() > 3);
    }

    @Test
    public void calibrationResultsReachTheViewer() throws Exception {
        File photos = tmp.newFolder("photos");
        Fixtures.jpeg(new File(photos, "Camera/a.jpg"), 64, 64, Color.RED);
        // b.jpg is older, so index 1 opens it.
        Fixtures.jpeg(new File(photos, "Camera/b.jpg"), 64, 64, Color.RED).setLastModified(1000000000000L);
        JpegViewerActivity viewer = new ViewerPath(photos, "Camera", 1).activity();

        // A balance brings three scales, kept in the viewer's preferences; a cancelled one nothing.
        Intent balance = new Intent().putExtra(Global.rScaleKey, 0.9).putExtra(Global.gScaleKey, 1.0)
                .putExtra(Global.bScaleKey, 1.1);
        // Request 1 carries the balance. A cancelled result with no intent leaves rScale at 1.
        viewer.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(1.0, Global.rScale, 0);
        viewer.onActivityResult(1, Activity.RESULT_OK, balance);
        assertEquals(0.9, Global.rScale, 1e-6);
        assertEquals(1.1f, viewer.getPreferences(Context.MODE_PRIVATE).getFloat(Global.bScaleKey, 0), 1e-6);
        assertFalse(viewer.isFinishing());

        // A calibration brings a table: it is kept, the balance starts again from neutral, and the
        // viewer ends with the index to reopen at.
        File table = new File(tmp.getRoot(), "table.dat");
        // Request 4 carries the table path. Result code 1 is the open index, which the grid turns
        // into a viewer reopened at that index, as ImageGridTest shows.
        viewer.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("LUT", table.getPath()));
        assertEquals(table.getPath(), PreferenceManager.getDefaultSharedPreferences(viewer).getString("LUT", null));
        assertEquals(1.0, Global.rScale, 0);
        assertEquals(1.0f, viewer.getPreferences(Context.MODE_PRIVATE).getFloat(Global.rScaleKey, 0), 0);
        assertTrue(viewer.isFinishing());
        assertEquals(1, shadowOf(viewer).getResultCode());
        assertNull(shadowOf(viewer).getResultIntent());

        // Started again, the app loads a table that can't be read: a pipe, closed empty only once
        // the viewer waits for the load. The load fails, and the viewer opens all the same.
        Fixtures.freshProcess();
        // Opening a FIFO for reading blocks until a writer opens it, so the viewer's load cannot
        // finish until the writer thread below opens the pipe.
        new ProcessBuilder("mkfifo", table.getPath()).start().waitFor();
        Thread main = Thread.currentThread();
        boolean[] stuck = {false};
        Thread writer = new Thread(() -> {
            try {
                // The writer polls for up to 60 s (6000 × 10 ms) until the main thread waits in
                // waitForLoad, and only then opens and closes the pipe empty.
                for (int i = 0; i < 6000 && !waitsForLoad(main); i++) {
                    Thread.sleep(10);
                }
                // The loader is read before the pipe closes, because loaderThread is null once the
                // load ends, as the last assert shows.
                Thread loader = JpegViewer.loaderThread;
                new FileOutputStream(table).close();
                // The failed load gets up to 5 s to release the main thread. If it is still
                // waiting, setting loaded and notifying the loader lets the test end in a failure
                // instead of hanging.
                for (int i = 0; i < 500 && waitsForLoad(main); i++) {
                    Thread.sleep(10);
                }
                stuck[0] = waitsForLoad(main);
                if (stuck[0]) {
                    // the test lets it go, and fails
                    synchronized (loader) {
                        JpegViewer.loaded = true;
                        loader.notifyAll();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        new ViewerPath(photos, "Camera", 1);
        writer.join();
        assertFalse(stuck[0]);
        assertNull(JpegViewer.loaderThread);
    }

    private static boolean waitsForLoad(Thread thread) {
        // The match depends on the method name waitForLoad appearing in the waiting thread's stack
        // trace.
        return thread.getState() == Thread.State.WAITING
                && Arrays.toString(thread.getStackTrace()).contains("waitForLoad");
    }
}
