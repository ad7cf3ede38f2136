/*
 * Handles Cancel in the delete dialog by doing nothing, so the image is kept.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener
{
  final DeleteImageDialog owner;

  CancelDeleteListener(
      DeleteImageDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
  }
}
