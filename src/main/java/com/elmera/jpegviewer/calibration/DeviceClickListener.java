/*
 * Handles taps in DeviceListActivity's list. The address is taken from the row text alone, so rows
 * must be built as a name, a newline, then the address. The result goes back to
 * CalibrationFragment, which started the list with request code 2 and reads EXTRA_DEVICE_ADDRESS
 * from it.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * A tap on a device ends discovery and returns its address, the part of the row after the
 * newline, under EXTRA_DEVICE_ADDRESS. A tap on a notice row (no newline) does nothing.
 */
class DeviceClickListener implements AdapterView.OnItemClickListener {
    private final DeviceListActivity activity;

    DeviceClickListener(DeviceListActivity activity) { this.activity = activity; }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String row = ((TextView) view).getText().toString();
        // A row with no newline is a notice such as "No devices found", not a device.
        if (row.indexOf('\n') < 0) {
            return;
        }
        // Discovery is costly, and the connection is about to be made.
        activity.bluetoothAdapter.cancelDiscovery();

        final Intent intent = new Intent();
        // A row of the form name, newline, address yields everything after the first newline.
        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, row.substring(row.indexOf('\n') + 1));
        // RESULT_OK with the intent is what the requester receives for request 2.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
