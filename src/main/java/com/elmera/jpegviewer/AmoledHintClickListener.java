/*
 * Handles the OK button of the screen-mode alert; onClick has an empty body, so clicking only
 * closes the dialog.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class AmoledHintClickListener implements DialogInterface.OnClickListener
{
	final AmoledHintRunnable owner;
	
	AmoledHintClickListener(AmoledHintRunnable owner)
	{
		super();
		
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
