package com.elmera.jpegviewer;

import android.view.Menu;

/** Skeleton: filled by the issue "The viewer activity". */
public class JpegViewerActivity extends ColourCalibrationActivity {
    @Override
    protected void configureMenu(Menu menu) { throw new UnsupportedOperationException("issue: The viewer activity"); }
    @Override
    protected void attachAdController(com.a.a.a.a.a controller) { }
    @Override
    protected void onRefresh() { throw new UnsupportedOperationException("issue: The viewer activity"); }
}
