package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.elmera.jpegviewer.Calibrations;
import com.elmera.jpegviewer.Global;
import com.elmera.jpegviewer.StringIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ColorimeterStandIn;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the calibration jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationRulesTest {
    @Before
    public void setUp() {
        Calibrations.freshProcess();
    }

    @After
    public void tearDown() {
        Global.initialiseIdentityDecoder();
    }

    private static CalibrationActivity calibration(boolean full) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalibrationActivity.class)
                .putExtra("full_calibration", full);
        CalibrationActivity activity = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        Host.settle();
        return activity;
    }

    @Test
    public void bluetoothRefusedLeaves() throws Exception {
        Calibrations.meter(new double[] {1, 1, 1}, new double[] {2.2, 2.2, 2.2});
        CalibrationActivity activity = calibration(false);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(StringIds.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meterAnsweringWronglyAborts() throws Exception {
        ColorimeterStandIn meter = Calibrations.meter(new double[] {1, 1, 1}, new double[] {2.2, 2.2, 2.2});
        meter.answerWrongly = true;
        CalibrationActivity activity = calibration(true);
        Calibrations.connect(activity, meter);
        Calibrations.waitFor(activity::isFinishing);
        Host.settle();
        assertEquals("Communication error", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(StringIds.title_not_connected), activity.getTitle().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(1, meter.readings);
    }
}
