/*
 * Handles Yes in the auto calibration dialog by starting the calibration in the dialog's mode:
 * full calibration uses request code 4, and balance only uses request code 1.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class ConfirmCalibrationListener implements DialogInterface.OnClickListener
{
  final AutoCalibrationDialog owner;
  private final boolean fullCalibration;

  ConfirmCalibrationListener(
      AutoCalibrationDialog owner,
      boolean fullCalibration)
  {
    this.owner = owner;
    this.fullCalibration = fullCalibration;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    owner.activity.launchCalibration(fullCalibration);
  }
}
