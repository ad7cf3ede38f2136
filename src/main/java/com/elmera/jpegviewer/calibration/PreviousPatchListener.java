package com.elmera.jpegviewer.calibration;

import android.view.View;

/** Skeleton: filled by the issue "Calibration over Bluetooth and evaluation". */
class PreviousPatchListener implements View.OnClickListener {
    PreviousPatchListener(EvaluationActivity activity) { }
    public void onClick(View v) { throw new UnsupportedOperationException("issue: Calibration over Bluetooth and evaluation"); }
}
