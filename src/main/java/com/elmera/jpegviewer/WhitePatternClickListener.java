package com.elmera.jpegviewer;

import android.view.View;

/**
 * Listener for the check box to turn white test pattern on or off.
 */
class WhitePatternClickListener implements View.OnClickListener
{
  final ColourCalibrationActivity activity;

  WhitePatternClickListener(ColourCalibrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    if (activity.whitePatternBox.isChecked())
    {
      JpegViewer.setForcedLevel(1);
      // The patterns are exclusive. setChecked does not fire the grey box's click listener, so
      // this level stands.
      activity.greyPatternBox.setChecked(false);
    }
    else
      JpegViewer.setForcedLevel(0);
    activity.taskFragment.getController().requestRender();
  }
}
