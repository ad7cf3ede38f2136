/*
 * Shows one test colour at a time for judging the colour correction. A fragment tagged
 * "Evaluation" holds the current table and column, and onResume draws that column through
 * showColour. Each table has three rows, for red, green and blue, so each column is one RGB
 * colour. Depending on the switch, showColour may first pass the colour through
 * Global.getCorrectedColour; it then draws the pattern into a bitmap the size of the display and
 * sets that bitmap as the layout background. bindListeners wires the previous and next buttons and
 * the switch, once onCreate has found them.
 */
package com.elmera.jpegviewer.calibration;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.elmera.jpegviewer.Global;
import com.elmera.jpegviewer.LayoutIds;
import com.elmera.jpegviewer.ViewIds;

public class EvaluationActivity extends Activity {
    EvaluationFragment evaluationFragment;
	private Point displaySize;
	private Bitmap bitmap;
	private Canvas canvas;
	private int pixelsPer5CmX;
	private int pixelsPer5CmY;
	private Button prevButton;
	private Button nextButton;
	private Switch colourCorrectionSwitch;

    /**
     * Seven pure colours: red, green, blue, yellow, cyan, magenta and white.
     */
    private static int[][] maskTable = {
    	{255,0,0,255,0,255,255},
    	{0,255,0,255,255,0,255},
    	{0,0,255,0,255,255,255}
    };

    /**
     * 21 equal grey steps from 0 to 255, about 12.75 apart and rounded, so column 10 is grey 128.
     */
    private static int[][] ramp20Table = {
    	{0,13,26,38,51,64,77,89,102,115,128,140,153,166,179,191,204,217,230,242,255},
    	{0,13,26,38,51,64,77,89,102,115,128,140,153,166,179,191,204,217,230,242,255},
    	{0,13,26,38,51,64,77,89,102,115,128,140,153,166,179,191,204,217,230,242,255}
    };

    /**
     * Each of the ramp tables below has 9 columns running from a grey to one full colour; this one
     * goes from (127,127,127) to red (255,0,0).
     */
    private static int[][] darkRampTable = {
		{127,150,170,188,203,217,231,243,255},
		{127,119,111,102,92,81,68,49,0},
		{127,119,111,102,92,81,68,49,0}
    };

    /**
     * From grey (219,219,219) to green (0,255,0).
     */
    private static int[][] lightRampTable = {
		{219,197,177,157,137,116,94,67,0},
    	{219,227,233,238,243,246,249,252,255},
		{219,197,177,157,137,116,94,67,0}
    };

    /**
     * From grey (78,78,78) to blue (0,0,255).
     */
    private static int[][] midRampTable = {
    	{78,77,76,74,72,69,64,53,0},
    	{78,77,76,74,72,69,64,53,0},
    	{78,88,100,112,127,145,168,201,255}
    };

    /**
     * From grey (246,246,246) to yellow (255,255,0).
     */
    private static int[][] brightRampTable = {
    	{246,248,249,250,251,252,253,254,255},
    	{246,248,249,250,251,252,253,254,255},
		{246,225,204,183,162,139,113,81,0}
    };

    /**
     * From grey (228,228,228) to cyan (0,255,255).
     */
    private static int[][] tintRampTable = {
    	{228,215,201,185,167,147,122,89,0},
    	{228,232,235,239,242,245,248,251,255},
    	{228,232,235,239,242,245,248,251,255}
    };

    /**
     * From grey (144,144,144) to magenta (255,0,255).
     */
    private static int[][] endRampTable = {
    	{144,154,165,176,188,202,217,234,255},
		{144,140,135,129,121,111,97,75,0},
    	{144,154,165,176,188,202,217,234,255}
    };

    /**
     * Any number outside 0..6, negatives included, falls through to endRampTable; for example,
     * tableFor(9) returns endRampTable.
     */
    static int[][] tableFor(int n) {
    	switch (n) {
    	case 0:
    		return maskTable;
    	case 1:
    		return ramp20Table;
    	case 2:
    		return darkRampTable;
    	case 3:
    		return lightRampTable;
    	case 4:
    		return midRampTable;
    	case 5:
    		return brightRampTable;
    	case 6:
    		return tintRampTable;
    	default:
    		return endRampTable;
    	}
    }

