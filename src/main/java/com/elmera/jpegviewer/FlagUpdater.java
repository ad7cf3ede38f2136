package com.elmera.jpegviewer;

import android.app.Activity;

/**
 * Passes a flag to the hosting activity on the UI thread.
 *
 */
class FlagUpdater implements Runnable {
	final ViewerController controller;
	private final boolean enabled;
	private final Activity activity;

	/**
	 * Runs on the UI thread. The activity must be a ColourCalibrationActivity.
	 */
	FlagUpdater(final ViewerController controller, final Activity activity, final boolean enabled) {
		this.controller = controller;
		this.activity = activity;
		this.enabled = enabled;
	}

	@Override
	public void run() {
		((ColourCalibrationActivity) activity).updateCorrectionTitle(enabled);
	}
}
