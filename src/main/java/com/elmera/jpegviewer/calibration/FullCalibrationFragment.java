package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.elmera.jpegviewer.Global;

import java.io.File;
import java.io.IOException;

/**
 * Retained fragment that keeps the progress dialog, the interrupt handle and the task while the
 * activity is recreated.
 */
public class FullCalibrationFragment extends Fragment
{

 // Lifecycle methods - publics

 @Override
 public void onActivityCreated(Bundle savedInstanceState)
    {
    if (savedInstanceState != null)
       {
       state = savedInstanceState.getInt("state");
       model = savedInstanceState.getString("model");
       saturation = savedInstanceState.getDouble("sat");
       matrix = savedInstanceState.getDoubleArray(matrixKey);
       }
    else
       {
       state = 0;
       model = null;
       saturation = getActivity().getIntent().getDoubleExtra("sat", 0);
       matrix = getActivity().getIntent().getDoubleArrayExtra(matrixKey);
       try
          {
          final File dir = new File(getActivity().getApplicationInfo().dataDir);
          if (dir.exists())
             {
             // The temp file is created and deleted straight away only to get an unused path in
             // the data directory; model keeps that path, not the file.
             final File file = File.createTempFile("fcm", ".dat", dir);
             model = file.getAbsolutePath();
             file.delete();
             }
          }
       catch (IOException io)
          { model = null; }
       }
    super.onActivityCreated(savedInstanceState);
    int startProgress;
    // Saved state becomes a starting step out of 5: state 0 gives 0, state 1 gives 3, anything
    // else gives 5.
    switch (state)
       {
       case 0: startProgress = 0; break;
       case 1: startProgress = 3; break;
       default: startProgress = 5;
       }
    // onDetach sets this to null after dismissing a dialog that is showing, so a recreated
    // activity gets a new dialog.
    if (progressDialog == null)
       {
       progressDialog = new ProgressDialog(
                 new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
       progressDialog.setTitle("Analyzing, please wait a moment...");
       progressDialog.setCancelable(false);
       progressDialog.setMessage("");
       progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       progressDialog.setMax(5);
       progressDialog.setProgress(startProgress);
       progressDialog.setProgressNumberFormat(null);
       progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                 new CancelClickListener(this));
       progressDialog.show();
       }
    // The task starts once per instance, from step startProgress; a recreated activity finds it still
    // running, and its progress reaches the new dialog.
    if (calibrationTask == null)
       {
       calibrationTask = new FullCalibrationTask(this, startProgress);
       calibrationTask.execute();
       }
    }


 @Override
 public void onAttach(Activity activity)
    {
    // A result left pending while the fragment was detached goes to the new activity at once.
    if (pendingState != null)
        ((FullCalibrationActivity)activity).finishWithResult();
    super.onAttach(activity);
    }


 @Override
 public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    // Retain this fragment across configuration changes.
    setRetainInstance(true);
    // The handle is created once per retained instance and freed in onDestroy, or by a task that
    // is still running then.
    interruptHandle = Global.createInterupt();
    }


 @Override
 public void onDestroy()
    {
    // A build still running is interrupted, and its task frees the handle once the native code
    // has returned.
    if ((calibrationTask != null) && (calibrationTask.getStatus() != AsyncTask.Status.FINISHED))
       {
       Global.setInterupt(interruptHandle, true);
       calibrationTask.cancel(false);
       }
    else
       Global.deleteInterupt(interruptHandle);
    super.onDestroy();
    }


 @Override
 public void onDetach()
    {
    if ((progressDialog != null) && progressDialog.isShowing())
       {
       progressDialog.dismiss();
       progressDialog = null;
       }
    super.onDetach();
    }


 @Override
 public void  onSaveInstanceState(Bundle outState)
    {
    super.onSaveInstanceState(outState);
    int savedState;
    // Progress 0 to 2 saves state 0, 3 and 4 save state 1, and anything higher saves state 2.
    // This needs the calibrationTask that onActivityCreated sets.
    switch (calibrationTask.getTopLevelProgress())
       {
       case 0:
       case 1:
       case 2: savedState = 0; break;
       case 3:
       case 4: savedState = 1; break;
       default: savedState = 2;
       }
    outState.putInt("state", savedState);
    outState.putString("model", model);
    outState.putDouble("sat", saturation);
    outState.putDoubleArray(matrixKey, matrix);
    }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - s h a r e d  - - - - - - - - - - - - - -  - - - - - - - - - - - - - -  p u b l i c

 long  getInterruptHandle() { return interruptHandle; }
 ProgressDialog  getProgressDialog() { return progressDialog; }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - -  p r i v a t e

 private ProgressDialog progressDialog = null;
 private FullCalibrationTask calibrationTask;
 private int state;
 String model, pendingState = null;
 long interruptHandle = 0;
 double saturation;
 double[] matrix;
 private static String packageName = new String("com.elmera.jpegviewer.calibration");
 /**
  * The same key names the matrix in the launching intent and in the saved bundle.
  */
 static final String matrixKey = packageName + ".Mxyz";

 }  // End class FullCalibrationFragment
