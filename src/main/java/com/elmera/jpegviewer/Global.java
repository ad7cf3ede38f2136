/*
 * Static bridge to the native jpegDecoder library plus process-wide viewer settings: per-channel
 * colour scales with their preference keys, display flags and a mode value. The library loads when
 * the class is first used, so the first native call or field access triggers it. Helpers also pin
 * the screen orientation and parse a dotted number string into bytes.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;

public class Global {
    static {
    	System.loadLibrary("jpegDecoder");
    } 
    
    public static native boolean initialiseDecoderFromFile(byte[] data, int len, boolean adobe);
    public static native boolean initialiseDecoderFromZip(byte[] data, int len, boolean adobe);
    public static native ByteBuffer createNativeByteBuffer(int size);
    public static native long wrapNativeByteArray(int size, byte [] newArray);
    public static native void releaseNativeByteArray(long ptr);
    public static native boolean decodeJpeg(long pInputBuffer, int iWidth, int iHeight, int iScanLineSizeBytes, int iPixelSizeBytes, int iPixelType, boolean isByteCompressed, ByteBuffer [] outputArray, int tileColumns, int tileHeight, int [] levels, long interruptHandle);
    public static native boolean decodeJpegHeader(long pInputBuffer, boolean isByteCompressed, int [] dims);
    public static native int getCorrectedColour(int r, int g, int b, boolean adobe);
    public static native long readFile(String filename);
	public static native boolean initialiseIdentityDecoder();
	public static native int decodeExifColorSpace(long address);
    public static native long createInterupt();
    public static native void deleteInterupt(long pInterrupt);
    public static native void setInterupt(long pInterrupt, boolean value);
    
	/**
	 * Red, green and blue multipliers, 1 meaning unchanged; SeekBarListener writes them through
	 * setScale by channel index 0, 1 or 2.
	 */
	public static float rScale = 1, gScale = 1, bScale = 1;
	public static String rScaleKey = "rscale", gScaleKey = "gscale", bScaleKey = "bscale";

    public static boolean useGrid = false;
	public static boolean hasAdobeLut = false;
	public static int mode = 0;
	
	/**
	 * Any index other than 0 or 1 reads the blue scale, so 2 and out-of-range values give the same
	 * result.
	 */
	public static double getScale(int index){
		double value;
		switch (index) {
		case 0:
			value = rScale;
			break;
		case 1:
			value = gScale;
			break;
		default:
			value = bScale;
			break;
		}
		return value;
	}
	
	/**
	 * Unlike getScale, indexes outside 0 to 2 change nothing; values are narrowed to float.
	 */
	public static void setScale(int index, double value){
		switch(index){
		case 0:
			rScale = (float) value;
			break;
		case 1:
			gScale = (float) value;
			break;
		case 2:
			bScale = (float) value;
			break;
		default:
			;
		}
	}
	
	/**
	 * Pins the activity to its current orientation, choosing the constant from the display
	 * rotation together with whether the width is at least the height, so devices whose natural
	 * orientation is landscape also map to the matching constant.
	 */
	public static void lockOrientation(Activity activity){
	    WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    Point size = new Point();
	    display.getSize(size);

	    // A square display counts as landscape.
	    boolean isLand = size.x >= size.y;

	    int rotation = display.getRotation();

	    int lock = 0;
	    switch (rotation) {
	    case Surface.ROTATION_0:
	        lock = isLand ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        break;
	    case Surface.ROTATION_90:
            lock = isLand ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
	    case Surface.ROTATION_180:
            lock = isLand ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
	    // Reached for ROTATION_270.
	    default:
            lock = isLand ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
	    }

	    activity.setRequestedOrientation(lock);
	}
	
	/**
	 * Fills at most the first four of five bytes, one per number followed by a dot; the loop stops
	 * at the first number with no dot after it and unfilled bytes stay 0, so "1.2.3." gives 1, 2,
	 * 3, 0, 0. Values over 127 wrap in the cast, 200 becoming -56, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static byte[] parseAddress(String add)  {
        byte[] result = new byte[5];
        int index = 0;
        int nextindex = 0;
        
        byte value = 0;
        
        for (int i=0;i<4;i++)  {
            nextindex = add.indexOf('.', index);
            if (nextindex < 0) {
            	break;
            }
            value = (byte) (Integer.parseInt(add.substring(index, nextindex)));
            
            result[i] = value;
            index = nextindex + 1;
        }

        return result;
    }
}
