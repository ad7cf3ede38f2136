/*
 * Runs CalibrationActivity's meter work across configuration changes. onCreate asks for Bluetooth
 * to be enabled or goes straight to picking a device; the activity passes the results back through
 * handleActivityResult, which connects a MeterConnection. The connection calls startPass, which
 * runs a full calibration or the balance pass on a new thread. The balance pass reads the meter,
 * adjusts the shared scales, redraws white through the activity on the UI thread, and finally
 * returns the scales as the activity's result.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.elmera.jpegviewer.Global;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Retained fragment of CalibrationActivity that holds its Bluetooth side: it has Bluetooth
 * enabled (request 3), lets the user pick the meter (request 2), connects, and runs the pass, a
 * full calibration or a colour balance as the intent's "full_calibration" says.
 */
public class CalibrationFragment extends Fragment {
    /** The balance shown by showScaledWhite, starting from the viewer's. */
    double redScale = Global.getScale(0), greenScale = Global.getScale(1), blueScale = Global.getScale(2);

    /**
     * This is read once from the intent in onCreate.
     */
    private boolean fullCalibration;
    private BluetoothAdapter bluetoothAdapter;
    private MeterConnection connection;

    /** Readings taken at most by a balance, and the spread between channels that counts as neutral. */
    private static final int BALANCE_STEPS = 8;
    /**
     * Readings count as neutral when the highest is at most 1% above the lowest.
     */
    private static final double NEUTRAL = 1.01;
    /** The display's assumed gamma, by which a ratio of readings becomes a ratio of levels. */
    private static final double GAMMA = 2.2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment, and with it the connection, across configuration changes.
        setRetainInstance(true);
        // When the extra is missing, the default false selects the colour balance.
        fullCalibration = getActivity().getIntent().getBooleanExtra("full_calibration", false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Request code 3 brings the user back through handleActivityResult, which then picks the
        // device.
        if (!bluetoothAdapter.isEnabled()) {
            getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3);
        } else {
            selectDevice();
        }
    }

    @Override
    public void onDestroy() {
        // Because the fragment is retained, this runs when the activity really finishes, not on
        // rotation.
        if (connection != null) connection.stop();
        super.onDestroy();
    }

    /**
     * CalibrationActivity passes on Bluetooth enabled (3) and the device picked (2), both OK;
     * other results need nothing from here.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 3:
            selectDevice();
            break;
        case 2:
            // The address comes from the list's result intent under EXTRA_DEVICE_ADDRESS.
            final String address = intent.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            // The connection is given this fragment so that it can call startPass once connected.
            connection = new MeterConnection(this);
            connection.connect(bluetoothAdapter.getRemoteDevice(address));
            break;
        }
    }

    /** Called by the connection, on its own thread, once the meter is connected. */
    void startPass(MeterConnection connection) {
        if (fullCalibration) {
            new DeviceCalibrationThread(connection).start();
        } else {
            new MeterThread(connection) {
                @Override
                public void run() { balance(connection); }
            }.start();
        }
    }

    private void selectDevice() {
        getActivity().startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), 2);
    }

    /**
     * The balance pass: shows white with the current scales and reads the meter, then lowers
     * each channel by the ratio of its reading to the lowest one, until white measures neutral or
     * BALANCE_STEPS readings were taken. The highest scale is kept at 1, so white keeps as much
     * light as it can. Ends the activity with the three scales as its result.
     */
    private void balance(MeterConnection connection) {
        try {
            final byte[] bytes = connection.readBytes(1);
            // The meter must first send one specific byte; a missing or different byte aborts the
            // pass.
            if ((bytes == null) || (bytes[0] != (byte)0xA0)) {
                connection.abort("Metering device unresponsive", 0);
                return;
            }
            connection.sendAck();
            connection.setState(MeterConnection.STATE_CALIBRATING);
            if (!showWhite(connection)) return;
            // A null reply ends the pass here without further messages from this method.
            if (connection.sendCommand((byte)15, new byte[0], 9, 100000l) == null) return;
            for (int step = 1; ; ++step) {
                // The progress byte scales the step to 0..255: step 1 sends 31, step 4 sends 127,
                // step 8 sends 255.
                final byte[] progress = { (byte)(step * 0xFF / BALANCE_STEPS) };
                // The 13-byte reply is a status byte followed by three 4-byte floats.
                final byte[] response = connection.writeAndRead((byte)102, progress, 13, 10000l);
                if ((response == null) || (response[0] != (byte)0xAA)) {
                    connection.abort("Communication error", 0);
                    return;
                }
                // The wrapped buffer starts at byte 1, and getFloat reads big-endian by default.
                final ByteBuffer readings = ByteBuffer.wrap(response, 1, 12);
                final double red = readings.getFloat(), green = readings.getFloat(), blue = readings.getFloat();
                // A NaN red reading ends the pass as cancelled.
                if (Double.isNaN(red)) {
                    connection.reportFailure("Operation cancelled");
                    return;
                }
                final double lowest = Math.min(red, Math.min(green, blue));
                // On the last step the loop ends without a further adjustment. Readings of 100, 90
                // and 80 are not neutral, because 100 > 80.8.
                if ((Math.max(red, Math.max(green, blue)) <= lowest * NEUTRAL) || (step == BALANCE_STEPS)) break;
                // With those readings, red is scaled by (80/100)^(1/2.2), about 0.904, green by
                // about 0.948, and blue by 1.
                redScale *= Math.pow(lowest / red, 1 / GAMMA);
                greenScale *= Math.pow(lowest / green, 1 / GAMMA);
                blueScale *= Math.pow(lowest / blue, 1 / GAMMA);
                // Dividing by the largest scale keeps the highest channel at 1. In the example
                // blue stays at 1 and the others keep their ratios.
                final double highest = Math.max(redScale, Math.max(greenScale, blueScale));
                redScale /= highest;
                greenScale /= highest;
                blueScale /= highest;
                if (!showWhite(connection)) return;
            }
            // The meter is told the pass is over; its answer changes nothing here.
            connection.writeAndRead((byte)-91, new byte[0], 1, 10000l);
        } catch (IOException ioe) {
            // A lost connection ends the pass with no result sent back.
            connection.reportError("Device connection was lost", -1);
            return;
        }
        final CalibrationActivity activity = (CalibrationActivity)connection.getActivity();
        // If the activity is gone, the scales are dropped.
        if (activity == null) return;
        final Intent result = new Intent();
        result.putExtra(Global.rScaleKey, redScale);
        result.putExtra(Global.gScaleKey, greenScale);
        result.putExtra(Global.bScaleKey, blueScale);
        // The activity is finished on the UI thread, since this runs on the meter thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finishWithMessage("Colour balance completed.", result);
            }
        });
    }

    /**
     * Shows white with the current scales and waits until it is drawn; false when there is no
     * activity to show it on.
     */
    private boolean showWhite(MeterConnection connection) {
        final CalibrationActivity activity = (CalibrationActivity)connection.getActivity();
        if (activity == null) return false;
        // A FutureTask lets the meter thread block until showScaledWhite has returned on the UI
        // thread, so the next reading sees the new white.
        final FutureTask<Void> show = new FutureTask<Void>(new Runnable() {
            public void run() {
                activity.showScaledWhite(redScale, greenScale, blueScale);
            }
        }, null);
        activity.runOnUiThread(show);
        try {
            show.get();
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }
}
