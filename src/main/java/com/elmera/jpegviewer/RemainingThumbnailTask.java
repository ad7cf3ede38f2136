/*
 * Loads thumbnails for list entries that were stored without one, from the loaded count to the end
 * of ThumbnailList.current, and publishes each one as it is ready. It shares the fragment's state
 * field and task monitor with pauseLoading, resumeLoading and cancelTask: state 1 parks the loop
 * and state 2 ends it. Each thumbnail comes from the disk cache when it is there, otherwise from
 * the media store's mini thumbnail, with the shared placeholder used when the media store has
 * none.
 */
package com.elmera.jpegviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

class RemainingThumbnailTask extends ThumbnailTask {
    final ThumbnailFragment owner;

    RemainingThumbnailTask(ThumbnailFragment thumbnailFragment) {
        super(thumbnailFragment);
        this.owner = thumbnailFragment;
    }

    protected Object doInBackground(Object... params) {
        // The start index is read only once, while size() is checked on every pass.
        for (int i = ThumbnailList.current.getLoadedCount(); i < ThumbnailList.current.size(); i++) {
            synchronized (this.owner.task) {
                // Looping on wait means a wakeup that arrives while the state is still 1 parks the
                // thread again.
                while (this.owner.state == 1) {
                    try {
                        this.owner.task.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.owner.state == 2) {
                break;
            }
            PageEntry pageEntry = ThumbnailList.current.get(i);
            // The media id as a string is the cache key, the same key ThumbnailLoader uses.
            String key = "" + pageEntry.id;
            Bitmap bitmap = ThumbnailFragment.cache.get(key);
            if (bitmap == null) {
                Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.host.getContentResolver(), pageEntry.id, MediaStore.Images.Thumbnails.MINI_KIND, ThumbnailFragment.decodeOptions);
                if (thumbnail == null) {
                    if (ThumbnailFragment.placeholder == null) {
                        // The placeholder is decoded once and shared, and cropAndRotate never
                        // recycles it.
                        ThumbnailFragment.placeholder = BitmapFactory.decodeResource(this.host.getResources(), ResourceIds.no_thumbnail);
                    }
                    bitmap = ThumbnailFragment.cropAndRotate(ThumbnailFragment.placeholder, SquareImageView.getContainedSize(), 0);
                } else {
                    bitmap = ThumbnailFragment.cropAndRotate(thumbnail, SquareImageView.getContainedSize(), pageEntry.orientation);
                }
                ThumbnailFragment.cache.put(key, bitmap);
            }
            pageEntry.thumbnail = bitmap;
            publishItem(i, pageEntry);
        }
        return null;
    }
}
