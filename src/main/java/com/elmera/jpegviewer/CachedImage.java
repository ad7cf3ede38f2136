/*
 * Pairs a folder's thumbnail bitmap with the folder path and an image count that starts at 1 for
 * the image the thumbnail came from.
 */
package com.elmera.jpegviewer;

import android.graphics.Bitmap;

class CachedImage {
    public final Bitmap bitmap;
    public final String path;
    
    int imageCount;
    
    CachedImage(String path, Bitmap bitmap) {
        this.path = path;
        this.bitmap = bitmap;
        imageCount = 1;
    }
    
    String getFileName() {
        return TaskFragment.fileNameOf(path);
    }
}
