/*
 * Backs the thumbnail grid with items held by the owner activity's thumbnail fragment, and each
 * cell is one ImageView showing one thumbnail bitmap.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

class ImageAdapter extends BaseAdapter
{
	final ImageGridActivity owner;
	private LayoutInflater inflater;
	
	public ImageAdapter(ImageGridActivity owner, Activity activity, Context appContext)
	{
		super();
		
		this.owner = owner;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return owner.thumbnailFragment.getCount();
	}

	@Override
	public Object getItem(int index)
	{
		return owner.thumbnailFragment.getItem(index);
	}

	@Override
	public long getItemId(int index)
	{
		// The position is used as the id, so ids change if the fragment reorders its items.
		return index;
	}

	@Override
	public View getView(int index, View oldView, ViewGroup container)
	{
		// The each_image layout root is cast straight to ImageView, so that root must be an
		// ImageView or the cast throws ClassCastException.
		if(oldView == null )
			oldView = inflater.inflate(LayoutIds.each_image, null);
		((ImageView) oldView).setImageBitmap(owner.thumbnailFragment.getItem(index).thumbnail);

		return oldView;
	}
}
