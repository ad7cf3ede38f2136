/*
 * Supplies the intent used by ImageGridActivity, so that choosing a thumbnail in the grid opens
 * JpegViewerActivity.
 */
package com.elmera.jpegviewer;

import android.content.Intent;

/**
 * The image grid of one folder, whose thumbnails open in the viewer.
 */
public class ImageGridViewActivity extends ImageGridActivity {
    @Override
    protected Intent createViewerIntent() {
        return new Intent(this, JpegViewerActivity.class);
    }
}
