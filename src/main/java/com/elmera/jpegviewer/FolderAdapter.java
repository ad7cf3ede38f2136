/*
 * Feeds an AdapterView with entries read live from the owner activity's task fragment, so the
 * count and items change whenever that fragment's data changes and need a notifyDataSetChanged to
 * show. Each row shows an entry's cached bitmap with its file name and imageCount.
 */
package com.elmera.jpegviewer;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class FolderAdapter extends BaseAdapter
{
	final DirectoryActivity owner;
	
	public FolderAdapter(DirectoryActivity owner, Activity activity, Context appContext)
	{
		super();
		
		this.owner = owner;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return owner.taskFragment.getImageCount();
	}

	@Override
	public Object getItem(int index)
	{
		return owner.taskFragment.getImage(index);
	}

	@Override
	public long getItemId(int index)
	{
		// The position doubles as the id, so ids stay stable only while the fragment keeps its
		// entries in the same order.
		return index;
	}

	@Override
	public View getView(int index, View oldView, ViewGroup container)
	{
		// A recycled row is reused as it is, and each_folder is inflated only when the view has
		// none to give.
		if(oldView == null )
			oldView = inflater.inflate(LayoutIds.each_folder, null);
		
		ImageView img = (ImageView) oldView.findViewById(ViewIds.item_image);
		// The entry is fetched again by index rather than through getItem, and both read the same
		// fragment data.
		CachedImage cachedImage = owner.taskFragment.getImage(index);
		img.setImageBitmap(cachedImage.bitmap);
		
		TextView textView = (TextView) oldView.findViewById(ViewIds.item_text);
		// Shows the file name in white, then a tab, then imageCount in small text.
		textView.setText(Html.fromHtml("<font color=#ffffff>" + cachedImage.getFileName() + "</font>\t<small>" + cachedImage.imageCount + "</small>"));
		
		return oldView;
	}
	
	private LayoutInflater inflater;

}
