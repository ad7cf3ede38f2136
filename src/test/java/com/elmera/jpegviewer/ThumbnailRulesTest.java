/*
 * Checks the helpers that the folder browser and image grid rely on. These are TaskFragment's path
 * splitting, ThumbnailList removal with its loaded count and version,
 * ThumbnailFragment.cropAndRotate's square crop, scaling, turn and recycling, and DiskCache
 * keeping a bitmap across instances. The tests share no state apart from
 * ThumbnailFragment.placeholder, which the crop test sets and then clears.
 */
package com.elmera.jpegviewer;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the folder browser and the image grid rest on. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailRulesTest {
    @Test
    public void pathsSplitAtTheLastSeparator() {
        assertEquals("c.jpg", TaskFragment.fileNameOf("/a/b/c.jpg"));
        // A path with no separator is returned whole as the name.
        assertEquals("c.jpg", TaskFragment.fileNameOf("c.jpg"));
        assertEquals("/a/b", TaskFragment.parentPath("/a/b/c.jpg"));
    }

    @Test
    public void removeAtShiftsLaterPagesAndCountsLoadedOnes() {
        Bitmap thumb = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ThumbnailList list = new ThumbnailList(4);
        for (int i = 0; i < 4; i++) {
            list.set(i, new PageEntry(i, "p" + i, i < 2 ? thumb : null, 0));
        }
        // Removing p1, a loaded entry, drops the loaded count from 2 to 1. Removing p3, which is
        // not loaded, keeps it at 1. version reads 2 after the four sets and two removals.
        list.removeAt(1);
        assertEquals(3, list.size());
        assertEquals("p2", list.get(1).name);
        assertEquals("p3", list.get(2).name);
        assertEquals(1, list.getLoadedCount());
        list.removeAt(2);
        assertEquals(1, list.getLoadedCount());
        assertEquals(2, list.version);
    }

    @Test
    public void cropAndRotateTakesTheCentreSquareScalesAndTurns() {
        // 400x300: the square is x 50..350; its top-left corner is marked red.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        for (int x = 50; x < 80; x++) {
            for (int y = 0; y < 30; y++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        // cropAndRotate recycles its source, as the second call proves, so this first call gets a
        // copy and the source stays usable. Size -1 keeps the 300-pixel square.
        Bitmap plain = ThumbnailFragment.cropAndRotate(source.copy(Bitmap.Config.ARGB_8888, false), -1, 0);
        assertEquals(300, plain.getWidth());
        assertEquals(300, plain.getHeight());
        assertEquals(Color.RED, plain.getPixel(5, 5));
        assertEquals(Color.BLUE, plain.getPixel(295, 5));

        // At size 150 the 30-pixel red corner scales to 15 pixels. After the turn it covers x 135
        // to 149 and y 0 to 14.
        Bitmap turned = ThumbnailFragment.cropAndRotate(source, 150, 90);
        assertEquals(150, turned.getWidth());
        assertEquals(150, turned.getHeight());
        // A quarter turn clockwise moves the top-left corner to the top-right.
        assertEquals(Color.RED, turned.getPixel(145, 5));
        assertEquals(Color.BLUE, turned.getPixel(5, 5));
        assertTrue(source.isRecycled());

        // The placeholder bitmap is shared, so cropAndRotate must not recycle it.
        ThumbnailFragment.placeholder = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        ThumbnailFragment.cropAndRotate(ThumbnailFragment.placeholder, 5, 0);
        assertTrue(!ThumbnailFragment.placeholder.isRecycled());
        ThumbnailFragment.placeholder = null;
    }

    @Test
    public void diskCacheKeepsWhatWasPut() {
        DiskCache cache = new DiskCache(RuntimeEnvironment.getApplication(), "test");
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        assertNull(cache.get("7"));
        cache.put("7", bitmap);
        // A new instance with the same name must find the bitmap, so it is kept on disk and not
        // only in memory.
        Bitmap back = new DiskCache(RuntimeEnvironment.getApplication(), "test").get("7");
        assertEquals(20, back.getWidth());
        int c = back.getPixel(10, 10);
        // The colour is checked within a margin, not exactly.
        assertTrue(Color.green(c) > 240 && Color.red(c) < 15 && Color.blue(c) < 15);
        assertNull(cache.get("8"));
    }
}
