/*
 * Shows a modal alert on the stored activity asking the user to change the device's screen mode
 * and brightness. Back presses and outside taps do not dismiss it, and the OK button's listener is
 * given this runnable.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;

class GalaxyS4DialogRunnable implements Runnable {
    final DirectoryActivity activity;

    GalaxyS4DialogRunnable(DirectoryActivity directoryActivity) {
        this.activity = directoryActivity;
    }

    public void run() {
        new AlertDialog.Builder(this.activity).setTitle("Galaxy S4 Screen Mode").setCancelable(false).setMessage("Please switch your Galaxy S4 to \"Professional photo\" screen mode by opening \"Settings\", \"My device\", \"Display\", \"Screen mode\" then select \"Professional photo\", and click \"Save\".\n\nFor best results, your screen's brightness should be set to 50%.").setPositiveButton(android.R.string.ok, new DialogClickListener(this)).setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
