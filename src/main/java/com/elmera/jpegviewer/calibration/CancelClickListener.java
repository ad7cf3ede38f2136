package com.elmera.jpegviewer.calibration;

import android.content.DialogInterface;

import com.elmera.jpegviewer.Global;

class CancelClickListener  implements DialogInterface.OnClickListener
{

 // OnClickListener - publics

 @Override
 public void onClick(DialogInterface dialog, int which)
    {
    // Raises the fragment's interrupt flag before closing the dialog; the handle stays valid until
    // the fragment's onDestroy.
    Global.setInterupt(calibrationFragment.getInterruptHandle(), true);
    dialog.dismiss();
    }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - -  p r i v a t e

 final private FullCalibrationFragment calibrationFragment;
 CancelClickListener(FullCalibrationFragment f) { calibrationFragment = f; }

 }  // End class CancelClickListener
