/*
 * Keeps the evaluation being shown and the current colour index. On first creation they come from
 * the activity intent's "evaluation" extra and index 0; after recreation they come from the saved
 * bundle, so both survive a configuration change. ColourChangeListener reads both fields directly.
 */
package com.elmera.jpegviewer.calibration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class EvaluationFragment extends Fragment
{

 // Lifecycle methods - publics

 @Override
 public void onCreate(Bundle savedInstanceState)
    {
    final Activity activity = getActivity();
    if (savedInstanceState != null)
       {
       evaluation = savedInstanceState.getInt("evaluation");
       colourIndex = savedInstanceState.getInt("icolour");
       }
    else
       {
       // The starting intent must carry extras, because getExtras is used here without a null
       // check.
       evaluation = activity.getIntent().getExtras().getInt("evaluation");
       colourIndex = 0;
       }
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    }


 @Override
 public void  onSaveInstanceState(Bundle outState)
    {
    super.onSaveInstanceState(outState);
    outState.putInt("evaluation", evaluation);
    outState.putInt("icolour", colourIndex);
    }


 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - - - -  E N D

 // - - - - - - - - - - - - - -  - - - - - - - - - - - - - - - - - - - - -  s h a r e d

 int colourIndex;
 int evaluation;

 }  // End class EvaluationFragment
