/*
 * Keeps bitmaps in a size-bounded DiskLruCache directory, compressing them on put and decoding
 * them on get. Each key maps to a single stream at index 0, since the cache is opened with one
 * value per entry. If opening fails, the error is printed, every later get returns null and put
 * does nothing.
 */
package com.elmera.jpegviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskCache {
    private DiskLruCache lruCache;
    
    private CompressFormat format;
    
    private int quality;

    static final CompressFormat DEFAULT_FORMAT = CompressFormat.JPEG;

    /**
     * Defaults: a 32 MiB limit (33,554,432 bytes) and JPEG at quality 90.
     */
    public DiskCache(Context context, String uniqueName) {
        this(context, uniqueName, 32 * 1024 * 1024, DEFAULT_FORMAT, 90);
    }

    public DiskCache(Context context, String uniqueName, int maxSize, CompressFormat format, int quality) {
        try {
            // The two 1s are the cache's app version and its values per entry; an IOException here
            // leaves lruCache null.
            lruCache = DiskLruCache.open(getDiskCacheFile(context, uniqueName), 1, 1, maxSize);
            this.format = format;
            this.quality = quality;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app's internal cache directory only when external storage is not mounted and is
     * removable; in every other case, including unmounted non-removable storage, the root from
     * resolveCacheRoot is used, with the name appended as a subdirectory.
     */
    public static File getDiskCacheFile(Context context, String uniqueName) {
        // internal cache only when external storage is missing and removable
        String cachePath = (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && isStorageRemovable()
                ? context.getCacheDir() : resolveCacheRoot(context)).getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Before Gingerbread the removability query is not available, so storage is assumed removable.
     */
    private static boolean isStorageRemovable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Environment.isExternalStorageRemovable() : true;
    }

    private static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * From Froyo on, the platform's external cache directory is used; earlier, the same location
     * is built by hand under Android/data/<package>/cache.
     */
    private static File resolveCacheRoot(Context context) {
        File f;
        if (hasExternalCacheDir()) {
            f = context.getExternalCacheDir();
        } else {
            f = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache/");
        }
        return f;
    }

    /**
     * Returns null on a miss, on a read failure or when the stream cannot be decoded; the snapshot
     * is closed in every case so the entry is not held open.
     */
    public Bitmap get(String key) {
        Bitmap result = null;
        if (lruCache != null) {
            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = lruCache.get(key);
                if (snapshot == null) {
                    return null;
                }
                final InputStream in = snapshot.getInputStream(0);
                if (in != null) {
                    final BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
                    result = BitmapFactory.decodeStream(buffIn);
                    buffIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
            
            // Logs the key only on a decoded hit; a failed decode logs an empty message.
            Log.d("cache_test_" + "DISK_", result != null ? "image read from disk " + key: "");
        }
        
        return result;
    }

    /**
     * Returns quietly when no editor is handed out or the cache never opened. A failed compress or
     * an IOException goes to edit.abort() and is logged, not thrown.
     */
    public void put(String key, Bitmap data) {
        DiskLruCache.Editor edit = null;
        if (lruCache != null) {
            try {
                // DiskLruCache hands out no editor while another edit on the same key is open, so
                // an overlapping put is skipped.
                edit = lruCache.edit(key);
                if (edit == null) {
                    return;
                }
                // Only a fully compressed bitmap is committed; otherwise the partly written entry
                // is aborted so readers never see it.
                if (writeBitmap(data, edit)) {
                    lruCache.flush();
                    edit.commit();
                    Log.d("cache_test_" + "DISK_", "image put on disk cache " + key);
                } else {
                    edit.abort();
                    Log.d("cache_test_" + "DISK_", "ERROR on: image put on disk cache " + key);
                }
            } catch (IOException e) {
                Log.d("cache_test_" + "DISK_", "ERROR on: image put on disk cache " + key);
                try {
                    if (edit != null) {
                        edit.abort();
                    }
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Writes value 0 through an 8 KiB buffer; the stream is closed in finally even if compress
     * throws, and the result is compress's own success flag.
     */
    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        boolean success = false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            success = bitmap.compress(format, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return success;
    }
}
