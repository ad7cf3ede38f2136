package com.elmera.jpegviewer.calibration;

import android.app.Fragment;
import android.content.Intent;

/** Skeleton: filled by the issue "Calibration over Bluetooth and evaluation". */
public class CalibrationFragment extends Fragment {
    double redScale = 1, greenScale = 1, blueScale = 1;
    void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        throw new UnsupportedOperationException("issue: Calibration over Bluetooth and evaluation");
    }
}
