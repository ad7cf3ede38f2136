/*
 * Handles Save on the colour controls. It stores the scales already applied through Global in
 * preferences, hides the panel, clears any test pattern, and releases the orientation lock. It
 * then ends calibrating mode so touches reach the viewer again.
 */
package com.elmera.jpegviewer;

import android.content.pm.ActivityInfo;
import android.view.View;

/**
 * Listener for taps on "Save".
 */
class SaveClickListener implements View.OnClickListener
{
  final ColourCalibrationActivity activity;

  SaveClickListener(ColourCalibrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    activity.savePreferences();
    activity.colourControlsPanel.setVisibility(View.GONE);
    // A forced level is set only while a pattern box is checked, so only then is it cleared and
    // the image redrawn.
    if (activity.greyPatternBox.isChecked() | activity.whitePatternBox.isChecked())
    {
      JpegViewer.setForcedLevel(0);
      activity.taskFragment.getController().requestRender();
    }
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    ColourCalibrationActivity.calibrating = false;
  }
}
