/*
 * Draws a full-screen calibration pattern in one colour. CalibrationRenderer draws it into a
 * bitmap the size of the display, and that bitmap becomes the background of the calibration
 * layout. A headless fragment tagged "Bluetooth" is created or reused in onCreate; its red, green
 * and blue scales set the white shown on each resume, and it receives any activity result not
 * settled here. Signed-byte colours and scaled white both end in showScaledColour.
 */
package com.elmera.jpegviewer.calibration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elmera.jpegviewer.Global;
import com.elmera.jpegviewer.LayoutIds;
import com.elmera.jpegviewer.StringIds;
import com.elmera.jpegviewer.ViewIds;

public class CalibrationActivity extends Activity {
    private CalibrationFragment bluetoothFragment;
	private Handler handler;
	private Bitmap bitmap;
	private Canvas canvas;
	private Point displaySize;
	/**
	 * Pixel counts that span 5 cm on screen, passed to the renderer with every draw.
	 */
	private int pixelsPer5CmX;
	private int pixelsPer5CmY;

	void showRgbBytes(byte red, byte green, byte blue) {
		final double scale = 1.0;
		// Adding 256 and masking maps a signed byte to 0..255: -1 becomes 255, -128 becomes 128,
		// and 5 stays 5.
		showScaledColour(0xFF&(red+256),
						 0xFF&(green+256),
						 0xFF&(blue+256),
						 scale, scale, scale);
	}

	void showScaledWhite(double redScale, double greenScale, double blueScale) {
		int white = Global.getCorrectedColour(0xFF, 0xFF, 0xFF, false);
		// The corrected white comes packed as 0xRRGGBB: red is taken from the bits above 16, and
		// green and blue are masked to 8 bits.
		showScaledColour(white>>16, 0xFF&(white>>8), 0xFF&white, redScale, greenScale, blueScale);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void showScaledColour(int redLevel, int greenLevel, int blueLevel, double redScale, double greenScale, double blueScale) {
		// Each level is scaled, rounded and clamped to 0..255. For example, 255 at scale 1.1
		// rounds to 281 and is drawn as 255, and a negative product becomes 0. The canvas draws
		// into the one shared bitmap, so each call replaces the previous pattern.
		CalibrationRenderer.drawCalibrationPattern(canvas, displaySize, pixelsPer5CmX, pixelsPer5CmY,
							   Math.max(0, Math.min((int)Math.round(redLevel*redScale), 0xFF)),
							   Math.max(0, Math.min((int)Math.round(greenLevel*greenScale), 0xFF)),
							   Math.max(0, Math.min((int)Math.round(blueLevel*blueScale), 0xFF)));

		final LinearLayout calibDisplay = (LinearLayout)findViewById(ViewIds.calibration_display);
		@SuppressWarnings("deprecation")
		final BitmapDrawable backdrop = new BitmapDrawable(this.getResources(), bitmap);
		// setBackground exists only from API 16, so older versions use the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			calibDisplay.setBackgroundDrawable(backdrop);
		else calibDisplay.setBackground(backdrop);
	}

    void finishWithMessage(final String msg, final Intent relayIntent) {
    	// The result is set and the activity finished before the toast is queued. Posting through
    	// the handler shows the toast on the main thread after the current callback returns.
    	setResult(Activity.RESULT_OK, relayIntent);
    	finish();
    	handler.post(new Runnable() {
	 			public void run() {
		    		Toast.makeText(CalibrationActivity.this, msg, Toast.LENGTH_LONG).show();
		    	}  	
    	});
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes 2 and 3 pass a successful result to the fragment and otherwise leave, code
		// 4 maps its result code, and any other code goes straight to the fragment.
		switch (requestCode) {
		case 3:
	        // Result of dialog to enable Bluetooth
	        if (resultCode == Activity.RESULT_OK) {
	        	bluetoothFragment.handleActivityResult(requestCode, resultCode, intent);
	        } else {
	            // User did not enable Bluetooth or an error occurred
	        	Toast.makeText(this, StringIds.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	        	finish();
	        }
	        break;

		case 2:
	        if (resultCode == Activity.RESULT_OK) {
	        	bluetoothFragment.handleActivityResult(requestCode, resultCode, intent);
	        } else {
	            finish();
	        }
	        break;

		// These result codes match the ones FullCalibrationActivity.finishWithResult sets. 2, for
		// state "C", is passed up unchanged. 3, for state "S", still finishes as RESULT_OK but
		// with no intent. RESULT_OK relays the intent that carries the LUT extra.
		case 4:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				// Finishing without setResult keeps the RESULT_CANCELED set in onCreate.
				finish();
				break;
			case Activity.RESULT_OK:
				finishWithMessage("Calibration completed successfully.", intent);
				break;
			case 2:
				setResult(2, null);
				finish();
				break;
			case 3:
				finishWithMessage("Failed to save calibration to file.\nResults are retained only for the current session.", null);
				break;
			default:
				bluetoothFragment.handleActivityResult(requestCode, resultCode, intent);
				break;
			}
			break;

		default:
			bluetoothFragment.handleActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(LayoutIds.calibration);
	    Global.lockOrientation(this);
	    // This default makes leaving by back, or by any bare finish, report a cancel.
	    setResult(Activity.RESULT_CANCELED);

	    final FragmentManager fragmentManager = getFragmentManager();
	    // Looking the fragment up by tag reuses the one restored after recreation, instead of
	    // adding a second.
	    bluetoothFragment = (CalibrationFragment) fragmentManager.findFragmentByTag("Bluetooth");
	    if (bluetoothFragment == null) {
	    	// new fragment needs to be launched
	    	CalibrationFragment fragment = new CalibrationFragment();
	    	bluetoothFragment = fragment;
	    	final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	        fragmentTransaction.add(fragment, "Bluetooth");
	        fragmentTransaction.commit();  
	    }

	    handler = new Handler();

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
	    // 1.968503937007874 is 5 / 2.54, which turns dots per inch into pixels per 5 cm; 400 dpi
	    // gives (int)787.4 = 787.
	    pixelsPer5CmX = (int) (xdpi*1.968503937007874);
	    pixelsPer5CmY = (int) (ydpi*1.968503937007874);
	    CalibrationRenderer.normalizeCurves(displaySize.x, displaySize.y);
	}

	@Override
	protected void onResume() {
		super.onResume();

	    // Redrawn on every resume so the white follows the fragment's current scales;
	    // bluetoothFragment must already be set by onCreate.
	    showScaledWhite(bluetoothFragment.redScale, bluetoothFragment.greenScale, bluetoothFragment.blueScale);
	}
}
