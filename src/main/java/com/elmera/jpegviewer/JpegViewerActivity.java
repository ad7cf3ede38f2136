/*
 * Puts the viewer's options menu on top of ColourCalibrationActivity and sends each item to an
 * action of the base class. configureMenu builds the items and keeps several in inherited fields
 * so that they can be changed later. onOptionsItemSelected maps each id back to an action, and the
 * evaluation charts are told apart by a range of ids. Delete and colour correction both go through
 * the ViewerController held by taskFragment, so they act on whichever page it currently shows.
 */
package com.elmera.jpegviewer;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * The viewer: shows the images of one folder through the base class, with the options menu that
 * reaches colour correction, delete, the calibrations and the evaluation charts.
 */
public class JpegViewerActivity extends ColourCalibrationActivity
{
  /**
   * onOptionsItemSelected tells items apart only by these ids, so each must differ from the others
   * and lie below FIRST_CHART.
   */
  private static final int DELETE = 1;
  private static final int COLOUR_CORRECTION = 2;
  private static final int CALIBRATION = 3;
  private static final int MANUAL_COLOUR_BALANCE = 4;
  private static final int AUTO_COLOUR_BALANCE = 5;
  private static final int AUTO_CALIBRATION = 6;
  private static final int EVALUATION = 7;
  /** The charts take the ids from here on, in the order of EvaluationActivity.tableFor. */
  private static final int FIRST_CHART = 10;

  /**
   * Index i of this array becomes menu id FIRST_CHART + i. The eight titles therefore take ids 10
   * to 17.
   */
  private static final int[] chartTitles = {
      StringIds.primary_secondary_colours, StringIds.grey_scales, StringIds.red_saturation,
      StringIds.green_saturation, StringIds.blue_saturation, StringIds.yellow_saturation,
      StringIds.cyan_saturation, StringIds.magenta_saturation };

  @Override
  protected void configureMenu(Menu menu)
  {
    menu.add(Menu.NONE, DELETE, Menu.NONE, StringIds.delete)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // This item is kept so that updateCorrectionTitle can change its title. Its first title is the
    // turn-off one.
    colourCorrectionItem = menu.add(Menu.NONE, COLOUR_CORRECTION, Menu.NONE,
        StringIds.turn_colour_correction_off);

    SubMenu calibration = menu.addSubMenu(Menu.NONE, CALIBRATION, Menu.NONE, StringIds.calibration);
    // This is the submenu's own entry in the top menu, not one of the three items inside it.
    calibrateItem = calibration.getItem();
    colourBalanceItem = calibration.add(Menu.NONE, MANUAL_COLOUR_BALANCE, Menu.NONE,
        StringIds.manual_colour_balance);
    balanceBluetoothItem = calibration.add(Menu.NONE, AUTO_COLOUR_BALANCE, Menu.NONE,
        StringIds.auto_colour_balance);
    calibrateBluetoothItem = calibration.add(Menu.NONE, AUTO_CALIBRATION, Menu.NONE,
        StringIds.auto_calibration);

    SubMenu evaluation = menu.addSubMenu(Menu.NONE, EVALUATION, Menu.NONE, StringIds.evaluation);
    for (int i = 0; i < chartTitles.length; i++)
    {
      evaluation.add(Menu.NONE, FIRST_CHART + i, Menu.NONE, chartTitles[i]);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id)
    {
    case android.R.id.home:
      finish();
      return true;

    case COLOUR_CORRECTION:
      // 1: the corrected view is being decoded, -1: the plain one, 0: nothing was started.
      int state = taskFragment.getController().requestFullView();
      // A result of 0 leaves the title as it is. Otherwise the title follows whichever view is now
      // being decoded.
      if (state != 0)
      {
        updateCorrectionTitle(state > 0);
      }
      return true;

    case MANUAL_COLOUR_BALANCE:
      applyCalibration();
      return true;

    case AUTO_COLOUR_BALANCE:
      startAutoBalance();
      return true;

    case AUTO_CALIBRATION:
      startAutoCalibration();
      return true;

    case DELETE:
      ViewerController controller = taskFragment.getController();
      // The controller's current page is used as an index into ThumbnailList.current. The name
      // sent for confirmation is therefore the entry at that position.
      confirmDelete(ThumbnailList.current.get(controller.getCurrentPage()).name);
      return true;

    default:
      // An id in the chart range becomes an index into chartTitles. For example, id 12 starts
      // chart 2, the red saturation chart.
      if (id >= FIRST_CHART && id < FIRST_CHART + chartTitles.length)
      {
        startEvaluation(id - FIRST_CHART);
        return true;
      }
      // Ids that are neither these items nor in the chart range are handled by the base class.
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * The ad service is a plain stand-in here: nothing is shown, and nothing it does lifts the
   * page-turn limit.
   */
  @Override
  protected void attachAdController(com.a.a.a.a.a controller)
  {
  }

  /**
   * Called once when the page-turn limit of this version is reached.
   */
  @Override
  protected void onRefresh()
  {
    // The dialog has only an OK button with no listener, so dismissing it does nothing further.
    new AlertDialog.Builder(this)
    .setTitle("Page limit reached")
    .setMessage("This version of the viewer turns up to 10 pages each time it runs. "
        + "No further pages can be turned now.")
    .setPositiveButton(android.R.string.ok, null)
    .setIcon(android.R.drawable.ic_dialog_info)
    .show();
  }
}
