/*
 * Carries one RGB colour to the UI thread: run shows it on the activity, which must be a
 * CalibrationActivity, then notifies the thread that posted it and is waiting on this object.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;

class ActivityCommandRunnable implements Runnable
{

 // Constructor

 ActivityCommandRunnable(DeviceCalibrationThread owner,
                         Activity activity, byte red, byte green, byte blue)
    {
    this.owner = owner;  this.activity = activity;
    this.red = red;   this.green = green;   this.blue = blue;
    }

 // Runnable - publics

 @Override
 public void run()
     {
     synchronized (this)
        {
        ((CalibrationActivity)activity).showRgbBytes(red, green, blue);
        // Wakes the posting thread in sendOnUiThread; the notify is inside the lock that the
        // poster held while posting, so it cannot fire before the poster waits.
        notify();
        }
     }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - -  p r i v a t e

 final DeviceCalibrationThread owner;
 private final Activity activity;
 private final byte red, green, blue;

 }  // End class ActivityCommandRunnable
