/*
 * Retained, headless fragment that owns the folder scan and its results so they outlive activity
 * re-creation. Its onCreate, which a retained fragment runs once, creates and starts a
 * LoadImagesTask, and the fragment holds the tile list, the pause flag and the finished flag that
 * the task and DirectoryActivity share. The tile list is guarded by the fragment's monitor and the
 * pause flag by the task's monitor. On destroy it cancels the task, wakes it and recycles every
 * tile bitmap.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends Fragment {

    /**
     * Shared by every thumbnail request and left at default decode settings.
     */
    protected static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
    DirectoryActivity activity;
    LoadImagesTask loadTask;
    List images;
    boolean loadFinished;
    boolean paused;
    CachedImage currentImage;
    
    public TaskFragment() {
        super();
        images = new ArrayList();
        paused = loadFinished = false;
    }
    
    /**
     * Looks up the in-memory cache by the MediaStore id as text; on a miss it fetches a MINI_KIND
     * thumbnail, crops it to the current tile size, rotates it by the row's orientation and caches
     * the result. Returns null when no thumbnail exists; the cursor must already be on the image's
     * row.
     */
    static Bitmap loadThumbnail(ContentResolver cr, Cursor c, int idIndex, int rotIndex) {
        int id = c.getInt(idIndex);
        String key = id + "";
        Bitmap bitmap = ThumbnailFragment.cache.get(key);
        if (bitmap == null) {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);
            if (bitmap != null) {
                bitmap = ThumbnailFragment.cropAndRotate(bitmap, SquareImageView.getContainedSize(), c.getInt(rotIndex));
                ThumbnailFragment.cache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Text after the last separator, e.g. "/sdcard/DCIM" gives "DCIM"; a string with no separator
     * is returned whole.
     */
    static String fileNameOf(String imagePath) {
        return imagePath.substring(imagePath.lastIndexOf(File.separatorChar, imagePath.length() - 1) + 1);
    }

    /**
     * Text before the last separator, e.g. "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"; the path
     * must contain a separator, since substring throws otherwise.
     */
    static String parentPath(String imagePath) {
        return imagePath.substring(0, imagePath.lastIndexOf(File.separatorChar, imagePath.length() - 1));
    }

    int getImageCount() {
        synchronized(this) {
            return images.size();
        }
    }

    CachedImage getImage(int position) {
        synchronized(this) {
            return (CachedImage) images.get(position);
        }
    }
    
    /**
     * Replays every loaded tile to the attached activity and reports whether the scan has
     * finished; DirectoryActivity.onCreate calls it after re-creation, so activity must be set.
     */
    public boolean dispatchImages() {
        synchronized (this) {
            for (int i=0;i<images.size();i++) {
                activity.onImagesAdded((CachedImage)this.images.get(i));
            }
            return loadFinished;
        }
    }
    
    /**
     * Needs loadTask to exist, which onCreate ensures; the task reads the flag under the same
     * monitor.
     */
    public void pauseLoading() {
        synchronized (loadTask) {
            paused = true;
        }
    }
    
    public void resumeLoading() {
        synchronized (loadTask) {
            paused = false;
            // notify wakes the task's single waiting thread.
            loadTask.notify();
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (DirectoryActivity) activity;
        // A re-attached fragment resumes its running task here, undoing the pause from the
        // previous activity's onPause.
        ThumbnailFragment.initCache(this.activity);
        if (loadTask != null) {
            resumeLoading();
        }
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // retain this fragment
    setRetainInstance(true);
    if (images == null) {
        images = new ArrayList();
    } else {
        images.clear();
    }
    paused = loadFinished = false;
    currentImage = null;
    loadTask = new LoadImagesTask(this);
    loadTask.execute();
    
    // Uses the activity set in onAttach, which runs before onCreate; the stored LUT preference, or
    // null, is passed to JpegViewer.load.
    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    JpegViewer.load(preferences.getString("LUT", null), display, getResources(), false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancel first, then resume: a task waiting in its pause loop wakes, sees isCancelled and
    // stops, after which the tile bitmaps are recycled and can no longer be drawn.
    loadTask.cancel(true);
    resumeLoading();
    synchronized (this) {
        for (int i=0;i<images.size();i++){
            ((CachedImage) images.get(i)).bitmap.recycle();
        }
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Task callbacks check for null, so results arriving while detached are kept only in images.
    this.activity = null;
  }
}
