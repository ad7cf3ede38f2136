/*
 * Stores the application instance in a static field when the process starts, so getAppContext
 * hands out a Context anywhere; it returns null before onCreate runs.
 */
package com.elmera.jpegviewer;

import android.app.Application;
import android.content.Context;

public class JpegViewerApplication extends Application {
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
	}
}
