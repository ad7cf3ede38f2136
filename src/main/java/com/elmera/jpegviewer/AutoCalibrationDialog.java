/*
 * Builds and shows the confirmation dialog for an automatic calibration or colour balance, and is
 * posted to the activity's handler by confirmCalibration. Yes launches the calibration in the
 * stored mode, the neutral button opens the companion app's store listing, and No does nothing.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;

class AutoCalibrationDialog implements Runnable
{
  final ColourCalibrationActivity activity;
  private final boolean fullCalibration;
  private final String title;
  private final String message;

  AutoCalibrationDialog(
      ColourCalibrationActivity activity,
      String title,
      String message,
      boolean fullCalibration)
  {
    this.activity = activity;
    this.title = title;
    this.message = message;
    this.fullCalibration = fullCalibration;
  }

  @Override
  public void run()
  {
    // Each button listener gets this object and reaches the activity through its activity field.
    new AlertDialog.Builder(activity)
    .setTitle(title)
    .setMessage(message)
    .setPositiveButton(android.R.string.yes,
        new ConfirmCalibrationListener(this, fullCalibration))
    .setNeutralButton(StringIds.goto_camera_colorimeter,
        new OpenCompanionAppListener(this))
    .setNegativeButton(android.R.string.no,
        new CancelCalibrationListener(this))
    .setIcon(android.R.drawable.ic_dialog_info)
    .show();

  }
}
