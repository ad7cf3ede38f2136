package com.elmera.jpegviewer;

import android.view.View;

/**
 * Delayed task from scheduleHideUi that compares itself by identity to activity.hideUiTask. A task
 * skipped because a menu was open is not reposted here.
 */
class HideSystemUiRunnable implements Runnable
{
  final ColourCalibrationActivity activity;
  private final Runnable[] holder;

  HideSystemUiRunnable(ColourCalibrationActivity activity, Runnable[] holder)
  {
    this.activity = activity;
    this.holder = holder;
  }

  @Override
  public void run()
  {
    // Do nothing while the menu is visible; hiding is rescheduled when it closes.
    if (!activity.menuVisible)
    {
      // Only the most recently scheduled task hides the UI.
      if (activity.hideUiTask == holder[0])
      {
        activity.getActionBar().hide();
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
    }
  }
}
