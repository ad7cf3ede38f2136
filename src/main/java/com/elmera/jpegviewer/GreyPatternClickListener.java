package com.elmera.jpegviewer;

import android.view.View;

/**
 * Listener for check box to turn grey test pattern on or off.
 */
class GreyPatternClickListener implements View.OnClickListener
{
  final ColourCalibrationActivity activity;

  GreyPatternClickListener(ColourCalibrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View v)
  {
    if (activity.greyPatternBox.isChecked())
    {
      JpegViewer.setForcedLevel(0x11);
      // The patterns are exclusive. setChecked does not fire the white box's click listener, so
      // this level stands.
      activity.whitePatternBox.setChecked(false);
    }
    else
      JpegViewer.setForcedLevel(0);
    activity.taskFragment.getController().requestRender();
  }
}
