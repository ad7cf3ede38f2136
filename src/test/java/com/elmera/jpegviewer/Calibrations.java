/*
 * Do for the calibration tests what the system would do between activities. started waits for and
 * builds the activity another asked for, relay hands a finished activity's result back, and
 * connect runs the enable-Bluetooth and device-list steps every calibration screen goes through
 * before reaching the meter. Each step settles Host afterwards, so posted work has run before the
 * next assertion.
 */
package com.elmera.jpegviewer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elmera.jpegviewer.calibration.CalibrationActivity;
import com.elmera.jpegviewer.calibration.DeviceListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ColorimeterStandIn;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Joins the calibration screens as the system would, with the stand-in meter paired. */
public final class Calibrations {
    private Calibrations() {
    }

    /** Bluetooth permitted but off, and the meter paired with this display response. */
    public static ColorimeterStandIn meter(double[] gains, double[] gammas) throws Exception {
        // Both permissions are granted so the screens can use the adapter. The adapter starts
        // disabled, so connect can expect the enable request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        return ColorimeterStandIn.pair(gains, gammas);
    }

    /** The activity that from started for a result, started with its intent. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        // Waits because the request may be made only after queued looper work has run.
        Fixtures.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return activity;
    }

    /** The finished activity's result, handed to the one that started it. */
    public static void relay(Activity finished, Activity to) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.settle();
    }

    /** A new calibration screen's way to the meter: Bluetooth turned on, the paired meter picked. */
    public static void connect(CalibrationActivity activity, ColorimeterStandIn meter) {
        meter.screen = activity;
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before the OK result arrives, as it would be after the user
        // agrees in the system dialog.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        DeviceListActivity list = started(activity, DeviceListActivity.class);
        ListView paired = list.findViewById(ViewIds.paired_devices);
        // The paired list's first row must be the meter, shown as its name, a newline and its
        // address.
        assertEquals("Colorimeter\n" + ColorimeterStandIn.ADDRESS,
                ((TextView) paired.getAdapter().getView(0, null, paired)).getText().toString());
        // The click finishes the list with the chosen device, which relay then returns to the
        // calibration screen.
        shadowOf(paired).performItemClick(0);
        relay(list, activity);
    }
}
