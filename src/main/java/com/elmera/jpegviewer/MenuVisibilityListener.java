package com.elmera.jpegviewer;

import android.app.ActionBar;

/**
 * Keeps track of the menu appearing and disappearing, and reschedules hiding the UI
 * when the menu closes while the action bar is showing.
 */
class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener
{
  final ColourCalibrationActivity activity;

  MenuVisibilityListener(ColourCalibrationActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onMenuVisibilityChanged(boolean isVisible)
  {
    // HideSystemUiRunnable reads this flag and does nothing while a menu is open.
    activity.menuVisible = isVisible;
    // Schedule hiding the menu bar again. Note that we may have a scheduled task
    // to hide it, but even if scheduled it will do nothing if a menu is visible,
    // so we need to schedule another in that case.
    if (!isVisible && activity.getActionBar().isShowing())
      activity.scheduleHideUi();
  }
}
