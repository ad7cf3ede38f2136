/*
 * Exercises the native JPEG decoder through Global. readFile gives a native handle, and
 * decodeJpegHeader fills dims with the size each scale yields. decodeJpeg then writes the chosen
 * size into 256 x 256 tile buffers from BufferPool, measuring or stretching levels and applying
 * the colour tables that JpegViewer.decodeStream loads. Every handle read is released with
 * releaseNativeByteArray. tearDown runs initialiseIdentityDecoder after each test, so a table
 * loaded in one test does not carry into the next.
 */
package com.elmera.jpegviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** The native decoder library through Global, JpegViewer.decodeStream, RawResourceBuffer and BufferPool. */
@RunWith(RobolectricTestRunner.class)
public class JpegDecoderTest {
    /**
     * Colours are written as 0xRRGGBB with no alpha, the form that pixel returns.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * dims receives nine header values, and levels receives the low and high level that a decode
     * measures.
     */
    private final int[] dims = new int[9];
    private final int[] levels = new int[2];

    @Before
    public void setUp() {
        Fixtures.freshProcess();
    }

    @After
    public void tearDown() {
        Global.initialiseIdentityDecoder();
    }

    private File jpeg(Bitmap bitmap) throws Exception {
        return Fixtures.jpeg(tmp.newFile(), bitmap);
    }

