/*
 * Builds and shows an alert asking the user to change the display's screen mode and set brightness
 * to 50%, as a Runnable so it can be posted to run later.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;

class AmoledHintRunnable implements Runnable
{
	final DirectoryActivity activity;
	
	AmoledHintRunnable(DirectoryActivity activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public void run()
	{
	   // With setCancelable(false), the back key and outside taps cannot dismiss the alert, so
	   // only the OK button closes it.
	   new AlertDialog.Builder(activity)
	      .setTitle("Galaxy Tab S Screen Mode")
	      .setCancelable(false)
	      .setMessage("Please switch your Galaxy Tab S to \"AMOLED photo\" screen mode by opening \"Settings\", \"Device\", \"Display\", \"Screen mode\" then select \"AMOLED photo\", and click \"Ok\".\n\nFor best results, your screen's brightness should be set to 50%.")
	      .setPositiveButton(android.R.string.ok, new AmoledHintClickListener(this) )
	      .setIcon(android.R.drawable.ic_dialog_alert)
	      .show();
	}
}
