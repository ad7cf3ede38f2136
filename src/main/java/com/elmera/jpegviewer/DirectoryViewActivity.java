/*
 * Supplies the intent used by DirectoryActivity, so that choosing a folder in the browser opens
 * ImageGridViewActivity.
 */
package com.elmera.jpegviewer;

import android.content.Intent;

/**
 * The launcher: the folder browser, whose folders open in the image grid.
 */
public class DirectoryViewActivity extends DirectoryActivity {
    @Override
    protected Intent createViewerIntent() {
        return new Intent(this, ImageGridViewActivity.class);
    }
}
