/*
 * Adds one to the fragment's colourIndex, clamped to the last column of the table tableFor gives
 * for the current evaluation, and passes that column's three row values to showColour. A click on
 * the last patch shows it again.
 */
package com.elmera.jpegviewer.calibration;

import android.view.View;

/** Steps on one patch of the chart, stopping at its last, and shows it. */
class NextPatchListener implements View.OnClickListener {
    private final EvaluationActivity activity;

    NextPatchListener(EvaluationActivity activity) { this.activity = activity; }

    public void onClick(View v) {
        final int[][] colours = EvaluationActivity.tableFor(activity.evaluationFragment.evaluation);
        final int index = Math.min(activity.evaluationFragment.colourIndex + 1, colours[0].length - 1);
        activity.evaluationFragment.colourIndex = index;
        activity.showColour(colours[0][index], colours[1][index], colours[2][index]);
    }
}
