package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;

import com.elmera.jpegviewer.Global;

import java.util.ArrayList;

class FullCalibrationTask extends AsyncTask implements Progress {
	private FullCalibrationFragment owner;
	/**
	 * These are parallel stacks. Index 0 is the top level with 5 tasks, and the last index is the
	 * level now reporting. The background thread changes them and the main thread reads them,
	 * each under this task's lock.
	 */
	protected final ArrayList taskSizes = new ArrayList();
	protected final ArrayList taskProgress = new ArrayList();

	public synchronized int getTopLevelProgress() {
		return taskProgress.size() > 0 ? ((Integer) taskProgress.get(0)).intValue() : 0;
	}

	/**
	 * startProgress becomes the starting top-level progress.
	 */
	public FullCalibrationTask(FullCalibrationFragment fragment, int startProgress) {
		owner = fragment;

		// Use five tasks at top level.  For how many sublevels, see below.
		taskSizes.add(new Integer(5));
		taskProgress.add(new Integer(startProgress));
	}

	/**
	 * Call this at the top level only, because the id is stored as top-level progress before the
	 * sub-level is pushed. Ids outside 0 to 4 push nothing.
	 */
	public void beginTask(int taskId) {
		tellProgress(taskId);
		switch (taskId) {
		case 0:
			tellMessage("Constructing colour model X");
			// Solving X has 54 sub-levels
			subtask(54);
			break;
		case 1:
			tellMessage("Constructing colour model Y");
			// Solving Y has 54 sub-levels
			subtask(54);
			break;
		case 2:
			tellMessage("Constructing colour model Z");
			// Solving Z has 54 sub-levels
			subtask(54);
			break;
		case 3:
			tellMessage("Building colour index");
			// Indexing has 256 sub-levels
			subtask(256);
			break;
		case 4:
			tellMessage("Building colour LUT");
			// LUT building has 256 sub-levels
			subtask(256);
			break;
		}
	}

	public synchronized void tellProgress(int amount) {
		taskProgress.set(taskProgress.size()-1, new Integer(amount));
		// Only the top level and the first sub-level are published, so deeper levels update
		// without being shown.
		publishProgress(new Integer[] {(Integer) taskProgress.get(0), (Integer) (taskProgress.size() >= 2 ? taskProgress.get(1) : new Integer(0))});
	}

	public synchronized void tellResolution(int resolution) {
		int level = taskSizes.size()-1;
		taskSizes.set(level, new Integer(resolution));
		taskProgress.set(level, new Integer(0));
	}

    public void tellMessage(String message) {
		// progress dialog message is updated through onProgressUpdate
    }

	/**
	 * The level is reported as complete before it is popped. Popping the top level leaves both
	 * stacks empty.
	 */
	public synchronized void completeCurrentTask() {
		int level = taskSizes.size()-1;
		tellProgress(((Integer) taskSizes.get(level)).intValue());
		taskSizes.remove(level);
		taskProgress.remove(level);
	}

	/**
	 * The publish reads index 1, which exists after this push because the constructor always adds
	 * the top level.
	 */
	public synchronized void subtask(int length) {
		taskSizes.add(new Integer(length));
		taskProgress.add(new Integer(0));
		// show off the newly created subtask right away
		publishProgress(new Integer[] {(Integer) taskProgress.get(0), (Integer) taskProgress.get(1)});
	}

	private native static int buildLUT(String model, byte[] blockBytes, byte[] encodingTable, float[] readings, double[] matrix, double saturation, boolean symmetric, String symmetryFile, long interruptHandle, Progress reportProgress);
	private native static int readColourModel(String filename);

	/**
	 * Native results map as follows: 0 returns the model path, 1 returns an empty string (cancel),
	 * and 3 or a null model gives "S". Anything else gives "C".
	 */
	protected String buildColourModel(Object... unused) {
		if (owner.model == null) {
			return "S";
		} else {
			readColourModel(owner.model);
			switch (buildLUT(Build.MODEL, DeviceCalibrationThread.blockBytes, DeviceCalibrationThread.commandTable, DeviceCalibrationThread.readings, owner.matrix, owner.saturation, false, owner.model, owner.getInterruptHandle(), this)) {
			case 0:
				return owner.model;
			case 1:
				return "";
			case 3:
				return "S";
			default:
				// error
				return "C";
			}
		}
	}

    /**
     * This runs off the main thread, and the native builder reports back through this object's
     * Progress methods.
     */
    protected Object doInBackground(Object... unused) {
    	return buildColourModel(unused);
    }

    protected synchronized void updateProgressDialog(Integer... progress) {
		ProgressDialog progressDialog = owner.getProgressDialog();
		if (progressDialog != null) {
			// The task number is shown 1-based.
			progressDialog.setMessage("Task " + (progress[0] + 1) + " of 5");
			if (taskSizes.size() > 1) {
				progressDialog.setMax(((Integer) taskSizes.get(1)).intValue());
			}
			progressDialog.setProgress(progress[1]);
		}
    }

    protected void onProgressUpdate(Object... progress) {
    	updateProgressDialog((Integer[]) progress);
    }

    protected void onResultReady(String result) {
		// The result is kept on the fragment so it persists while no activity is attached. Nothing
		// finishes here in that case.
		owner.pendingState = result;
		final Activity parent = owner.getActivity();
		if (parent != null) {
			((FullCalibrationActivity) parent).finishWithResult();
		}
    }

    protected void onCancelled(Object result) {
		// The fragment was destroyed while this ran; the native code has returned, so the
		// interrupt handle can go.
		Global.deleteInterupt(owner.getInterruptHandle());
    }

    protected void onPostExecute(Object result) {
    	onResultReady((String) result);
    }
}
