/*
 * Shows a dialog asking whether to delete the named image, and is posted to the activity's handler
 * by confirmDelete. Delete hands off to ConfirmDeleteListener, which deletes the controller's
 * current page, and Cancel does nothing.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;

class DeleteImageDialog implements Runnable
{
  final ColourCalibrationActivity activity;
  private final String imageName;

  DeleteImageDialog(ColourCalibrationActivity activity, String imageName)
  {
    this.activity = activity;
    this.imageName = imageName;
  }

  @Override
  public void run()
  {
    new AlertDialog.Builder(activity)
    .setTitle("Deleting image")
    .setMessage("Do you wish to delete image " + imageName + "?")
    .setPositiveButton(StringIds.delete,
        new ConfirmDeleteListener(this))
    .setNegativeButton(StringIds.cancel,
        new CancelDeleteListener(this))
    .setIcon(android.R.drawable.ic_delete)
    .show();
  }
}
