/*
 * Holds what the grid and the viewer need for one image. The id, name and orientation are fixed
 * when the entry is made, while the thumbnail and the renderer slot may be set afterwards.
 */
package com.elmera.jpegviewer;

import android.graphics.Bitmap;

/**
 * One image of the folder shown: its media-store id, file name, grid thumbnail (null until
 * loaded), EXIF orientation in degrees, and the renderer slot of ViewerController that shows it.
 */
public class PageEntry {
    final int id;
    final String name;
    Bitmap thumbnail;
    final int orientation;
    int slot;

    PageEntry(int id, String name, Bitmap thumbnail, int orientation) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        this.orientation = orientation;
    }
}
