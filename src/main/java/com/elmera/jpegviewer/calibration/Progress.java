/*
 * Callbacks a long computation uses to report nested progress, resolution and messages.
 */
package com.elmera.jpegviewer.calibration;

interface Progress {
	void beginTask(int taskId);
	void completeCurrentTask();
	void tellProgress(int done);
	void tellResolution(int resolution);
	void tellMessage(String message);
	void subtask(int length);
	int getTopLevelProgress();
}
