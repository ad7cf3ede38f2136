/*
 * Applies readiness and calibration flags to the activity's menu items, and is run on the UI
 * thread by updateMenuItems.
 */
package com.elmera.jpegviewer;

class MenuItemsUpdater implements Runnable
{
  final ColourCalibrationActivity activity;
  private final boolean isReady;
  private final boolean canCalibrate;

  MenuItemsUpdater(ColourCalibrationActivity activity, boolean isReady, boolean canCalibrate)
  {
    this.activity = activity;
    this.isReady = isReady;
    this.canCalibrate = canCalibrate;
  }

  @Override
  public void run()
  {
    // Each item is checked for null first, so an update that arrives while an item is unset leaves
    // it alone.
    if (activity.colourCorrectionItem != null) activity.colourCorrectionItem.setEnabled(isReady);
    if (activity.calibrateItem != null) activity.calibrateItem.setEnabled(canCalibrate);
    if (activity.colourBalanceItem != null) activity.colourBalanceItem.setEnabled(canCalibrate);
    // The Bluetooth items need both the calibrate flag and the adapter found in onCreate. The &
    // operator evaluates both sides.
    if (activity.calibrateBluetoothItem != null) activity.calibrateBluetoothItem.setEnabled(canCalibrate & activity.hasBluetooth);
    if (activity.balanceBluetoothItem != null) activity.balanceBluetoothItem.setEnabled(canCalibrate & activity.hasBluetooth);
  }
}
