package com.elmera.jpegviewer.calibration;

import android.view.View;
import android.widget.AdapterView;

/** Skeleton: filled by the issue "Calibration over Bluetooth and evaluation". */
class DeviceClickListener implements AdapterView.OnItemClickListener {
    DeviceClickListener(DeviceListActivity activity) { }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        throw new UnsupportedOperationException("issue: Calibration over Bluetooth and evaluation");
    }
}