    /**
     * The buttons and the switch must be found before this runs, as they are in onCreate.
     */
    public void bindListeners() {
        prevButton.setOnClickListener(new PreviousPatchListener(this));
        nextButton.setOnClickListener(new NextPatchListener(this));
        colourCorrectionSwitch.setOnCheckedChangeListener(new ColourChangeListener(this));
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void showColour(int redLevel, int greenLevel, int blueLevel) {
		final ActionBar actionBar = getActionBar();
		// getActionBar returns null when the window has no action bar, and then the subtitle is
		// skipped.
		if (actionBar != null) {
			// The subtitle shows the requested levels, not the corrected ones.
			actionBar.setSubtitle("(" + Integer.toString(redLevel) + ", " +
								  Integer.toString(greenLevel) + ", " + 
								  Integer.toString(blueLevel) + ")");
		}

		final int r, g, b;
		if (colourCorrectionSwitch.isChecked()) {
			int c = Global.getCorrectedColour(redLevel, greenLevel, blueLevel, false);
			// Unpacks the 0xRRGGBB result: red takes everything above bit 16, and green and blue
			// are masked to 8 bits.
			r = c >> 16;
			g = 0xFF&(c >> 8);
			b = c & 0xFF;
		} else {
			r = redLevel;
			g = greenLevel;
			b = blueLevel;
		}

		// Drawing overwrites the shared bitmap, which is then wrapped below as the layout
		// background.
		CalibrationRenderer.drawCalibrationPattern(canvas, displaySize, pixelsPer5CmX, pixelsPer5CmY,
							   r, g, b);

		final LinearLayout evalDisplay = (LinearLayout)findViewById(ViewIds.evaluation_display);
		@SuppressWarnings("deprecation")
		final BitmapDrawable backdrop = new BitmapDrawable(this.getResources(), bitmap);

		// setBackground exists only from API 16, so older versions fall back to
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			evalDisplay.setBackgroundDrawable(backdrop);
		else evalDisplay.setBackground(backdrop);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(LayoutIds.evaluation);
	    Global.lockOrientation(this);

	    final FragmentManager fragmentManager = getFragmentManager();
	    evaluationFragment = (EvaluationFragment) fragmentManager.findFragmentByTag("Evaluation");
	    if (evaluationFragment == null) {
	    	// Fragment needs to be launched
	    	evaluationFragment = new EvaluationFragment();
	    	final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.add(evaluationFragment, "Evaluation");
	        fragmentTransaction.commit();  
	    }

	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    displaySize = new Point();
	    display.getSize(displaySize);

	    bitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
	    canvas = new Canvas(bitmap);

	    final DisplayMetrics metrics = getResources().getDisplayMetrics();

	    final float defaultResolution = 400.0f;

	    float xdpi, ydpi;
	    if (Build.MODEL.equals("E5353")) {
	    	// fixed resolution for this model
	    	xdpi = defaultResolution;
	    	ydpi = defaultResolution;
	    } else {
	    	xdpi = metrics.xdpi;
	    	ydpi = metrics.ydpi;
	    }
	    // Multiplying by 5 / 2.54 turns dots per inch into pixels per 5 cm.
	    pixelsPer5CmX = (int) (xdpi*1.968503937007874);
	    pixelsPer5CmY = (int) (ydpi*1.968503937007874);
	    CalibrationRenderer.normalizeCurves(displaySize.x, displaySize.y);
	    
		nextButton = (Button) findViewById(ViewIds.button_next);
		prevButton = (Button) findViewById(ViewIds.button_prev);
	    colourCorrectionSwitch = (Switch) findViewById(ViewIds.switch_colour_correction);
		// The switch is checked before bindListeners attaches ColourChangeListener, so this
		// initial state does not fire that listener.
		colourCorrectionSwitch.setChecked(true);

	    bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// evaluation picks the table and colourIndex picks its column. colourIndex must be below that
		// table's column count (7, 21 or 9).
		final int[][] table = tableFor(evaluationFragment.evaluation);
		final int index = evaluationFragment.colourIndex;
	    showColour(table[0][index], table[1][index], table[2][index]);
	}
}
