/*
 * Lets the user compare colour scales by holding the check button. Pressing applies the scales
 * saved when calibration began, and releasing or a cancelled gesture applies currentValues. Each
 * step writes the scales to Global, moves the sliders to match and requests a redraw.
 */
package com.elmera.jpegviewer;

import android.view.MotionEvent;
import android.view.View;

class ColourPreviewTouchListener implements View.OnTouchListener
{
  final ColourCalibrationActivity activity;

  ColourPreviewTouchListener(ColourCalibrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    boolean isHandled = false;
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      isHandled = true;
      for (int i = 2; i >= 0; --i)
      {
        // savedValues holds the scales copied in applyCalibration, before any slider moved.
        Global.setScale(i, activity.savedValues[i]);
      }
      activity.updateSliders(activity.savedValues);
      activity.taskFragment.getController().requestRender();
      break;

    // A gesture the system cancels ends as a release does.
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      isHandled = true;
      for (int i = 2; i >= 0; --i)
      {
        Global.setScale(i, activity.currentValues[i]);
      }
      activity.updateSliders(activity.currentValues);
      activity.taskFragment.getController().requestRender();
      break;
    }
    // Other actions, such as moves, return false and are left to the view.
    return isHandled;
  }
}
