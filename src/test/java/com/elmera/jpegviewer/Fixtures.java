package com.elmera.jpegviewer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test data and the app's process-wide state as a fresh process has it. */
final class Fixtures {
    private Fixtures() {
    }

    /** Writes a JPEG of one colour. */
    static File jpeg(File file, int width, int height, int argb) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        return jpeg(file, bitmap);
    }

    /** Writes the bitmap as a JPEG of high quality. */
    static File jpeg(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * The tests share one JVM, as the app's process shares its statics: each test starts from
     * the values a newly started process has.
     */
    static void freshProcess() {
        ThumbnailList.current = null;
        ThumbnailFragment.cache = null;
        ThumbnailFragment.placeholder = null;
        SquareImageView.resetContainedSize();
        JpegViewer.loaderThread = null;
        JpegViewer.loaded = false;
        JpegViewer.setForcedLevel(0);
        ColourCalibrationActivity.calibrating = false;
        Global.mode = 0;
        Global.setScale(0, 1);
        Global.setScale(1, 1);
        Global.setScale(2, 1);
    }
}
