/*
 * Retained fragment that drives thumbnail loading for an image grid. onCreate clears
 * ThumbnailList.current and starts a ThumbnailLoader, and resumeLoading later starts a
 * RemainingThumbnailTask for entries left without thumbnails. The int state is shared with both
 * tasks under the task's monitor: 0 runs, 1 pauses, 2 stops. Thumbnails are square crops kept in a
 * static disk cache, and one static placeholder bitmap stands in where the media store has no
 * thumbnail.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.util.concurrent.ExecutionException;

public class ThumbnailFragment extends Fragment {
    /**
     * Static and shared by all instances; initCache creates it on the first attach.
     */
    static DiskCache cache = null;
    protected static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static Bitmap placeholder = null;
    /**
     * Set lazily by ThumbnailLoader, which reuses it when it is already set.
     */
    Cursor cursor = null;
    int dataColumn;
    ImageGridActivity host;
    int idColumn;
    int orientationColumn;
    int state;
    ThumbnailTask task;

    /**
     * Matches only jpg/jpeg files directly inside dir. The "not like dir/%/%" clause drops files
     * in subfolders. Results are newest first.
     */
    static Cursor queryImages(ContentResolver contentResolver, String dir) {
        // datetaken feeds the descending sort order.
        String[] projection = new String[]{"_id", "_data", "orientation", "datetaken"};
        return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_data not like ? AND (_data like ? OR _data like ?) ", new String[]{dir + "/%/%", dir + "/%jpg", dir + "/%jpeg"}, "datetaken DESC");
    }

    /**
     * Takes the centred square, scales it down when it is wider than maxSize (a negative maxSize
     * turns scaling off) and rotates it by rotation degrees. Example: 640x480 with maxSize 240
     * gives xOffset 80, a 480 square and scale 0.5, so the result is 240x240.
     */
    static Bitmap cropAndRotate(Bitmap bitmap, int maxSize, int rotation) {
        int yOffset = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int xOffset;
        if (width >= height) {
            xOffset = (width - height) / 2;
            width = height;
        } else {
            yOffset = (height - width) / 2;
            height = width;
            xOffset = 0;
        }
        Matrix matrix = new Matrix();
        if (maxSize >= 0 && width > maxSize) {
            float scale = (float) ((double) maxSize / width);
            matrix.setScale(scale, scale);
        }
        matrix.postRotate(rotation);
        Bitmap cropped = Bitmap.createBitmap(bitmap, xOffset, yOffset, width, height, matrix, true);
        // The source is recycled unless createBitmap returned it unchanged or it is the shared
        // placeholder.
        if (!(cropped == bitmap || bitmap == placeholder)) {
            bitmap.recycle();
        }
        return cropped;
    }

    static void initCache(Context context) {
        if (cache == null) {
            cache = new DiskCache(context, "thumbnails");
        }
    }

    public static ThumbnailList loadThumbnailList(ContentResolver contentResolver, String dir) {
        Cursor imageCursor = queryImages(contentResolver, dir);
        int idIndex = imageCursor.getColumnIndexOrThrow("_id");
        int dataIndex = imageCursor.getColumnIndexOrThrow("_data");
        int orientationIndex = imageCursor.getColumnIndexOrThrow("orientation");
        // set counts only entries that have thumbnails, so this list starts with a loaded count of
        // 0.
        ThumbnailList thumbnailList = new ThumbnailList(imageCursor.getCount());
        for (int i = 0; i < thumbnailList.size(); i++) {
            imageCursor.moveToPosition(i);
            thumbnailList.set(i, new PageEntry(imageCursor.getInt(idIndex), TaskFragment.fileNameOf(imageCursor.getString(dataIndex)), null, imageCursor.getInt(orientationIndex)));
        }
        imageCursor.close();
        return thumbnailList;
    }

    int getCount() {
        // Counting only loaded entries keeps the grid to entries that already have thumbnails.
        return ThumbnailList.current == null ? 0 : ThumbnailList.current.getLoadedCount();
    }

    PageEntry getItem(int i) {
        // This locks the same monitor that publishItem holds while it writes entries.
        synchronized (this) {
            return ThumbnailList.current.get(i);
        }
    }

    void cancelTask() {
        if (this.task != null) {
            synchronized (this.task) {
                // Setting state 2 and notifying wakes a paused loop so it stops; get() then waits
                // for the background work to return before the task is dropped.
                this.state = 2;
                task.notify();
            }
            try {
                this.task.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            this.task = null;
        }
    }

    public boolean publishAll() {
        synchronized (this) {
            int i = 0;
            while (i < ThumbnailList.current.size()) {
                PageEntry pageEntry = ThumbnailList.current.get(i);
                // Entries before the first one without a thumbnail have already been refreshed
                // when this returns false.
                if (pageEntry == null || pageEntry.thumbnail == null) {
                    return false;
                }
                this.host.refresh(pageEntry);
                i++;
            }
            return true;
        }
    }

    public void pauseLoading() {
        if (this.task != null) {
            synchronized (this.task) {
                // This only sets the flag; the loop checks it before the next item, so the item in
                // progress still finishes.
                this.state = 1;
            }
        }
    }

    public void resumeLoading() {
        if (this.task != null) {
            synchronized (this.task) {
                this.state = 0;
                this.task.notify();
            }
        } else if (ThumbnailList.current.getLoadedCount() < ThumbnailList.current.size()) {
            // With no task, a new one starts only if unloaded entries remain.
            this.state = 0;
            this.task = new RemainingThumbnailTask(this);
            this.task.execute();
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.host = (ImageGridActivity) activity;
        initCache(this.host);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the fragment keeps the task and its state across a rotation; onAttach then
        // gives it the new host.
        setRetainInstance(true);
        ThumbnailList.current = null;
        this.state = 0;
        this.task = new ThumbnailLoader(this);
        this.task.execute();
        WindowManager windowManager = (WindowManager) this.host.getSystemService(Context.WINDOW_SERVICE);
        String lutPath = PreferenceManager.getDefaultSharedPreferences(this.host.getApplicationContext()).getString("LUT", null);
        JpegViewer.load(lutPath, windowManager.getDefaultDisplay(), getResources(), false);
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.task != null) {
            // Cancelling makes publishItem drop further entries, and the notify frees a paused
            // loop.
            this.task.cancel(true);
            synchronized (this.task) {
                this.state = 2;
                this.task.notify();
            }
        }
        // Loaded entries form a prefix, so the loop stops at the first entry lacking a thumbnail.
        // The shared placeholder is never recycled. Before the loader has made the list there is
        // nothing to recycle.
        synchronized (this) {
            int i = 0;
            while (ThumbnailList.current != null && i < ThumbnailList.current.size()) {
                PageEntry pageEntry = ThumbnailList.current.get(i);
                if (pageEntry != null && pageEntry.thumbnail != null) {
                    if (pageEntry.thumbnail != placeholder) {
                        pageEntry.thumbnail.recycle();
                    }
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    public void onDetach() {
        super.onDetach();
        this.host = null;
    }
}
