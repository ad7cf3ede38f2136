/*
 * Handles Bluetooth discovery broadcasts for DeviceListActivity by writing straight into its
 * newDevicesAdapter, each row being the device name, a newline and the address. When discovery
 * finishes it also clears the title's progress indicator, so no caller needs to track discovery
 * state itself.
 */
package com.elmera.jpegviewer.calibration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elmera.jpegviewer.StringIds;

/**
 * Adds each device that discovery finds, unless it is paired (the paired list has it already),
 * and when discovery has finished asks the user to select a device.
 */
class DiscoveryReceiver extends BroadcastReceiver {
    private final DeviceListActivity activity;

    DiscoveryReceiver(DeviceListActivity activity) { this.activity = activity; }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle(StringIds.select_device);
            // The none_found row makes the count 1, so a later finish broadcast does not add a
            // second one.
            if (activity.newDevicesAdapter.getCount() == 0) {
                activity.newDevicesAdapter.add(activity.getResources().getText(StringIds.none_found).toString());
            }
        }
    }
}
