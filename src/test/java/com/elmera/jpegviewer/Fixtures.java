/*
 * Builds test files and puts the app's statics back to the values a new process has. waitFor
 * drives the main looper through Host so that work posted to it from other threads can complete.
 * The field helpers and pixel read app internals that tests check directly.
 */
package com.elmera.jpegviewer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import standin.Host;

import static org.junit.Assert.assertTrue;

/** Test data and the app's process-wide state as a fresh process has it. */
public final class Fixtures {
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
        // mkdirs lets callers name nested paths such as DCIM/Camera without creating the folders
        // first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps a single-colour image close to its colour, which the thumbnail
            // checks rely on.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * The tests share one JVM, as the app's process shares its statics: each test starts from
     * the values a newly started process has.
     */
    public static void freshProcess() {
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

    /** Runs the main looper, as the device's clock goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 90-second limit is wall-clock time. Each round runs the looper a little and pauses
        // briefly, so threads outside it can progress.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.runFor(10);
            Host.pause(1);
        }
    }

    /** A private field of the app's, read as the test needs it. */
    static Object field(Object owner, String name) {
        return field(owner, name, owner.getClass());
    }

    /** A private field of the app's class, of the owner or static with a null owner. */
    public static Object field(Object owner, String name, Class<?> type) {
        try {
            // getDeclaredField searches only type itself, not its superclasses, so an inherited
            // field needs its declaring class passed.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** The tile pixel at (x, y) as 0xRRGGBB. */
    static int pixel(TiledTexture texture, int x, int y) {
        int bpp = BufferPool.instance.blockSize;
        // Tiles are 256 by 256 in rows of ceil(width / 256). In a texture 600 wide, pixel (300,
        // 260) is in tile 1 * 3 + 1 = 4, at byte offset (4 * 256 + 44) * bpp.
        ByteBuffer tile = texture.tiles[(y / 256) * ((texture.width + 255) / 256) + x / 256];
        int at = ((y % 256) * 256 + x % 256) * bpp;
        // The pixel's first three bytes are read as red, green and blue; any further bytes of bpp
        // are ignored.
        return (tile.get(at) & 0xFF) << 16 | (tile.get(at + 1) & 0xFF) << 8 | (tile.get(at + 2) & 0xFF);
    }
}
