/*
 * Handles No in the calibration dialog by doing nothing, so no calibration activity is started.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class CancelCalibrationListener implements DialogInterface.OnClickListener
{
  final AutoCalibrationDialog owner;

  CancelCalibrationListener(AutoCalibrationDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
  }
}
