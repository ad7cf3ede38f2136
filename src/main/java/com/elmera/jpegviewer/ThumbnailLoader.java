/*
 * First-pass loader: queries the media store for the host's image folder, makes
 * ThumbnailList.current sized to the result, and walks the cursor in order. While the fragment's
 * state is 0, each row gets a thumbnail from the disk cache or the media store and is published to
 * the grid. After a stop, the rows that remain are stored without thumbnails for
 * RemainingThumbnailTask to fill. State 1 parks the loop on the task's monitor until resumeLoading
 * or cancelTask notifies it.
 */
package com.elmera.jpegviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

class ThumbnailLoader extends ThumbnailTask {
    final ThumbnailFragment owner;

    ThumbnailLoader(ThumbnailFragment thumbnailFragment) {
        super(thumbnailFragment);
        this.owner = thumbnailFragment;
    }

    protected Object doInBackground(Object... params) {
        if (this.owner.cursor == null) {
            // A cursor already on the fragment is reused rather than queried again.
            this.owner.cursor = ThumbnailFragment.queryImages(this.host.getContentResolver(), this.host.getImageDir());
        }
        this.owner.dataColumn = this.owner.cursor.getColumnIndexOrThrow("_data");
        this.owner.orientationColumn = this.owner.cursor.getColumnIndexOrThrow("orientation");
        this.owner.idColumn = this.owner.cursor.getColumnIndexOrThrow("_id");
        int count = this.owner.cursor.getCount();
        // Replacing current at once lets getCount and getItem see the new list; its entries stay
        // null until they are set.
        ThumbnailList.current = new ThumbnailList(count);
        int i = 0;
        while (i < count) {
            synchronized (this.owner.task) {
                // InterruptedException is ignored, so an interrupt just re-checks the state and
                // waits again.
                while (this.owner.state == 1) {
                    try {
                        this.owner.task.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The row is read even after a stop, so the stored entry keeps its id, name and
            // orientation.
            this.owner.cursor.moveToPosition(i);
            int id = this.owner.cursor.getInt(this.owner.idColumn);
            int orientation = this.owner.cursor.getInt(this.owner.orientationColumn);
            String path = this.owner.cursor.getString(this.owner.dataColumn);
            if (this.owner.state == 0) {
                String key = "" + id;
                Bitmap bitmap = ThumbnailFragment.cache.get(key);
                if (bitmap == null) {
                    Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.host.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, ThumbnailFragment.decodeOptions);
                    if (thumbnail == null) {
                        if (ThumbnailFragment.placeholder == null) {
                            ThumbnailFragment.placeholder = BitmapFactory.decodeResource(this.host.getResources(), ResourceIds.no_thumbnail);
                        }
                        // The placeholder is cropped with rotation 0, since the row's orientation
                        // does not apply to it.
                        bitmap = ThumbnailFragment.cropAndRotate(ThumbnailFragment.placeholder, SquareImageView.getContainedSize(), 0);
                    } else {
                        bitmap = ThumbnailFragment.cropAndRotate(thumbnail, SquareImageView.getContainedSize(), orientation);
                    }
                    ThumbnailFragment.cache.put(key, bitmap);
                }
                publishItem(i, new PageEntry(id, TaskFragment.fileNameOf(path), bitmap, orientation));
            } else {
                // Not running: record the entry without a thumbnail so it can be loaded later.
                ThumbnailList.current.set(i, new PageEntry(id, TaskFragment.fileNameOf(path), null, orientation));
            }
            i++;
        }
        return null;
    }
}
