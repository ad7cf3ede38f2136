/*
 * Background scan that groups the device's JPEG images into folders and reports one thumbnail tile
 * per folder. It queries MediaStore for paths ending in jpg or jpeg, sorted by path so each
 * folder's images arrive together, and keeps a stack of DirectoryNode entries for the components
 * of the current folder path. A folder's tile is published once the scan moves outside it, or at
 * the end, through addImage, which appends it to the fragment's list and hands it to the activity
 * on the UI thread. The scan blocks while the fragment is paused and stops when cancelled.
 */
package com.elmera.jpegviewer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore.Images;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LoadImagesTask extends AsyncTask {
    final TaskFragment fragment;

    LoadImagesTask(TaskFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Set on the worker thread before onPostExecute; dispatchImages returns it so a re-created
     * activity knows whether to keep its spinner on.
     */
    protected void markLoadFinished() {
        fragment.loadFinished = true;
    }
    
    /**
     * Holding the fragment lock keeps the list change atomic against getImageCount, getImage and
     * dispatchImages on the UI thread.
     */
    protected void addImage(CachedImage image) {
        synchronized (fragment) {
            publishProgress(image);
            fragment.images.add(image);
        }
    }
    
    /**
     * Skipped while no activity is attached; the tiles remain in the fragment's list for
     * dispatchImages to replay.
     */
    protected void showImages(CachedImage ... images) {
        if (fragment.activity != null) {
            fragment.activity.onImagesAdded(images);
        }
    }
    
    @Override
    protected Object doInBackground(Object ... params) {
        ContentResolver cr = fragment.activity.getContentResolver();
        String [] projection = {Images.Media._ID, Images.Media.DATA, Images.Media.ORIENTATION};
        // Ordering by DATA keeps each folder's images contiguous, which the stack logic below
        // relies on.
        Cursor c = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection, Images.Media.DATA + " like ? OR " + Images.Media.DATA + " like ? ", new String[]{"%jpg","%jpeg"}, Images.Media.DATA);
        int idIndex = c.getColumnIndexOrThrow(Images.Media._ID);
        int rotIndex = c.getColumnIndexOrThrow(Images.Media.ORIENTATION);
        int dataIndex = c.getColumnIndexOrThrow(Images.Media.DATA);
        int totalCount = c.getCount();
        Bitmap bitmap;
        List previous = new ArrayList();
        for (int i=0;i<totalCount;i++) {
            // Waits on the loadTask monitor while paused; resumeLoading clears the flag and
            // notifies under the same lock, and the flag is checked again after each wake.
            synchronized (fragment.loadTask) {
                while (fragment.paused) {
                    try {
                        fragment.loadTask.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked after any wait, so a cancel made during a pause, which onDestroy follows
            // with resumeLoading, ends the scan.
            if (this.isCancelled()) {
                break;
            }
            c.moveToPosition(i);
            // The image's folder, e.g. "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera",
            // then "sdcard/DCIM/Camera" once the leading separator is removed.
            String path = TaskFragment.parentPath(c.getString(dataIndex));
            String parent = path;
            if (parent.charAt(0) == File.separatorChar) {
                parent = parent.substring(1);
            }
            // An empty folder name left after that strip is skipped.
            if (parent.length() == 0) {
                continue;
            }

            // previous holds the last folder's path components. match counts the leading
            // components shared with this image's folder. With [sdcard, DCIM] and
            // "sdcard/Pictures", match ends at 1 and parent becomes "Pictures". A component
            // matches whole, so "DCIM2" does not start with "DCIM".
            int match = 0;
            for (;match<previous.size();match++) {
                DirectoryNode node = (DirectoryNode) previous.get(match);
                if (!(parent + File.separatorChar).startsWith(node.path + File.separatorChar)) {
                    break;
                }
                // Same folder as this node: with stack [sdcard, DCIM, Camera],
                // "sdcard/DCIM/Camera" strips to "Camera" at index 2 with equal lengths, so
                // Camera's count rises by one; a node with no thumbnail yet takes this image's
                // instead.
                if (parent.length() == node.path.length()) {
                    if (node.image == null) {
                        bitmap = TaskFragment.loadThumbnail(cr, c, idIndex, rotIndex);
                        if (bitmap != null) {
                            node.image = new CachedImage(path, bitmap);
                        }
                    } else {
                        node.image.imageCount++;
                    }
                    // null marks the image as handled so no new folder is pushed.
                    parent = null;
                    break;
                }
                parent = parent.substring(node.path.length() + 1);
            }
            if (parent != null) {
                // first image in new folder
                bitmap = TaskFragment.loadThumbnail(cr, c, idIndex, rotIndex);
                // When the first thumbnail of a new folder cannot be loaded, the stack and its
                // pending tiles stay as they were, and the next image of that folder is treated as
                // new again.
                if (bitmap != null) {
                    // Nodes from match upward belong to folders the sorted scan has left, so their
                    // tiles are published, shallowest first, before the nodes are dropped.
                    for (int j=match;j<previous.size();j++) {
                        DirectoryNode node = (DirectoryNode) previous.get(j);
                        if (node.image != null) {
                            addImage(node.image);
                        }
                    }
                    for (int j=previous.size()-1;j>=match;j--) {
                        previous.remove(j);
                    }
                    int sep;
                    // Pushes each intermediate component with no thumbnail, then the last one with
                    // this image's, e.g. "Pictures/Trips" pushes Pictures then Trips.
                    while ((sep = parent.indexOf(File.separatorChar)) >= 0) {
                        previous.add(new DirectoryNode(parent.substring(0, sep), null));
                        parent = parent.substring(sep + 1);
                    }
                    // The tile keeps the full folder path, not just the last component.
                    previous.add(new DirectoryNode(parent, new CachedImage(path, bitmap)));
                }
            }
        }
        // Publishes every tile still on the stack, shallowest first, before the load is marked
        // finished.
        for (int j=0;j<previous.size();j++) {
            DirectoryNode node = (DirectoryNode)previous.get(j);
            if (node.image != null) {
                addImage(node.image);
            }
        }
        markLoadFinished();
        c.close();
        return null;
    }

    @Override
    protected void onCancelled() {
        if (fragment.activity != null) {
            fragment.activity.onLoadCancelled();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (fragment.activity != null) {
            fragment.activity.onLoadFinished();
        }
    }

    @Override
    protected void onPreExecute() {
        if (fragment.activity != null) {
            fragment.activity.onLoadStarted();
        }
    }

    @Override
    protected void onProgressUpdate(Object ... images) {
        // The raw AsyncTask passes Objects, so each is cast back; every value published here comes
        // from addImage and is a CachedImage.
        CachedImage [] cachedImages = new CachedImage[images.length];
        for (int i=0;i<cachedImages.length;i++) {
            cachedImages[i] = (CachedImage) images[i];
        }
        showImages(cachedImages);
    }
}
