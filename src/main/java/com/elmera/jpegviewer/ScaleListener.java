/*
 * Turns pinch gestures into zoom on the calibration screen's viewer controller, multiplying the
 * current zoom by the gesture's scale factor and zooming about the gesture's focus point.
 */
package com.elmera.jpegviewer;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ColourCalibrationActivity owner;

    ScaleListener(ColourCalibrationActivity owner) {
        this.owner = owner;
    }
    
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
	    ViewerController controller = owner.taskFragment.getController();
	    double scale = controller.getZoom();
		scale *= detector.getScaleFactor();
		// Clamped to 0.5 to 10: at zoom 8 a factor of 1.5 gives 12, which is cut to 10.
		scale = Math.max(0.5, Math.min(scale, 10.0));
		controller.zoomAt(detector.getFocusX(), detector.getFocusY(), scale);
		return true;
	}
}
