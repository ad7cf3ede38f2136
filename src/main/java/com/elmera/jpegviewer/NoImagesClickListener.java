/*
 * Handles OK on the no-images alert; onClick has an empty body, so the click only closes the
 * dialog.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class NoImagesClickListener implements DialogInterface.OnClickListener
{
	final NoImagesRunnable owner;
	
	NoImagesClickListener(NoImagesRunnable owner)
	{
		super();
		
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
