/*
 * Base screen that shows one thumbnail tile per image folder in a grid and opens a
 * subclass-supplied viewer when a tile is tapped. Loading runs in a retained TaskFragment whose
 * LoadImagesTask calls back into onLoadStarted, onImagesAdded, onLoadFinished and onLoadCancelled,
 * so the list survives activity re-creation and is replayed through dispatchImages. Opening a
 * folder pauses the loader and records the tapped tile; onResume resumes loading and syncs that
 * folder's count with ThumbnailList.current. On certain displays a one-time hint dialog is shown
 * on first start, remembered in private preferences.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DirectoryActivity extends Activity implements AdapterView.OnItemClickListener {
    private FolderAdapter adapter;
    private GridView gridView;
    private Handler handler;
    TaskFragment taskFragment;
    
    protected abstract Intent createViewerIntent();

    /**
     * Only asks the adapter to redraw; it runs on the UI thread, called from
     * LoadImagesTask.onProgressUpdate and from TaskFragment.dispatchImages.
     */
    public void onImagesAdded(CachedImage ... images) {
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Must run after setContentView, since it looks up the grid view by id.
     */
    protected void setupGrid() {
        gridView = (GridView) findViewById(ViewIds.sdcard);
        gridView.setOnItemClickListener(this);
        adapter = new FolderAdapter(this, this, getApplicationContext());
        gridView.setAdapter(adapter);
    }
    
    public void showNoImages() {
        // Posted through the handler, so the notice is shown after the current callback returns.
        handler.post(new NoImagesRunnable(this));
    }
    
    public void onLoadStarted() {}
    public void onLoadCancelled() {}
    /**
     * Hides the title-bar spinner and shows the empty notice when the load produced no folders.
     */
    public void onLoadFinished() {
        setProgressBarIndeterminateVisibility(false);
        if (adapter.getCount() == 0) {
            showNoImages();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance started on top of an existing task closes at once, so only the root instance
        // builds the grid and attaches the fragment.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setTitle(StringIds.directory_view_activity_name);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(LayoutIds.directory_grid);
        
        FragmentManager fm = getFragmentManager();
        // The fragment is retained, so after a configuration change it is found by tag with its
        // images and running task intact; only a first create adds a new one.
        taskFragment = (TaskFragment) fm.findFragmentByTag("task_fragment");
        boolean firstCreate = taskFragment == null;
        if (firstCreate) {
            // add the fragment
            taskFragment = new TaskFragment();
            fm.beginTransaction().add(taskFragment, "task_fragment").commit();
        }
        handler = new Handler();
        // Clears the shared tile size back to -1 before this layout's grid items are created.
        SquareImageView.resetContainedSize();
        setupGrid();
        // The spinner stays on for a fresh load, or after re-creation when dispatchImages, which
        // first replays every tile found so far, reports the scan as unfinished.
        setProgressBarIndeterminateVisibility(firstCreate || !taskFragment.dispatchImages());
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int resource = JpegViewer.detectLut(display);
        // Each hint shows once per device: the preference flag is written before the dialog is
        // posted, so later starts skip it.
        if (resource == LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_S4)) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (!prefs.getBoolean("S4ScreenMode", false)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("S4ScreenMode", true);
                edit.commit();
                showS4Hint();
            }
        }
        else if (resource == LutDrawableMap.getLutResource(LutProfile.LUT_GALAXY_TAB_S10)) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (!prefs.getBoolean("TabSScreenMode", false)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("TabSScreenMode", true);
                edit.commit();
                showTabSHint();
            }
        }
        Global.useGrid = resource != Integer.MAX_VALUE;
    }
    
    private void showS4Hint() {
        handler.post(new GalaxyS4DialogRunnable(this));
    }

    private void showTabSHint() {
        handler.post(new AmoledHintRunnable(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Only a root instance built the grid; each child is expected to be a LinearLayout holding
        // an item_image ImageView, whose drawable is detached so it keeps no callback into this
        // activity's views.
        if (this.isTaskRoot()) {
            GridView grid = gridView;
            int childCount = grid.getChildCount();
            for (int i = 0; i < childCount; i++) {
                LinearLayout item = (LinearLayout) grid.getChildAt(i);
                ImageView img = (ImageView) item.findViewById(ViewIds.item_image);
                Drawable drawable = img.getDrawable();
                drawable.setCallback(null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Paused before the viewer starts so the background scan waits while the viewer is in
        // front; onResume resumes it.
        taskFragment.pauseLoading();
        Intent intent = createViewerIntent();
        // Remembered so onResume can update this folder's image count when the viewer returns; the
        // extra carries the tile's folder path.
        taskFragment.currentImage = (CachedImage) adapter.getItem(position);
        intent.putExtra("imageDir", taskFragment.currentImage.path);
        startActivity(intent);
        
        gridView.clearChoices();
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // taskFragment is null when onCreate returned early for a non-root instance.
        if (taskFragment != null) {
            taskFragment.pauseLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (taskFragment != null) {
            taskFragment.resumeLoading();
        }
        // Syncs the tapped folder's count with the size of ThumbnailList.current, e.g. 5 stored
        // and 7 listed sets it to 7 and redraws; currentImage is then cleared so this runs once
        // per viewer visit.
        if (taskFragment.currentImage != null) {
            ThumbnailList list = ThumbnailList.current;
            if (list != null) {
                if (list.size() != taskFragment.currentImage.imageCount) {
                    taskFragment.currentImage.imageCount = list.size();
                    adapter.notifyDataSetChanged();
                }
            }
            taskFragment.currentImage = null;
        }
    }
}
