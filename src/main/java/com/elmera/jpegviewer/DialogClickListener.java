/*
 * Receives OK clicks for a dialog; onClick has an empty body, so the click only lets the dialog
 * close.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener
{
	final GalaxyS4DialogRunnable owner;
	
	DialogClickListener(GalaxyS4DialogRunnable owner)
	{
		super();
		
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
