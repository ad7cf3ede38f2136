/*
 * Redraws the current evaluation colour when any check box changes: it fetches the colour table
 * for the fragment's evaluation and shows the entry at the fragment's colour index, taking red,
 * green and blue from rows 0, 1 and 2. The box and its new state are ignored.
 */
package com.elmera.jpegviewer.calibration;

import android.widget.CompoundButton;

class ColourChangeListener implements CompoundButton.OnCheckedChangeListener
{

 // OnCheckedChangeListener - publics

 @Override
 public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
    {
    final int[][] colours = EvaluationActivity.tableFor(activity.evaluationFragment.evaluation);
    final int index = activity.evaluationFragment.colourIndex;
    activity.showColour(colours[0][index], colours[1][index], colours[2][index]);
    }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - -  p r i v a t e

 private final EvaluationActivity activity;
 ColourChangeListener(EvaluationActivity activity) { this.activity = activity; }

 }  // End class ColourChangeListener
