package com.elmera.jpegviewer;

import android.content.pm.ActivityInfo;
import android.view.View;

/**
 * Listener for taps on "Discard".
 */
class DiscardClickListener implements View.OnClickListener
{
  final ColourCalibrationActivity activity;

  DiscardClickListener(ColourCalibrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    // Revert to the previously saved values.
    for (int i = 2; i >= 0; --i)
    {
      // Restores the scales from when the panel opened. The sliders are refreshed the next time
      // applyCalibration runs.
      Global.setScale(i, activity.savedValues[i]);
    }

    // Hide the Calibration Controls panel.
    activity.colourControlsPanel.setVisibility(View.GONE);
    // Unlike Save, this always clears the pattern.
    JpegViewer.setForcedLevel(0);
    activity.taskFragment.getController().requestRender();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    ColourCalibrationActivity.calibrating = false;
  }
}
