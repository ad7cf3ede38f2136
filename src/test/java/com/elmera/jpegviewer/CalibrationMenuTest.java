/*
 * Robolectric tests that drive the viewer's menu items 5, 6 and 11 from start to finish. Each
 * setUp resets the statics and writes two 64-pixel JPEGs to a temporary folder served through
 * MediaStoreStandIn. The calibration tests walk the screens with Calibrations, pairing a
 * ColorimeterStandIn with the given gains and gammas and relaying each finished activity's result
 * back by hand. tearDown restores the identity decoder, so a loaded correction table does not
 * carry into other tests in the same JVM.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.elmera.jpegviewer.calibration.CalibrationActivity;
import com.elmera.jpegviewer.calibration.EvaluationActivity;
import com.elmera.jpegviewer.calibration.FullCalibrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.ColorimeterStandIn;
import standin.Host;
import standin.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 11 from the viewer's menu, with the stand-in meter paired. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Fixtures.freshProcess();
        Fixtures.jpeg(new File(tmp.getRoot(), "a.jpg"), 64, 64, Color.GRAY);
        Fixtures.jpeg(new File(tmp.getRoot(), "b.jpg"), 64, 64, Color.BLUE);
        MediaStoreStandIn.install(tmp.getRoot());
    }

    @After
    public void tearDown() {
        Global.initialiseIdentityDecoder();
    }

    /** The second image, reached from the launcher through the folder's grid. */
    private ViewerPath path() {
        // Index 1 is the image the viewer opens, and the index autoCalibration expects the grid to
        // reopen with.
        return new ViewerPath(tmp.getRoot(), tmp.getRoot().getName(), 1);
    }

    @Test
    public void autoColourBalanceUndoesTheDisplaysGains() throws Exception {
        ColorimeterStandIn meter = Calibrations.meter(new double[] {1, 0.9, 0.8}, new double[] {2.2, 2.2, 2.2});
        JpegViewerActivity viewer = path().activity();
        // Item 5 shows a confirmation dialog first; only its positive button leads to
        // CalibrationActivity being started.
        viewer.onOptionsItemSelected(new RoboMenuItem(5));
        Host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CalibrationActivity calibration = Calibrations.started(viewer, CalibrationActivity.class);
        Calibrations.connect(calibration, meter);
        // The calibration runs off the main thread, so waitFor turns the looper until the activity
        // finishes itself.
        Fixtures.waitFor(calibration::isFinishing);
        Host.settle();
        assertEquals("Colour balance completed.", ShadowToast.getTextOfLatestToast());
        Calibrations.relay(calibration, viewer);

        SharedPreferences prefs = viewer.getPreferences(Context.MODE_PRIVATE);
        // Blue has the lowest gain, so it keeps scale 1. Red becomes 0.8^(1/2.2), about 0.904, and
        // green (0.8/0.9)^(1/2.2), about 0.948.
        assertEquals(Math.pow(0.8, 1 / 2.2), prefs.getFloat("rscale", 0), 0.01);
        assertEquals(Math.pow(0.8 / 0.9, 1 / 2.2), prefs.getFloat("gscale", 0), 0.01);
        assertEquals(1, prefs.getFloat("bscale", 0), 0.01);
        // The saved gscale must also already be applied to the process-wide Global, not only
        // stored.
        assertEquals(prefs.getFloat("gscale", 0), Global.gScale, 0);
    }

    @Test
    public void autoCalibrationBuildsTheTableAndReopensTheViewer() throws Exception {
        ColorimeterStandIn meter = Calibrations.meter(new double[] {1, 1, 1}, new double[] {2.0, 2.2, 2.6});
        ViewerPath path = path();
        ImageGridViewActivity grid = path.grid.get();
        JpegViewerActivity viewer = path.activity();
        // the one-time confirmation was given before
        viewer.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("auto_calibration", true).commit();
        viewer.onOptionsItemSelected(new RoboMenuItem(6));
        CalibrationActivity calibration = Calibrations.started(viewer, CalibrationActivity.class);
        Calibrations.connect(calibration, meter);

        FullCalibrationActivity full = Calibrations.started(calibration, FullCalibrationActivity.class);
        // The count is checked right after FullCalibrationActivity has been built, so every
        // reading must already have been taken by then.
        assertEquals(359, meter.readings);
        Fixtures.waitFor(full::isFinishing);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The last dialog still shows the final task when the activity finishes.
        assertEquals("Task 5 of 5", shadowOf(progress).getMessage().toString());
        Calibrations.relay(full, calibration);
        assertEquals("Calibration completed successfully.", ShadowToast.getTextOfLatestToast());
        Calibrations.relay(calibration, viewer);

        String lut = PreferenceManager.getDefaultSharedPreferences(viewer).getString("LUT", null);
        // The saved file has the same 768-byte length as the table built in the evaluation test
        // below.
        assertEquals(768, new File(lut).length());
        // a mid grey: red (flatter than white) is lowered, blue (steeper) raised
        int grey = Global.getCorrectedColour(128, 128, 128, false);
        // The colour in hex is the failure message, so a failing run shows every channel.
        assertTrue(Integer.toHexString(grey), (grey >> 16) < 124 && (grey & 255) > 132);
        Calibrations.relay(viewer, grid);
        // Relaying the viewer's result makes the grid start the viewer again, and that intent must
        // carry the index first opened.
        Intent reopened = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(1, reopened.getIntExtra("selectedIndex", -1));
    }

    @Test
    public void evaluationChartStepsAndTheSwitchRedraws() throws Exception {
        byte[] table = new byte[768];
        // Each 256-byte third maps v to 255 - v, so every channel is inverted: 0 is drawn as 255
        // and 13 as 242.
        for (int i = 0; i < 768; i++) {
            table[i] = (byte) (255 - i % 256);
        }
        JpegViewerActivity viewer = path().activity();
        Global.initialiseDecoderFromFile(table, 768, false);
        // the grey scale chart
        viewer.onOptionsItemSelected(new RoboMenuItem(11));
        ActivityController<EvaluationActivity> controller = Robolectric.buildActivity(EvaluationActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup();
        EvaluationActivity evaluation = controller.get();
        // The grey chart starts at patch 0 with correction on, so black is drawn as white through
        // the inverting table.
        assertEquals("(0, 0, 0)", evaluation.getActionBar().getSubtitle());
        assertEquals(Color.WHITE, centre(evaluation));
        evaluation.findViewById(ViewIds.button_next).performClick();
        evaluation.findViewById(ViewIds.button_next).performClick();
        // Two steps from patch 0 reach 26 and one step back gives 13, so this chart's patches are
        // 13 apart.
        assertEquals("(26, 26, 26)", evaluation.getActionBar().getSubtitle());
        evaluation.findViewById(ViewIds.button_prev).performClick();
        assertEquals("(13, 13, 13)", evaluation.getActionBar().getSubtitle());
        assertEquals(Color.rgb(242, 242, 242), centre(evaluation));
        ((Switch) evaluation.findViewById(ViewIds.switch_colour_correction)).setChecked(false);
        // With correction off, the raw patch value 13 is drawn.
        assertEquals(Color.rgb(13, 13, 13), centre(evaluation));
        // Three steps back from patch 1 stop at patch 0 rather than going negative.
        for (int i = 0; i < 3; i++) {
            evaluation.findViewById(ViewIds.button_prev).performClick();
        }
        assertEquals("(0, 0, 0)", evaluation.getActionBar().getSubtitle());
        // recreated, it comes back on the same chart and patch
        evaluation.findViewById(ViewIds.button_next).performClick();
        // The subtitle is read from the rebuilt instance, which must find the patch at index 1
        // again.
        assertEquals("(13, 13, 13)", controller.recreate().get().getActionBar().getSubtitle());
    }

    private static int centre(Activity activity) {
        // The middle pixel of the bitmap set as evaluation_display's background.
        Bitmap bitmap = ((BitmapDrawable) activity.findViewById(ViewIds.evaluation_display).getBackground()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
