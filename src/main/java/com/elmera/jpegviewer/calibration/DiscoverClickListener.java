/*
 * Connects DeviceListActivity's scan button to its doDiscovery, holding the activity so that it
 * can call back into it.
 */
package com.elmera.jpegviewer.calibration;

import android.view.View;

/** The scan button starts discovery. */
class DiscoverClickListener implements View.OnClickListener {
    private final DeviceListActivity activity;

    DiscoverClickListener(DeviceListActivity activity) { this.activity = activity; }

    public void onClick(View v) {
        activity.doDiscovery();
    }
}
