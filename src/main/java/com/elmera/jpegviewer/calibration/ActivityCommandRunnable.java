package com.elmera.jpegviewer.calibration;

import android.app.Activity;

/**
 * Runs on the UI thread; activity must be a CalibrationActivity.
 */
class ActivityCommandRunnable implements Runnable
{

 // Constructor

 ActivityCommandRunnable(DeviceCalibrationThread t,
                         Activity a, byte b1, byte b2, byte b3)
    {
    owner = t;  activity = a;
    value1 = b1;   value2 = b2;   value3 = b3;
    }

 // Runnable - publics

 @Override
 public void run()
     {
     synchronized (this)
        {
        ((CalibrationActivity)activity).showRgbBytes(value1, value2, value3);
        // This notify wakes sendOnUiThread, which holds this lock until its wait() releases it.
        notify();
        }
     }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - -  p r i v a t e

 final DeviceCalibrationThread owner;
 private final Activity activity;
 private final byte value1, value2, value3;

 }  // End class ActivityCommandRunnable
