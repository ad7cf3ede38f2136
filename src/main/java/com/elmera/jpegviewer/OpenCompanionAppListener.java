/*
 * Handles the neutral button of the calibration dialog by opening the store listing for the app id
 * in the camera_colorimeter_app string resource.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class OpenCompanionAppListener implements DialogInterface.OnClickListener
{
  final AutoCalibrationDialog owner;

  OpenCompanionAppListener(AutoCalibrationDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    owner.activity.openStoreListing(
        owner.activity.getResources().getString(StringIds.camera_colorimeter_app));
  }
}
