/*
 * Handles Delete in the delete dialog by asking the viewer controller to delete its current page,
 * passing the activity.
 */
package com.elmera.jpegviewer;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
  final DeleteImageDialog owner;

  ConfirmDeleteListener(
    DeleteImageDialog owner)
  {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    owner.activity.taskFragment.getController().deleteCurrentPage(owner.activity);
  }
}
