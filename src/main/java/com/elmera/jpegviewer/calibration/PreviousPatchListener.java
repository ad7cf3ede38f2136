/*
 * Takes one from the fragment's colourIndex, clamped at 0, and shows that column of the
 * evaluation's table. The index lives in evaluationFragment, shared with NextPatchListener, so
 * both buttons step the same position.
 */
package com.elmera.jpegviewer.calibration;

import android.view.View;

/** Steps back one patch of the chart, stopping at its first, and shows it. */
class PreviousPatchListener implements View.OnClickListener {
    private final EvaluationActivity activity;

    PreviousPatchListener(EvaluationActivity activity) { this.activity = activity; }

    public void onClick(View v) {
        final int[][] colours = EvaluationActivity.tableFor(activity.evaluationFragment.evaluation);
        final int index = Math.max(activity.evaluationFragment.colourIndex - 1, 0);
        activity.evaluationFragment.colourIndex = index;
        activity.showColour(colours[0][index], colours[1][index], colours[2][index]);
    }
}
