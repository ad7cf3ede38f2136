/*
 * Hosts a headless fragment tagged "Full calibration" and turns its pendingState string into this
 * activity's result when finishWithResult is called. onCreate creates the fragment once and finds
 * it again by tag after recreation.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class FullCalibrationActivity extends Activity {
    private FullCalibrationFragment calibrationFragment;
	
	void finishWithResult() {
		int resultCode;
		// Called from the retained fragment's onAttach, this comes before onCreate has found it.
		if (calibrationFragment == null)
			calibrationFragment = (FullCalibrationFragment) getFragmentManager().findFragmentByTag("Full calibration");
		// pendingState sets the result: null or empty gives RESULT_CANCELED, "S" gives code 3, "C"
		// gives code 2, and any other string is returned as the "LUT" extra with RESULT_OK.
		if (calibrationFragment == null ||
				calibrationFragment.pendingState == null ||
				calibrationFragment.pendingState.length() == 0) {
			resultCode = Activity.RESULT_CANCELED;
		} else if (calibrationFragment.pendingState.equals("S")) {
			resultCode = 3;
		} else if (calibrationFragment.pendingState.equals("C")) {
			resultCode = 2;
		} else {
			Intent intent = new Intent();
            intent.putExtra("LUT", calibrationFragment.pendingState);
			resultCode = Activity.RESULT_OK;
			// Returning early skips the shared setResult below, which passes no intent.
			setResult(resultCode, intent);
			finish();
			return;
		}
		setResult(resultCode, null);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    final FragmentManager fragmentManager = getFragmentManager();
	    calibrationFragment = (FullCalibrationFragment) fragmentManager.findFragmentByTag("Full calibration");
	    if (calibrationFragment == null) {
	        // new fragment needs to be launched
	        FullCalibrationFragment fragment = new FullCalibrationFragment();
	        calibrationFragment = fragment;
	        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.add(fragment, "Full calibration");
	        fragmentTransaction.commit();  
	    }
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // This default stays if the activity finishes before finishWithResult runs.
	    setResult(Activity.RESULT_CANCELED);
	}
}
