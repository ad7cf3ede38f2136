package com.elmera.jpegviewer;

/**
 * A head sine swing, followed after splitTime by a tail swing around tailOffset. Times are in ms,
 * and springFrequency is per second.
 */
class Oscillator {
	double amplitude, phase, duration, splitTime, tailAmplitude, tailPhase, tailOffset;
	long startTime;
	double headValue(final double timePassed) {
		return amplitude * Math.sin(-ViewerController.springFrequency / 1000.0 * timePassed + phase);
	}
	/**
	 * Copies field by field, giving the drawing code its own snapshot.
	 */
	void copyTo(final Oscillator other) {
		other.amplitude = amplitude;
		other.phase = phase;
		other.duration = duration;
		other.splitTime = splitTime;
		other.tailAmplitude = tailAmplitude;
		other.tailPhase = tailPhase;
		other.tailOffset = tailOffset;
		other.startTime = startTime;
	}
	double valueAt(final double timePassed) {
		return timePassed <= splitTime ?
				amplitude * Math.sin(-ViewerController.springFrequency / 1000.0 * timePassed + phase)
			:	tailAmplitude * Math.sin(-ViewerController.springFrequency / 1000.0 * (timePassed - splitTime) + tailPhase) + tailOffset;
	}
}
