package com.elmera.jpegviewer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elmera.jpegviewer.calibration.CalibrationActivity;
import com.elmera.jpegviewer.calibration.EvaluationActivity;

/**
 * Base viewer activity with the manual R, G, B balance controls, the auto calibration launch flow
 * and touch gestures. configureMenu in a subclass must assign the five MenuItem fields, because
 * onCreateOptionsMenu uses them right after calling it.
 */
public abstract class ColourCalibrationActivity extends Activity
  implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
  /**
   * Static, so every instance shares it. While it is true, onTouchEvent swallows all touches.
   * applyCalibration sets it; Save and Discard clear it.
   */
  static boolean calibrating;
  String lutPath;

  private static final ReleaseChannel releaseChannel = ReleaseChannel.RELEASE_GOOGLE;
  protected Handler handler;
  protected ViewerFragment taskFragment;
  private com.a.a.a.a.a adController;
  private int selectedIndex;
  private String imageDir;
  private JpegSurfaceView surfaceView;
  private GestureDetectorCompat gestureDetector;
  private ScaleGestureDetector scaleDetector;
  private boolean colourCorrection;
  boolean menuVisible;
  Runnable hideUiTask;
  CheckBox greyPatternBox;
  CheckBox whitePatternBox;
  protected MenuItem colourCorrectionItem;
  protected MenuItem calibrateItem;
  protected MenuItem colourBalanceItem;
  protected MenuItem calibrateBluetoothItem;
  protected MenuItem balanceBluetoothItem;
  boolean hasBluetooth;

  /**
   * Scales from when the panel opened, used by Discard and the check button. Index 0, 1, 2 is red,
   * green, blue.
   */
  double[] savedValues = new double[3];
  double[] currentValues = new double[3];
  View colourControlsPanel;
  private Button checkButton;
  private Button discardButton;
  private Button saveButton;
  private SeekBar[] sliders = new SeekBar[3];
  private TextView[] valueLabels = new TextView[3];
  private static int instanceCount = 0;

  /**
   * Show the given R, G, B scales on the sliders and their labels.
   */
  void updateSliders(double[] values)
  {
    for (int i = 2; i >= 0; --i)
    {
      double scale = values[i];
      // Maps a scale in 0.75..1.25 onto progress 0..128, rounding to nearest. Example: 1.0 gives
      // 64.5, so 64, shown as 0. A scale of 0.75 gives 0, shown as -64.
      int progress = (int) ((scale - 0.75) * 128.0 / 2.0 / 0.25 + 0.5);
      valueLabels[i].setText(progress - 64 + "");
      // This setProgress reaches SeekBarListener with changedByUser false, so it never writes the
      // scale back.
      sliders[i].setProgress(progress);
    }
  }

  void scheduleHideUi()
  {
    // The task keeps a reference to itself, so that it can tell whether it is still current.
    Runnable[] holder = new Runnable[1];
    // The task reads holder[0] only when it runs, so filling it after construction is enough.
    Runnable task = new HideSystemUiRunnable(this, holder);
    holder[0] = task;
    // Replacing hideUiTask disarms any earlier pending task.
    hideUiTask = task;

    // Posts to the calling thread's looper. After 3 seconds the action bar hides unless a newer
    // task has replaced this one.
    new Handler().postDelayed(task, 3000);
  }

  protected abstract void configureMenu(Menu menu);

  protected abstract void attachAdController(com.a.a.a.a.a controller);

  protected abstract void onRefresh();

  /**
   * Listener to watch for the user moving a slider (Seek Bar).
   */
  private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
  {
    final ColourCalibrationActivity activity;
    private final int index;
    private final TextView text;

    SeekBarListener(ColourCalibrationActivity owner, TextView textView,
        int i)
    {
      activity = owner;
      text = textView;
      index = i;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean changedByUser)
    {
      // The label shows progress centred on 64, from -64 to 64.
      int value = progress - 64;

      // Only user moves change the scale, so updateSliders can set progress without a feedback
      // loop.
      if (changedByUser)
      {
        // Inverse of the mapping in updateSliders: progress 0 gives 0.75, 64 gives 1.0 and 128
        // gives 1.25.
        double scale = 2 * 0.25 * progress / 128 + .75;
        Global.setScale(index, scale);
        activity.taskFragment.getController().requestRender();
        text.setText(value + "");
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
  }

  /**
   * Write the R, G, B scales to this activity's preferences.
   */
  void savePreferences()
  {
    // These are activity-private preferences; the LUT path is kept in the default shared
    // preferences instead.
    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
    editor.putFloat(Global.rScaleKey, Global.rScale);
    editor.putFloat(Global.gScaleKey, Global.gScale);
    editor.putFloat(Global.bScaleKey, Global.bScale);
    editor.commit();
  }

  protected void startEvaluation(int evaluation)
  {
    ActionBar actionBar = getActionBar();
    actionBar.hide();

    Intent intent = new Intent(this, EvaluationActivity.class);
    intent.putExtra("evaluation", evaluation);
    startActivity(intent);
  }

  protected void applyCalibration()
  {
    ActionBar actionBar = getActionBar();
    actionBar.hide();
    // Touch gestures are blocked and orientation is locked until Save or Discard.
    calibrating = true;
    Global.lockOrientation(this);

    // Get the current scales for red, green and blue, show them on the slider bars
    // and text boxes, and record them so that the user can revert to them.
    for (int i = 2; i >= 0; --i)
    {
      // Both copies start out equal; the check button switches between them.
      currentValues[i] = savedValues[i] = Global.getScale(i);
    }
    updateSliders(currentValues);

    int level = 0;
    // Grey takes precedence if both boxes are checked. A level of 0 shows no pattern.
    if (greyPatternBox.isChecked())
      level = 0x11;
    else if (whitePatternBox.isChecked())
      level = 1;
    JpegViewer.setForcedLevel(level);
    // Show the colour controls ("check", "discard" and "save" buttons).
    colourControlsPanel.setVisibility(View.VISIBLE);
    taskFragment.getController().requestRender();
  }

  /**
   * Start an Auto Balance by launching the appropriate activity. Automatic balance
   * requires the Camera Colorimeter Android app to be installed on another device. It
   * requires an Android version of 4.0.3 or higher, and Bluetooth capability.
   */
  protected void startAutoBalance()
  {
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    // The "auto_calibration" flag is shared with startAutoCalibration, so confirming either one
    // skips the dialog for both.
    boolean confirmedCalibration = preferences
        .getBoolean("auto_calibration", false);

    if (!confirmedCalibration)
    {
      // The flag is stored before the user answers, so the dialog is not shown again even after
      // choosing No.
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("auto_calibration", true);
      editor.commit();
      confirmCalibration(false);
    }
    else
    {
      launchCalibration(false);
    }
  }

  /**
   * Start an Auto Calibration by launching the appropriate activity. Automatic calibration
   * requires the Camera Colorimeter Android app to be installed on another device. It
   * requires an Android version of 5.0 (Lollipop) or higher, and Bluetooth capability.
   */
  protected void startAutoCalibration()
  {
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    boolean confirmedCalibration = preferences
        .getBoolean("auto_calibration", false);

    // Same shared flag as startAutoBalance, also stored before the user answers.
    if (!confirmedCalibration)
    {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("auto_calibration", true);
      editor.commit();

      // Show a dialog asking for the user's confirmation. Upon confirmation, the auto calibration
      // will launch.
      confirmCalibration(true);
    }
    else
    {
      launchCalibration(true);
    }
  }

  /**
   * Call the calibration activity (to balance only, or do a full calibration).
   * 
   * @param fullCalibration
   *          true for full calibration, false for balance only.
   */
  void launchCalibration(boolean fullCalibration)
  {
    ActionBar actionBar = getActionBar();
    actionBar.hide();

    Intent intent = new Intent(this, CalibrationActivity.class);
    intent.putExtra("full_calibration", fullCalibration);
    // Request codes 4 and 1 must match the cases in onActivityResult.
    startActivityForResult(intent, fullCalibration ? 4 : 1);
  }

  /**
   * Confirm that the user wishes to continue with a calibration.
   * 
   * @param fullCalibration
   *          true for full calibration, false for balance only.
   */
  private void confirmCalibration(final boolean fullCalibration)
  {
    String title;
    String message;
    if (fullCalibration)
    {
      title = "Auto Calibration";
      message = "Auto Calibration requires a free companion App, \"Camera Colorimeter\" on a suitable external "
          + "device (bluetooth-capable, a good quality back-facing camera with manual white "
          + "balance and exposure, running Android v5.0 or higher)."
          + "\n\nCalibration intructions can be found in the app store "
          + "listing for \"Camera Colorimeter\".\n\nDo you wish to continue?";
    }
    else
    {
      title = "Auto Color Balance";
      message = "Auto Colour Balance requires a free companion App, \"Camera Colorimeter\" on a suitable external "
          + "device (bluetooth-capable, a good quality back-facing camera with manual white "
          + "balance, running Android v4.0.3 or higher)."
          + "\n\nCalibration intructions can be found in the app store "
          + "listing for \"Camera Colorimeter\".\n\nDo you wish to continue?";
    }

    // Arrange to show the dialog on the UI thread.
    handler.post(new AutoCalibrationDialog(this, title, message, fullCalibration));
  }

  public void onSurfaceSized(int surfaceWidth, int surfaceHeight)
  {
    taskFragment.getController().onSurfaceChanged(surfaceView, surfaceWidth,
        surfaceHeight);
  }

  /**
   * If a full calibration has just been completed, store the new LUT, reset the scaling
   * and finish. If it returned with result 2, reload the current LUT and finish. If only
   * a balance has been done, update the scaling. If balance or calibration was aborted,
   * do nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 1:
      // Expects the result intent to carry all three scales under the Global keys.
      if (resultCode == RESULT_OK)
      {
        Global.setScale(0, data.getExtras().getDouble(Global.rScaleKey));
        Global.setScale(1, data.getExtras().getDouble(Global.gScaleKey));
        Global.setScale(2, data.getExtras().getDouble(Global.bScaleKey));
        // Persist the scales so the balance survives a restart, then redraw.
        savePreferences();
        ViewerController controller = taskFragment.getController();
        controller.requestRender();
      }
      break;

    case 4:
      switch (resultCode)
      {
      // Result code 2 reloads the current LUT. waitForLoad blocks so the load completes before
      // finish.
      case 2:
        // The result code passed back is the selected image index, not RESULT_OK.
        setResult(getSelectedIndex());
        JpegViewer.load(lutPath,
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(),
            getResources(), true);
        JpegViewer.waitForLoad();
        finish();
        break;

      case RESULT_OK:
        if (data != null)
        {
          // Without a "LUT" extra, the stored preference is left unchanged.
          lutPath = data.getStringExtra("LUT");
          if (lutPath != null)
          {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();
            prefs.putString("LUT", lutPath);
            prefs.commit();
          }
        }

        // Reset the colour scales to neutral.
        Global.setScale(0, 1.0);
        Global.setScale(1, 1.0);
        Global.setScale(2, 1.0);
        // A new LUT starts from neutral scales (slider position 64), and they are persisted so the
        // old balance is not reapplied.
        savePreferences();
        setResult(getSelectedIndex());
        finish();
      }
      break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    configureMenu(menu);

    // Until a controller exists, calibration items stay disabled and the title is set as if ready.
    boolean markReady = false;
    boolean markCalibratable = false;
    ViewerController controller;
    if (taskFragment != null && (controller = taskFragment.getController()) != null)
    {
      JpegViewer renderer = controller.currentRenderer();
      markCalibratable = controller.adobeRgbEnabled && renderer.isIdle();
      markReady = renderer.isReady();
      this.updateCorrectionTitle(markReady);
    }
    else
    {
      this.updateCorrectionTitle(true);
    }

    colourCorrectionItem.setEnabled(markCalibratable);
    calibrateItem.setEnabled(markCalibratable);
    colourBalanceItem.setEnabled(markCalibratable);
    // Reset here; MenuVisibilityListener tracks when the menu actually opens.
    menuVisible = false;
    // Bluetooth items also need a Bluetooth adapter.
    calibrateBluetoothItem.setEnabled(hasBluetooth & markCalibratable);
    balanceBluetoothItem.setEnabled(markCalibratable & hasBluetooth);

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Restored state wins over the launch intent, so recreation keeps the current page rather than
    // the one first opened.
    if (savedInstanceState != null)
    {
      imageDir = savedInstanceState.getString("imageDir");
      selectedIndex = savedInstanceState.getInt("selectedIndex");
      colourCorrection = savedInstanceState.getBoolean("cc");
    }
    else
    {
      Intent intent = getIntent();
      imageDir = intent.getStringExtra("imageDir");
      // A fresh launch must carry "selectedIndex" in its extras.
      selectedIndex = getIntent().getExtras().getInt("selectedIndex");
      colourCorrection = true;
    }
    super.onCreate(savedInstanceState);

    // Default result; the calibration paths replace it with the selected index.
    setResult(RESULT_OK);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
        getApplicationContext());
    lutPath = prefs.getString("LUT", null);

    FragmentManager fm = getFragmentManager();
    // Looked up by tag so a recreated activity reuses the existing fragment instead of adding a
    // second one.
    taskFragment = (ViewerFragment) fm.findFragmentByTag("task_fragment");

    /*
     * Create the task fragment if it does not exist yet, and add it to the activity
     * using a fragment transaction.
     */
    if (taskFragment == null)
    {
      taskFragment = new ViewerFragment();
      fm.beginTransaction().add(taskFragment, "task_fragment").commit();
    }

    handler = new Handler();

    /*
     * Set up according to the release channel.
     */
    switch (releaseChannel)
    {
    // Only the Google channel creates and attaches an ad controller. Amazon leaves it null and
    // starts the fragment user-paused.
    case RELEASE_AMAZON:
      adController = null;
      taskFragment.setUserPaused(true);
      break;

    case RELEASE_GOOGLE:
      adController = new OwnerRef(this);
      attachAdController(adController);
      break;
    }

    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // A null default adapter means the device has no Bluetooth.
    hasBluetooth = BluetoothAdapter.getDefaultAdapter() == null ? false : true;
    setContentView(LayoutIds.gallery);

    // Find the surface view on which images are drawn.
    surfaceView = (JpegSurfaceView) findViewById(ViewIds.glsurfaceview);

    // Find and set up the colour controls (check, discard, save buttons and r, g, b sliders).
    colourControlsPanel = findViewById(ViewIds.colour_controls);
    // Stays hidden until applyCalibration shows it.
    colourControlsPanel.setVisibility(View.GONE);

    checkButton = (Button) findViewById(ViewIds.button_check);
    discardButton = (Button) findViewById(ViewIds.button_discard);
    saveButton = (Button) findViewById(ViewIds.button_save);
    greyPatternBox = (CheckBox) findViewById(ViewIds.checkBox_grey_pattern);
    whitePatternBox = (CheckBox) findViewById(ViewIds.checkBox_white_pattern);
    valueLabels[0] = (TextView) findViewById(ViewIds.red_value);
    valueLabels[1] = (TextView) findViewById(ViewIds.green_value);
    valueLabels[2] = (TextView) findViewById(ViewIds.blue_value);
    sliders[0] = (SeekBar) findViewById(ViewIds.slider_red);
    sliders[1] = (SeekBar) findViewById(ViewIds.slider_green);
    sliders[2] = (SeekBar) findViewById(ViewIds.slider_blue);

    for (int i = 2; i >= 0; --i)
    {
      // Both slider formulas assume this range of 0..128.
      sliders[i].setMax(128);
      sliders[i].setOnSeekBarChangeListener(new com.elmera.jpegviewer.SeekBarListener(this, valueLabels[i],
          i));
    }

    // Needs the buttons and boxes found above, so it must stay after them.
    setupListeners();

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.addOnMenuVisibilityListener(new MenuVisibilityListener(this));

    /*
     * Prepare for Gestures
     */
    gestureDetector = new GestureDetectorCompat(this, this);
    // Of the gesture callbacks, only onDown, onFling and onSingleTapUp act.
    gestureDetector.setOnDoubleTapListener(this);
    scaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onDoubleTap(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onDoubleTapEvent(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onDown(MotionEvent e)
  {
    ViewerController controller = taskFragment.getController();
    controller.onTouchDown(e.getX(), e.getY());
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
      float velocityY)
  {
    ViewerController controller = taskFragment.getController();

    controller.onRelease(e2.getX(), e2.getY(), velocityX, velocityY);
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e)
  {
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    surfaceView.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    surfaceView.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean("cc", colourCorrection);
    savedInstanceState.putString("imageDir", imageDir);
    // Saving also refreshes selectedIndex from the controller's current page.
    savedInstanceState.putInt("selectedIndex", selectedIndex = taskFragment
        .getController().getCurrentPage());
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY)
  {
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e)
  {
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e)
  {
    return true;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e)
  {
    ActionBar actionBar = getActionBar();
    if (actionBar.isShowing())
    {
      // Clearing hideUiTask disarms any pending hide, because that task compares itself to this
      // field.
      hideUiTask = null;
      actionBar.hide();
    }
    else
    {
      actionBar.show();
      // Restarts the 3 second countdown.
      scheduleHideUi();
    }

    return true;
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    getActionBar().hide();
    // Dim the system bars.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // don't do anything when calibrating a colour correction
    if (calibrating)
      return true;

    // Both detectors see every event, so tap and pinch recognition stay in step.
    gestureDetector.onTouchEvent(event);
    scaleDetector.onTouchEvent(event);

    switch (MotionEventCompat.getActionMasked(event))
    {
    case MotionEvent.ACTION_MOVE:
      // Drags are ignored while a pinch is in progress.
      if (!scaleDetector.isInProgress())
        taskFragment.getController().onDrag(event.getX(), event.getY());
      break;

    case MotionEvent.ACTION_UP:
      // Ends the gesture with zero velocity; flings report their velocity through onFling.
      taskFragment.getController().onRelease(event.getX(), event.getY(), 0, 0);
      break;
    }

    return super.onTouchEvent(event);
  }

  public void updateCorrectionTitle(boolean isReady)
  {
    // Null until the options menu has been created.
    if (colourCorrectionItem != null)
    {
      colourCorrectionItem.setTitle(isReady ? StringIds.turn_colour_correction_off : StringIds.turn_colour_correction_on);
    }
  }

  public void updateMenuItems(boolean isReady, boolean canCalibrate)
  {
    // Posted to the UI thread so callers on other threads can update the menu.
    runOnUiThread(new MenuItemsUpdater(this, isReady, canCalibrate));
  }

  JpegSurfaceView getSurfaceView()
  {
    return surfaceView;
  }

  public void openStoreListing(String appId)
  {
    // Use a "market:" URI to wake up Google Play. If this fails, use a "https://" URL
    // to wake up a browser, where the user may access the Google Store.
    switch (releaseChannel)
    {
     case RELEASE_GOOGLE:
       try
       {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
      }
      catch (ActivityNotFoundException e)
      {
        startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
      }
       break;

     case RELEASE_AMAZON:
       // If no app handles the Amazon link, nothing happens.
       try
       {
        startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("amzn://apps/android?p=" + appId)));
      }
      catch (ActivityNotFoundException e)
      {
      }
       break;
    }
  }

  public void setupListeners()
  {
    checkButton.setOnTouchListener(new ColourPreviewTouchListener(this));
    saveButton.setOnClickListener(new SaveClickListener(this));
    discardButton.setOnClickListener(new DiscardClickListener(this));
    greyPatternBox.setOnClickListener(new GreyPatternClickListener(this));
    whitePatternBox.setOnClickListener(new WhitePatternClickListener(this));
  }

  public void refreshImage()
  {
    ViewerController controller = taskFragment.getController();
    controller.onDraw();
  }

  int getSelectedIndex()
  {
    return selectedIndex;
  }

  String getImageDir()
  {
    return imageDir;
  }

  protected void confirmDelete(String imageName)
  {
    // Posted so the dialog is built on the handler's thread.
    handler.post(new DeleteImageDialog(this, imageName));
  }
}
