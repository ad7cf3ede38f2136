package com.elmera.jpegviewer.calibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Skeleton: filled by the issue "Calibration over Bluetooth and evaluation". */
class DiscoveryReceiver extends BroadcastReceiver {
    DiscoveryReceiver(DeviceListActivity activity) { }
    public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException("issue: Calibration over Bluetooth and evaluation"); }
}
