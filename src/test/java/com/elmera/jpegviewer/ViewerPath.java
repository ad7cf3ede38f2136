/*
 * Follows the app's own route into the viewer under Robolectric. It installs MediaStoreStandIn on
 * a photos folder, starts the folder browser and clicks the named folder. It then starts the grid
 * from the intent that click recorded, clicks a thumbnail, and starts JpegViewerActivity from the
 * intent recorded for a result. The constructor also makes the renderer's surface calls and waits.
 * The other methods drive frames and touches on the opened viewer, so they rely on construction
 * having finished.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.Host;
import standin.MediaStoreStandIn;

import static com.elmera.jpegviewer.Fixtures.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way a user reaches the viewer: the launcher's folder browser, a folder's image grid, a
 * thumbnail; then the GL thread's surface callbacks, as the device makes them.
 */
final class ViewerPath {
    /**
     * The three controllers are kept so a test can reach any stage or move its lifecycle.
     */
    final ActivityController<DirectoryViewActivity> folders;
    final ActivityController<ImageGridViewActivity> grid;
    final ActivityController<JpegViewerActivity> viewer;
    final Intent viewerIntent;

    /** Opens image `index` of the folder named `folder` under photos. */
    ViewerPath(File photos, String folder, int index) {
        MediaStoreStandIn.install(photos);
        folders = Robolectric.buildActivity(DirectoryViewActivity.class).setup();
        Host.settle();
        DirectoryViewActivity browser = folders.get();
        int position = 0;
        // Finds the folder's position by its file name. The folder must be listed, because this
        // loop has no other way to stop.
        while (!browser.taskFragment.getImage(position).getFileName().equals(folder)) {
            position++;
        }
        ((GridView) browser.findViewById(ViewIds.sdcard)).performItemClick(null, position, position);
        // Each activity is built from the intent the previous one recorded, because Robolectric
        // only records starts and does not perform them.
        grid = Robolectric.buildActivity(ImageGridViewActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        Host.settle();
        ((GridView) grid.get().findViewById(ViewIds.sdcard)).performItemClick(null, index, index);
        viewerIntent = shadowOf(grid.get()).getNextStartedActivityForResult().intent;
        viewer = Robolectric.buildActivity(JpegViewerActivity.class, viewerIntent).setup();
        // The starts are recorded for the whole app: the viewer's own come next.
        shadowOf(activity()).clearNextStartedActivities();
        JpegViewRenderer renderer = activity().getSurfaceView().renderer;
        renderer.onSurfaceCreated(null, null);
        // A 320 x 470 surface, the size that TiledTextureTest's tile counts and scales are worked
        // out from.
        renderer.onSurfaceChanged(null, 320, 470);
        settle();
    }

    JpegViewerActivity activity() {
        return viewer.get();
    }

    ViewerController controller() {
        return activity().taskFragment.getController();
    }

    /**
     * Waits until the page shown is decoded (idle, or at rest on the broken-image placeholder) and
     * the UI has caught up.
     */
    void settle() {
        waitFor(() -> {
            JpegViewer shown = controller().currentRenderer();
            return shown.isIdle() || (Integer) Fixtures.field(shown, "state") == 25;
        });
        Host.settle();
    }

    /** One frame, as the GL thread draws it. */
    void drawFrame() {
        activity().getSurfaceView().renderer.onDrawFrame(null);
    }

    /** Draws frames until the page shown is `page` or 3 s have passed. */
    void drawUntilPage(int page) {
        // The deadline ends the loop if the page never changes. The five frames and settle after
        // it run either way.
        long end = System.currentTimeMillis() + 3000;
        while (controller().getCurrentPage() != page && System.currentTimeMillis() < end) {
            drawFrame();
            Host.settle();
        }
        for (int i = 0; i < 5; i++) {
            drawFrame();
        }
        settle();
    }

    /** A one-finger drag from fromX to toX at mid-height, lifted at the end. */
    void swipe(float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        touch(activity(), down, down, MotionEvent.ACTION_DOWN, fromX, 200);
        for (int i = 1; i <= 8; i++) {
            // Eight moves, 10 ms apart and evenly spaced. From 300 to 20, move 4 is at 300 + (20 -
            // 300) * 4 / 8 = 160.
            touch(activity(), down, down + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 8, 200);
        }
        touch(activity(), down, down + 90, MotionEvent.ACTION_UP, toX, 200);
    }

    static void touch(Activity activity, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // Each event is recycled once it has been dispatched, because MotionEvent.obtain takes
        // events from a pool.
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
