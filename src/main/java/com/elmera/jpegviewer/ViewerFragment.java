package com.elmera.jpegviewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

public class ViewerFragment extends Fragment {

	private ViewerController controller;
	private volatile boolean userPaused;
	/**
	 * Static, so the warning is shown once per process, not once per fragment.
	 */
	private static boolean limitWarningShown;

	/**
	 * When set, turning pages is not limited.
	 * 
	 * @param userPaused
	 */
	public void setUserPaused(final boolean userPaused) {
		this.userPaused = userPaused;
	}

	/**
	 * Checks whether another page may be shown; notifies the activity once
	 * when the limit is reached.
	 * 
	 * @return true if turning to another page is allowed.
	 */
	public boolean isWithinTrialLimit() {
		final boolean withinLimit;
		// Turning is free while userPaused is set, or while Global.mode, counted per page turn, is
		// below 10.
		if (userPaused || Global.mode < 10)
			withinLimit = true;
		else {
			if (!limitWarningShown) {
				final Activity activity = getActivity();
				if (activity != null)
					((ColourCalibrationActivity) activity).onRefresh();
				// Set even with no activity attached, so a missed warning is skipped, not retried.
				limitWarningShown = true;
			}
			withinLimit = false;
		}
		return withinLimit;
	}

	/**
	 *
	 * @return The surface view used to render the pages.
	 */
	JpegSurfaceView getSurfaceView() {
		final Activity activity = getActivity();
		// Returns null while the fragment is detached.
		return activity != null ?
				((ColourCalibrationActivity) activity).getSurfaceView() : null;
	}

	public ViewerController getController() {
		return controller;
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		final ColourCalibrationActivity host = (ColourCalibrationActivity) getActivity();
		ColourCalibrationActivity.calibrating = false;
		if (ThumbnailList.current == null)
			ThumbnailList.current = ThumbnailFragment.loadThumbnailList(
					host.getContentResolver(), host.getImageDir());
		// A retained fragment keeps its controller across configuration changes instead of
		// rebuilding it.
		setRetainInstance(true);
		final Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		JpegViewer.load(host.lutPath, display, getResources(), false);
		// Load state from preferences and construct the controller.
		final SharedPreferences prefs = host.getPreferences(Context.MODE_PRIVATE);
		// -1 marks no saved red scale. All three scales then default to 1.0, and the green and
		// blue keys are not read.
		float rScale = prefs.getFloat(Global.rScaleKey, -1f);
		final float gScale;
		final float bScale;
		if (rScale == -1f) {
			rScale = gScale = bScale = 1.0f;
		} else {
			gScale = prefs.getFloat(Global.gScaleKey, 1.0f);
			bScale = prefs.getFloat(Global.bScaleKey, 1.0f);
		}
		Global.setScale(0, rScale);
		Global.setScale(1, gScale);
		Global.setScale(2, bScale);
		// Built last, because the constructor waits for JpegViewer.load and opens the selected
		// page.
		controller = new ViewerController(this, host.getImageDir(), host.getSelectedIndex(), true, prefs);
	}

	@Override
	public void onDestroy() {
	    controller.releaseRenderers();
		super.onDestroy();
	}
}
