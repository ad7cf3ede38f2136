package com.elmera.jpegviewer;

import android.os.AsyncTask;

/**
 * Shares publishing and UI callbacks for both loaders. The fragment's host is null while the
 * fragment is detached, so every UI call checks it first.
 */
abstract class ThumbnailTask extends AsyncTask {
    final ThumbnailFragment fragment;
    // The activity at the start, for the background work: a rotation detaches the fragment, and
    // clears its host, while this runs.
    final ImageGridActivity host;

    ThumbnailTask(ThumbnailFragment thumbnailFragment) {
        this.fragment = thumbnailFragment;
        this.host = thumbnailFragment.host;
    }

    /**
     * Holds the fragment's lock, the same one used by getItem and onDestroy. A cancelled task
     * stores nothing, so onDestroy cannot miss an entry and leave its bitmap unrecycled.
     */
    protected void publishItem(int i, PageEntry pageEntry) {
        synchronized (this.fragment) {
            if (!isCancelled()) {
                ThumbnailList.current.set(i, pageEntry);
                publishProgress(new PageEntry[]{pageEntry});
            }
        }
    }

    protected void onPublish(PageEntry... pageEntries) {
        if (this.fragment.host != null) {
            this.fragment.host.refresh(pageEntries);
        }
    }

    protected void onCancelled() {
        if (this.fragment.host != null) {
            this.fragment.host.onLoadCancelled();
        }
    }

    protected void onPostExecute(Object result) {
        if (this.fragment.host != null) {
            this.fragment.host.hideProgress();
        }
    }

    protected void onPreExecute() {
        if (this.fragment.host != null) {
            this.fragment.host.onLoadStarted();
        }
    }

    protected void onProgressUpdate(Object... values) {
        onPublish((PageEntry[]) values);
    }
}
