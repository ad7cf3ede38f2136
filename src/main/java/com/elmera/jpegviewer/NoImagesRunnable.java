/*
 * Shows an alert saying no JPEG image was found, as a Runnable so it can be posted. Because the
 * alert is not cancelable, only its OK button closes it.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;

class NoImagesRunnable implements Runnable
{
	final DirectoryActivity activity;
	
	NoImagesRunnable(DirectoryActivity activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public void run()
	{
	   new AlertDialog.Builder(activity)
	      .setTitle("No images found.")
	      .setCancelable(false)
	      .setMessage("Could not locate any JPEG image on this device.")
	      .setPositiveButton(android.R.string.ok, new NoImagesClickListener(this) )
	      .setIcon(android.R.drawable.ic_dialog_alert)
	      .show();
	}
}
