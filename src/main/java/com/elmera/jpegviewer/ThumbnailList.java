/*
 * Fixed-size array of page entries, reached through the static current field, with a count of
 * entries set with a thumbnail. removeAt shifts later entries down, shrinks the count and bumps
 * version.
 */
package com.elmera.jpegviewer;

public class ThumbnailList {
    public static ThumbnailList current = null;
    int count;
    PageEntry[] items;
    int loadedCount;
    int version;

    ThumbnailList(int count) {
        this.count = count;
        this.items = new PageEntry[count];
        this.version = 0;
        this.loadedCount = 0;
    }

    int size() {
        return this.count;
    }

    public PageEntry get(int i) {
        return this.items[i];
    }

    void set(int i, PageEntry pageEntry) {
        this.items[i] = pageEntry;
        if (pageEntry.thumbnail != null) {
            this.loadedCount++;
        }
    }

    int getLoadedCount() {
        return this.loadedCount;
    }

    void removeAt(int i) {
        int removed = i;
        this.count--;
        while (i < this.count) {
            this.items[i] = this.items[i + 1];
            i++;
        }
        // Example: with loadedCount 5, removing index 3 leaves 4, while removing index 7 leaves 5.
        if (removed < this.loadedCount) {
            this.loadedCount--;
        }
        this.version++;
    }
}
