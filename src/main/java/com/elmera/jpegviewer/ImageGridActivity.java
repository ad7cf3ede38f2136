/*
 * Base activity for a grid of thumbnails from one directory, where subclasses supply the viewer
 * intent. onCreate reads the directory path, reuses or adds a fragment tagged task_fragment that
 * loads thumbnails, and builds the grid. setupGrid must run before refresh or onItemClick, since
 * they use the grid and adapter it creates. A tapped cell opens the viewer with request code 5,
 * and loading pauses and resumes with the activity.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

public abstract class ImageGridActivity extends Activity implements AdapterView.OnItemClickListener
{
	protected abstract Intent createViewerIntent();

	ThumbnailFragment thumbnailFragment;
	private GridView gridView;
	private ImageAdapter adapter;
	protected String imageDir;
	protected Display display;
	/**
	 * Static, so one options object is shared by every instance and subclass.
	 */
	protected static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	protected void setupGrid()
	{
		// Must run after setContentView, or findViewById returns null and the next call throws.
		gridView = (GridView) findViewById(ViewIds.sdcard);
				
		gridView.setOnItemClickListener(this);
		adapter = new ImageAdapter(this, this, this.getApplicationContext());

		gridView.setAdapter(adapter);
	}

	public void onLoadCancelled()
	{

	}

	public void onLoadStarted()
	{

	}

	public void hideProgress()
	{
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * All cells are redrawn from the fragment's current data, whatever pages are passed.
	 */
	public void refresh(PageEntry... pages)
	{
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)	{
		// RESULT_OK ends the round trip, while any other result code is taken as an image index
		// and the viewer reopens there. For example, a result of 3 reopens it with selectedIndex
		// 3.
		case 5: // image viewer request
			switch(resultCode)
			{
			case Activity.RESULT_OK:
				break;
				
			default:
				Intent intent = createViewerIntent();
				intent.putExtra("imageDir", imageDir);
				intent.putExtra("selectedIndex", resultCode);
				startActivityForResult(intent, 5);
				break;
			}
			break;
			
		default:
			break; // we don't intercept all request codes
		}
	}
	
	String getImageDir()
	{
		return imageDir;
	}
		
	@Override
	public void onCreate(Bundle bundle)
	{
		// Read from the saved bundle when the activity is recreated, and from the launching intent
		// otherwise.
		imageDir = (null == bundle)
		    ? getIntent().getStringExtra("imageDir")
		    : bundle.getString("imageDir");
		super.onCreate(bundle);

		setTitle(TaskFragment.fileNameOf(imageDir));
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(LayoutIds.image_grid);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getFragmentManager();
		// Looked up by tag, so a fragment the FragmentManager restored is reused instead of a
		// second one being added.
		thumbnailFragment = (ThumbnailFragment) fm.findFragmentByTag("task_fragment");

		boolean firstRun = (thumbnailFragment == null);
		if (firstRun)
		{
			thumbnailFragment = new ThumbnailFragment();
			fm.beginTransaction().add(thumbnailFragment, "task_fragment").commit();
		}

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		SquareImageView.resetContainedSize();
		setupGrid();

		// The spinner shows on a first run, or when publishAll returns false on a reused fragment.
		setProgressBarIndeterminateVisibility(firstRun || !thumbnailFragment.publishAll());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		GridView gv = this.gridView;

		// Clears the drawable callbacks of the visible cells, so each child must be an ImageView
		// with a drawable or this throws.
		final int count = gv.getChildCount();
		for (int i = 0; i < count; i++)
		{
			ImageView iv = (ImageView) gv.getChildAt(i);
			iv.getDrawable().setCallback(null);
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		thumbnailFragment.cancelTask();
		
		Intent intent = createViewerIntent();
		intent.putExtra("imageDir", imageDir);
		intent.putExtra("selectedIndex", position);
		// Request code 5 routes the result to the matching case in onActivityResult.
		startActivityForResult(intent, 5);
		
		// Clears the grid's selection and redraws it.
		gridView.clearChoices();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Guarded because the field is set only in onCreate.
		if (null != thumbnailFragment)
			thumbnailFragment.pauseLoading();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (null != thumbnailFragment)
			thumbnailFragment.resumeLoading();
		// A positive version on the shared current list triggers one redraw, and resetting it to 0
		// stops later resumes from redrawing until it rises again.
		if (null != ThumbnailList.current && ThumbnailList.current.version > 0)
		{
		    ThumbnailList.current.version = 0;
		    adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Stored under the key onCreate reads back when the bundle is not null.
		bundle.putString("imageDir", imageDir);
	}
}