    /** A picture in two colours, split at column `split`. */
    private static Bitmap twoTone(int w, int h, int split, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | right);
        Paint paint = new Paint();
        paint.setColor(0xFF000000 | left);
        new Canvas(bitmap).drawRect(0, 0, split, h, paint);
        return bitmap;
    }

    /** At least n tile buffers of 256 x 256 pixels of bpp bytes, as TiledTexture gets them. */
    private static ByteBuffer[] tiles(int bpp, int n) {
        BufferPool.init(bpp);
        // The array length is n rounded up to a multiple of four, so 1 gives 4 and 6 gives 8. Only
        // the first n buffers are read.
        ByteBuffer[] buffers = new ByteBuffer[(n + 3) / 4 * 4];
        BufferPool.instance.obtainBuffers(n, buffers, new BufferBlock[2]);
        return buffers;
    }

    /** Decodes the handle at w x h into the tiles, `top` tile columns. */
    private boolean decode(long ptr, int w, int h, int bpp, int type, ByteBuffer[] tiles, int top, long interrupt) {
        // The row stride is one tile row, 256 pixels of bpp bytes, and 256 is the tile size. type
        // picks how the decode treats the pixels, as the tests below show.
        return Global.decodeJpeg(ptr, w, h, 256 * bpp, bpp, type, true, tiles, top, 256, levels, interrupt);
    }

    /** Pixel (x, y) of the tiles, 0xRRGGBB. */
    private static int pixel(ByteBuffer[] tiles, int top, int bpp, int x, int y) {
        // The tile index is the tile row times the tile columns plus the tile column. With top 3
        // and bpp 4, pixel (340, 280) is in tile 1 * 3 + 1 = 4, at byte 24 * 1024 + 84 * 4 =
        // 24912.
        ByteBuffer b = tiles[(y / 256) * top + x / 256];
        int at = (y % 256) * 256 * bpp + (x % 256) * bpp;
        // Only the first three bytes, red, green and blue, are read; a fourth byte is left out.
        return (b.get(at) & 255) << 16 | (b.get(at + 1) & 255) << 8 | b.get(at + 2) & 255;
    }

    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            int e = (expected >> shift) & 255, a = (actual >> shift) & 255;
            // Each channel may differ by at most 3, because JPEG compression does not keep colours
            // exact.
            assertTrue(Integer.toHexString(actual), Math.abs(e - a) <= 3);
        }
    }

    @Test
    public void headerScalesAndTiledDecode() throws Exception {
        long ptr = Global.readFile(Fixtures.jpeg(tmp.newFile(), 1000, 600, 0xFFFF0000).getPath());
        assertTrue(Global.decodeJpegHeader(ptr, true, dims));
        // The first eight values are width and height at 1/8, 1/4, 1/2 and full scale, for example
        // 1000 / 8 = 125 and 600 / 8 = 75.
        assertArrayEquals(new int[] {125, 75, 250, 150, 500, 300, 1000, 600, -1}, dims);
        ByteBuffer[] t = tiles(3, 1);
        assertTrue(decode(ptr, 125, 75, 3, 0, t, 1, 0));
        assertColour(RED, pixel(t, 1, 3, 62, 37));
        assertColour(RED, pixel(t, 1, 3, 124, 74));
        // Only sizes the header lists will decode. 999 x 600 matches none of them, so the decode
        // returns false.
        assertFalse("no scale gives 999 x 600", decode(ptr, 999, 600, 3, 0, t, 1, 0));
        Global.releaseNativeByteArray(ptr);

        // 600 x 300, red left of 320, blue right: 3 tile columns, 2 tile rows, RGBA
        ptr = Global.readFile(jpeg(twoTone(600, 300, 320, RED, BLUE)).getPath());
        t = tiles(4, 6);
        // A width of 600 needs three tile columns (0-255, 256-511, 512-599) and a height of 300
        // needs two rows, so six tiles.
        assertTrue(decode(ptr, 600, 300, 4, 1, t, 3, 0));
        assertColour(RED, pixel(t, 3, 4, 10, 10));
        assertColour(RED, pixel(t, 3, 4, 300, 280));
        assertColour(BLUE, pixel(t, 3, 4, 340, 280));
        assertColour(BLUE, pixel(t, 3, 4, 599, 10));
        // Byte 3 of pixel (599, 299) in tile 5, the last row and column, is its alpha. -1 is 0xFF,
        // so the pixel is written opaque.
        assertEquals(-1, t[5].get((299 - 256) * 1024 + (599 - 512) * 4 + 3));
        // With only two tile columns the 600-pixel width does not fit, so the decode fails.
        assertFalse("too few tile columns", decode(ptr, 600, 300, 4, 1, t, 2, 0));
        Global.releaseNativeByteArray(ptr);
    }

    @Test
    public void levelsMeasuredThenStretched() throws Exception {
        long ptr = Global.readFile(jpeg(twoTone(64, 32, 32, 0x3C3C3C, 0xB4B4B4)).getPath());
        ByteBuffer[] t = tiles(3, 1);
        // Type 3 measures levels 60 and 180, the two greys, and leaves the pixels unchanged. Type
        // 2 then stretches 60 to black and 180 to white.
        assertTrue(decode(ptr, 64, 32, 3, 3, t, 1, 0));
        assertEquals(60, levels[0], 2);
        assertEquals(180, levels[1], 2);
        assertColour(0x3C3C3C, pixel(t, 1, 3, 8, 8));
        assertTrue(decode(ptr, 64, 32, 3, 2, t, 1, 0));
        assertColour(0x000000, pixel(t, 1, 3, 8, 8));
        assertColour(0xFFFFFF, pixel(t, 1, 3, 56, 8));
        Global.releaseNativeByteArray(ptr);
    }

    @Test
    public void interruptAndNonJpeg() throws Exception {
        long ptr = Global.readFile(Fixtures.jpeg(tmp.newFile(), 300, 20, 0xFF00FF00).getPath());
        ByteBuffer[] t = tiles(3, 2);
        long interrupt = Global.createInterupt();
        Global.setInterupt(interrupt, true);
        // A set interrupt makes the decode return false. Once it is cleared, the same handle and
        // interrupt decode.
        assertFalse(decode(ptr, 300, 20, 3, 1, t, 2, interrupt));
        Global.setInterupt(interrupt, false);
        assertTrue(decode(ptr, 300, 20, 3, 1, t, 2, interrupt));
        Global.deleteInterupt(interrupt);
        Global.releaseNativeByteArray(ptr);

        File text = tmp.newFile();
        Files.write(text.toPath(), "not a picture".getBytes());
        ptr = Global.readFile(text.getPath());
        // Text has no JPEG header, so both calls fail on its handle. A missing file gives handle
        // 0.
        assertFalse(Global.decodeJpegHeader(ptr, true, dims));
        assertFalse(decode(ptr, 1, 1, 3, 0, t, 2, 0));
        Global.releaseNativeByteArray(ptr);
        assertEquals(0, Global.readFile(new File(tmp.getRoot(), "missing.jpg").getPath()));

        // the broken-image placeholder that JpegViewer shows instead
        RawResourceBuffer placeholder = new RawResourceBuffer(null);
        placeholder.loadRawResource(R.raw.broken_mdpi);
        assertTrue(Global.decodeJpegHeader(placeholder.getNativePtr(), true, dims));
        // dims[6] is the full-scale width, which is 96 for this resource.
        assertEquals(96, dims[6]);
        assertTrue(decode(placeholder.getNativePtr(), 96, 96, 3, 1, t, 1, 0));
        placeholder.release();
    }

    @Test
    public void exifColorSpace() throws Exception {
        File file = Fixtures.jpeg(tmp.newFile(), 16, 16, 0xFF808080);
        long ptr = Global.readFile(file.getPath());
        assertEquals(1, Global.decodeExifColorSpace(ptr));
        Global.releaseNativeByteArray(ptr);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_COLOR_SPACE, "65535");
        exif.saveAttributes();
        ptr = Global.readFile(file.getPath());
        assertEquals(65535, Global.decodeExifColorSpace(ptr));
        Global.releaseNativeByteArray(ptr);
    }

    @Test
    public void colourTables() throws Exception {
        byte[] inverted = new byte[768];
        for (int i = 0; i < 768; i++) {
            inverted[i] = (byte) (255 - i);
        }
        File table = tmp.newFile();
        Files.write(table.toPath(), inverted);
        assertTrue(JpegViewer.decodeStream(new FileInputStream(table), false, false));
        // Each 256-byte third of the table runs from 255 down to 0. So red 0 gives 0xFF, green
        // 0x10 gives 0xEF and blue 0xFF gives 0.
        assertEquals(0xFFEF00, Global.getCorrectedColour(0, 0x10, 0xFF, false));
        // the Adobe table (an identity raw resource) for files tagged Adobe RGB
        assertTrue(JpegViewer.decodeStream(JpegViewerApplication.getAppContext().getResources()
                .openRawResource(R.raw.f100001a), true, true));
        assertEquals(0x102030, Global.getCorrectedColour(0x10, 0x20, 0x30, true));

        long ptr = Global.readFile(Fixtures.jpeg(tmp.newFile(), 16, 16, 0xFFFF0000).getPath());
        ByteBuffer[] t = tiles(3, 1);
        assertTrue(decode(ptr, 16, 16, 3, 1, t, 1, 0));
        // Type 1 puts red through the inverted table and gives 00FFFF. Types 1 | 4 and 0 both
        // leave it red.
        assertColour(0x00FFFF, pixel(t, 1, 3, 8, 8));
        assertTrue(decode(ptr, 16, 16, 3, 1 | 4, t, 1, 0));
        assertColour(RED, pixel(t, 1, 3, 8, 8));
        assertTrue(decode(ptr, 16, 16, 3, 0, t, 1, 0));
        assertColour(RED, pixel(t, 1, 3, 8, 8));
        Global.releaseNativeByteArray(ptr);

        // malformed tables are refused and leave the current one
        Files.write(table.toPath(), new byte[100]);
        assertFalse(JpegViewer.decodeStream(new FileInputStream(table), false, false));
        assertFalse(JpegViewer.decodeStream(new FileInputStream(table), true, false));
        assertEquals(0xFFEF00, Global.getCorrectedColour(0, 0x10, 0xFF, false));
        // f100001, loaded as the plain table, maps each colour to itself.
        assertTrue(JpegViewer.decodeStream(JpegViewerApplication.getAppContext().getResources()
                .openRawResource(R.raw.f100001), true, false));
        assertEquals(0x102030, Global.getCorrectedColour(0x10, 0x20, 0x30, false));
    }
}
