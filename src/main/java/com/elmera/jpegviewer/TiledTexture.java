/*
 * Holds one image as a grid of tile buffers, from decoding through to drawing. setDimensions takes
 * buffers for the image's size. One of the decode methods fills them and marks the result
 * complete. draw then uploads each tile once into its block's texture and draws the tiles as
 * quads, which buildQuads and putCorner place with the page offset and the EXIF rotation.
 * drawFrame stands in while no decode is complete, and drawGrid draws the calibration pattern. The
 * static grid, frame and u_Scale location are shared by all instances; invalidateGrid and
 * releaseTiles clear them when the surface or context is new, and destroy hands the buffers back.
 */
package com.elmera.jpegviewer;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * One decoded image (a page's preview or its full view) as 256 x 256 tiles. The tiles' buffers
 * come from BufferPool; a worker thread decodes into them through Global.decodeJpeg, and the GL
 * thread uploads them into the blocks' textures and draws them as one quad each.
 *
 * Threading: setDimensions, the decodes and destroy run on JpegViewer's workers (destroy and
 * unlock also on the UI thread), draw, drawFrame, drawGrid and releaseTiles on the GL thread.
 * Every member that touches the tiles holds this object's monitor, except the native decode
 * itself, which runs outside it so that drawing never waits for a decode. While a decode may
 * write into the buffers, locked is false and draw leaves them alone; a decode that completes
 * sets it, and from then on draw may upload from the buffers until unlock, setDimensions or
 * destroy. The static geometry is only used on the GL thread.
 */
class TiledTexture {
    /** Side of a tile in pixels; each pool buffer holds one tile. */
    private static final int TILE = 256;
    /** Decode modes of Global.decodeJpeg's pixel type, plus the Adobe RGB table flag. */
    private static final int MODE_PLAIN = 0;
    private static final int MODE_TABLE = 1;
    private static final int MODE_LEVELS = 2;
    private static final int MODE_MEASURE = 3;
    /**
     * ADOBE_TABLE is a bit above the modes 0 to 3, and decode ORs it in. For example, MODE_LEVELS
     * with the Adobe table passes 6.
     */
    private static final int ADOBE_TABLE = 4;
    /** Grey of the placeholder rectangle. */
    private static final float FRAME_GREY = 0.25f;
    /** The test pattern has this many patches across the view. */
    private static final int GRID_COLUMNS = 4;

    // Shared by all textures, built on the GL thread for the current surface.
    private static FloatBuffer grid;
    /**
     * This is the number of patches in grid, each taking four vertices of a triangle strip.
     */
    private static int gridPatches;
    private static FloatBuffer frame;
    // u_Scale's location in the texture program it was looked up in (-1: none yet)
    private static int scaleProgram = -1;
    /**
     * This location is valid only for the program stored in scaleProgram.
     */
    private static int scaleHandle;

    /**
     * This handle is passed to every native decode, which returns false once the interrupt is set.
     */
    private final long interruptHandle;
    /**
     * This array is both input and output of the decode: MODE_LEVELS reads low and high from it,
     * and MODE_MEASURE writes the measured levels into it.
     */
    private final int[] levels = new int[2];
    /**
     * obtainBuffers fills this array. blocks[0] heads the chain that releaseTiles walks with
     * nextBlock, and both entries go back to the pool together.
     */
    private final BufferBlock[] blocks = new BufferBlock[2];
    /**
     * The cursor is started at blocks[0] and reset at every draw, so tile i binds the same texture
     * in every frame.
     */
    private final TextureCursor cursor = new TextureCursor();

    /** The tile buffers, row-major, null while none are held. */
    ByteBuffer[] tiles;
    /** Per tile: its texture holds the tile's pixels. */
    boolean[] uploaded;
    /** The size decoded at, in pixels, before rotation. */
    int width, height;
    private int columns;
    private int bytesPerPixel;
    /**
     * This flag is true only between a decode that completed into the current tiles and the next
     * unlock, setDimensions or destroy.
     */
    private boolean locked;
    private double panOffset;
    private int rotation;

    private FloatBuffer vertices, texCoords;
    /**
     * setDimensions sets this so that the quads are rebuilt for the new size even when the scales
     * have not changed.
     */
    private boolean quadsDirty;
    private double quadScaleX, quadScaleY;

    TiledTexture(long interruptHandle) {
        this.interruptHandle = interruptHandle;
    }

    /**
     * Takes tiles for an image of width x height pixels (giving back any held before), placed at
     * the page's x offset and turned by the EXIF rotation (0, 90, 180 or 270 degrees clockwise).
     */
    synchronized void setDimensions(int width, int height, double panOffset, int rotation) {
        // Any blocks held before are returned before new ones are taken.
        destroy();
        this.width = width;
        this.height = height;
        this.panOffset = panOffset;
        this.rotation = rotation;
        // This is a rounding-up division. A 1000 x 600 image gives (1000 + 255) / 256 = 4 columns
        // and 3 rows, so n = 12.
        columns = (width + TILE - 1) / TILE;
        int n = columns * ((height + TILE - 1) / TILE);
        // obtainBuffers fills whole blocks of four buffers
        tiles = new ByteBuffer[(n + 3) / 4 * 4];
        uploaded = new boolean[n];
        BufferPool.instance.obtainBuffers(n, tiles, blocks);
        cursor.start(blocks[0]);
        quadsDirty = true;
    }

    /** Decodes without any correction (the colour correction's plain view). */
    boolean decodePlain(long ptr, int bytesPerPixel, boolean useAdobeLut, boolean isByteCompressed) {
        return decode(ptr, bytesPerPixel, MODE_PLAIN, useAdobeLut, isByteCompressed);
    }

    /** Decodes through the current colour table. */
    boolean decodeWithTable(long ptr, int bytesPerPixel, boolean useAdobeLut, boolean isByteCompressed) {
        return decode(ptr, bytesPerPixel, MODE_TABLE, useAdobeLut, isByteCompressed);
    }

    /**
     * Decodes through the colour table and measures the image's levels, which
     * getLowLevel and getHighLevel return afterwards.
     */
    boolean decodeMeasuringLevels(long ptr, int bytesPerPixel, boolean useAdobeLut, boolean isByteCompressed) {
        return decode(ptr, bytesPerPixel, MODE_MEASURE, useAdobeLut, isByteCompressed);
    }

    /** Decodes through the colour table with the levels low..high stretched to 0..255. */
    boolean decodeWithLevels(long ptr, int bytesPerPixel, boolean useAdobeLut, int low, int high, boolean isByteCompressed) {
        // The bounds are put into the shared array before the call, because the native decode
        // reads them from there.
        levels[0] = low;
        levels[1] = high;
        return decode(ptr, bytesPerPixel, MODE_LEVELS, useAdobeLut, isByteCompressed);
    }

    /** The low level measured by the last decodeMeasuringLevels. */
    int getLowLevel() {
        return levels[0];
    }

    /** The high level measured by the last decodeMeasuringLevels. */
    int getHighLevel() {
        return levels[1];
    }

    /**
     * Decodes the image into the tiles in the given mode. Once
     * the whole image is there the tiles are left for draw to upload. Returns false on bad data
     * or when the interrupt was set.
     */
    private boolean decode(long ptr, int bytesPerPixel, int mode, boolean useAdobeLut, boolean isByteCompressed) {
        ByteBuffer[] out;
        int w, h, tileColumns;
        // The fields are read under the lock, but the decode runs outside it, so draw is never
        // kept waiting. The local copies are what the decode writes into.
        synchronized (this) {
            out = tiles;
            w = width;
            h = height;
            tileColumns = columns;
        }
        // The row stride is one tile row in bytes, for example 256 * 3 = 768 for RGB.
        boolean ok = Global.decodeJpeg(ptr, w, h, TILE * bytesPerPixel, bytesPerPixel,
                mode | (useAdobeLut ? ADOBE_TABLE : 0), isByteCompressed, out, tileColumns, TILE, levels, interruptHandle);
        synchronized (this) {
            // tiles given back meanwhile stay given back
            if (ok && out == tiles) {
                this.bytesPerPixel = bytesPerPixel;
                // All flags are cleared so that draw uploads every tile of the new decode.
                Arrays.fill(uploaded, false);
                locked = true;
            }
        }
        return ok;
    }

    /**
     * On the GL thread: uploads the tiles not uploaded yet and draws every tile, the image
     * spanning 2 * scaleX by 2 * scaleY model units around the pan offset. corrected applies the
     * colour balance scales. Returns true when the whole image was drawn; without a complete
     * decode only the placeholder is drawn and false returned.
     */
    synchronized boolean draw(double scaleX, double scaleY, boolean corrected) {
        if (!locked) {
            drawFrame(scaleX, scaleY);
            return false;
        }
        // The quads are rebuilt only when the tiles changed or the requested scale differs from
        // the one they were built at.
        if (quadsDirty || scaleX != quadScaleX || scaleY != quadScaleY) {
            buildQuads(scaleX, scaleY);
        }
        JpegViewRenderer.useTextureProgram();
        // The location is looked up again whenever the texture program differs from the one it
        // came from, for example after the context was recreated.
        if (scaleProgram != JpegViewRenderer.textureProgram) {
            scaleProgram = JpegViewRenderer.textureProgram;
            scaleHandle = GLES20.glGetUniformLocation(scaleProgram, "u_Scale");
        }
        if (corrected) {
            GLES20.glUniform3f(scaleHandle, Global.rScale, Global.gScale, Global.bScale);
        } else {
            GLES20.glUniform3f(scaleHandle, 1f, 1f, 1f);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The sampler reads texture unit 0, the unit made active just above.
        GLES20.glUniform1i(JpegViewRenderer.textureHandle, 0);
        GLES20.glVertexAttribPointer(JpegViewRenderer.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(JpegViewRenderer.positionHandle);
        GLES20.glVertexAttribPointer(JpegViewRenderer.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(JpegViewRenderer.texCoordHandle);
        // The GL format follows the decode: 4 bytes per pixel uploads as RGBA, anything else as
        // RGB.
        int format = bytesPerPixel == 4 ? GLES20.GL_RGBA : GLES20.GL_RGB;
        cursor.reset();
        for (int i = 0; i < uploaded.length; i++) {
            // The texture is bound for every tile, uploaded or not, because each tile's draw call
            // samples its own texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cursor.nextTexture());
            if (!uploaded[i]) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // A full 256 x 256 tile is uploaded even at the image edges. The texture
                // coordinates set in buildQuads then limit drawing to the part that holds pixels.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, TILE, TILE, 0, format,
                        GLES20.GL_UNSIGNED_BYTE, tiles[i]);
                uploaded[i] = true;
            }
            // Tile i's quad starts at vertex i * 4, matching the order in which buildQuads filled
            // the buffers.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
        }
        // The blank program has no texture coordinates.
        GLES20.glDisableVertexAttribArray(JpegViewRenderer.texCoordHandle);
        return true;
    }

    /**
     * Fills the quads, four vertices per tile as a triangle strip (top left, bottom left, top
     * right, bottom right). Edge tiles show only their filled part of the 256 x 256 texture.
     */
    private void buildQuads(double scaleX, double scaleY) {
        int n = uploaded.length;
        // The buffers are kept whenever they are large enough. Each tile needs 12 floats for four
        // xyz corners and 8 floats for four st pairs.
        if (vertices == null || vertices.capacity() < n * 12) {
            vertices = floatBuffer(n * 12);
            texCoords = floatBuffer(n * 8);
        }
        vertices.clear();
        texCoords.clear();
        // half the width and height of the image before it is turned
        boolean turned = rotation == 90 || rotation == 270;
        double halfWidth = turned ? scaleY : scaleX;
        double halfHeight = turned ? scaleX : scaleY;
        for (int i = 0; i < n; i++) {
            int x0 = (i % columns) * TILE;
            int y0 = (i / columns) * TILE;
            // Edge tiles are clipped to the image. At width 1000 the last column runs from 768 to
            // 1000.
            int x1 = Math.min(x0 + TILE, width);
            int y1 = Math.min(y0 + TILE, height);
            putCorner(x0, y0, halfWidth, halfHeight);
            putCorner(x0, y1, halfWidth, halfHeight);
            putCorner(x1, y0, halfWidth, halfHeight);
            putCorner(x1, y1, halfWidth, halfHeight);
            // This is the filled fraction of the tile. For the edge tile above, s = 232 / 256,
            // about 0.906.
            float s = (float) (x1 - x0) / TILE;
            float t = (float) (y1 - y0) / TILE;
            // The texture corners follow the same order as the four putCorner calls: (x0,y0),
            // (x0,y1), (x1,y0), (x1,y1).
            texCoords.put(0f).put(0f).put(0f).put(t).put(s).put(0f).put(s).put(t);
        }
        vertices.position(0);
        texCoords.position(0);
        quadScaleX = scaleX;
        quadScaleY = scaleY;
        quadsDirty = false;
    }

    /** Adds the model position of image pixel corner (x, y): turned clockwise, then moved to the page. */
    private void putCorner(int x, int y, double halfWidth, double halfHeight) {
        // x from 0 to width maps to -halfWidth to halfWidth, and y maps to v with row 0 at
        // +halfHeight, because model y points up.
        double u = halfWidth * (2.0 * x / width - 1.0);
        double v = halfHeight * (1.0 - 2.0 * y / height);
        double px, py;
        // Each case turns (u, v) clockwise. At 90 degrees the top-left corner (-hw, hh) lands at
        // (hh, hw), which is the top right of the turned image.
        switch (rotation) {
            case 90:
                px = v;
                py = -u;
                break;
            case 180:
                px = -u;
                py = -v;
                break;
            case 270:
                px = -v;
                py = u;
                break;
            default:
                px = u;
                py = v;
                break;
        }
        // Only x is moved by the page offset; the image stays centred vertically on the z = 0
        // plane.
        vertices.put((float) (panOffset + px)).put((float) py).put(0f);
    }

    /** On the GL thread: a grey rectangle where the image will be, 2 * scaleX by 2 * scaleY. */
    synchronized void drawFrame(double scaleX, double scaleY) {
        // One static buffer serves every texture and is rewritten on each call, which relies on
        // all drawing happening on the GL thread.
        if (frame == null) {
            frame = floatBuffer(12);
        }
        float left = (float) (panOffset - scaleX);
        float right = (float) (panOffset + scaleX);
        // The rectangle is centred vertically, spanning scaleY to -scaleY.
        float top = (float) scaleY;
        frame.clear();
        frame.put(left).put(top).put(0f).put(left).put(-top).put(0f)
                .put(right).put(top).put(0f).put(right).put(-top).put(0f);
        frame.position(0);
        JpegViewRenderer.useBlankProgram(false);
        GLES20.glUniform4f(JpegViewRenderer.colorHandle, FRAME_GREY, FRAME_GREY, FRAME_GREY, 1f);
        GLES20.glVertexAttribPointer(JpegViewRenderer.blankPositionHandle, 3, GLES20.GL_FLOAT, false, 0, frame);
        GLES20.glEnableVertexAttribArray(JpegViewRenderer.blankPositionHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * On the GL thread: the manual colour balance's test pattern over the whole view, square
     * patches GRID_COLUMNS across (aspect = view height / width). Level 0x11 gives a grey ramp in
     * steps of 0x11, level 1 white patches; each colour is multiplied by the current scales.
     */
    void drawGrid(double aspect, int level) {
        // The pattern is built from the aspect passed at the first call after invalidateGrid;
        // later aspects are ignored until the next invalidateGrid.
        if (grid == null) {
            buildGrid(aspect);
        }
        JpegViewRenderer.useBlankProgram(true);
        GLES20.glVertexAttribPointer(JpegViewRenderer.blankPositionHandle, 3, GLES20.GL_FLOAT, false, 0, grid);
        GLES20.glEnableVertexAttribArray(JpegViewRenderer.blankPositionHandle);
        for (int i = 0; i < gridPatches; i++) {
            // Patch i gets step i % 15 + 1, from 1 to 15, and the step is clamped at 1. With level
            // 0x11, patch 0 is 17/255 and patch 14 is 255/255; patch 15 starts the ramp again.
            float grey = level == 1 ? 1f : Math.min(1f, (i % 15 + 1) * level / 255f);
            GLES20.glUniform4f(JpegViewRenderer.colorHandle,
                    grey * Global.rScale, grey * Global.gScale, grey * Global.bScale, 1f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
        }
    }

    /**
     * Builds the pattern's patches in eye coordinates (drawn with the projection alone): at depth
     * JpegViewRenderer.scale the view spans -1..1 across and -aspect..aspect up.
     */
    private static void buildGrid(double aspect) {
        // With four columns the pitch is 0.5 and each patch keeps a gap of 0.05 on every side.
        double pitch = 2.0 / GRID_COLUMNS;
        double gap = pitch / 10;
        // Rows are rounded up so that the view is covered. An aspect of 1.5 gives 6 rows, 1.6
        // gives 7, and gridPatches is rows * 4.
        int rows = (int) Math.ceil(2 * aspect / pitch);
        gridPatches = rows * GRID_COLUMNS;
        grid = floatBuffer(gridPatches * 12);
        // The patches are placed at depth -scale, where the view spans -1 to 1 across.
        float z = -JpegViewRenderer.scale;
        for (int r = 0; r < rows; r++) {
            // The block of rows is centred vertically, starting at rows * pitch / 2 and moving
            // down one pitch per row.
            float top = (float) (rows * pitch / 2 - r * pitch - gap);
            float bottom = (float) (top - pitch + 2 * gap);
            for (int c = 0; c < GRID_COLUMNS; c++) {
                float left = (float) (-1.0 + c * pitch + gap);
                float right = (float) (left + pitch - 2 * gap);
                grid.put(left).put(top).put(z).put(left).put(bottom).put(z)
                        .put(right).put(top).put(z).put(right).put(bottom).put(z);
            }
        }
        grid.position(0);
    }

    /** Moves the image to a new page offset (the quads are rebuilt at the given scales). */
    synchronized void setOffset(double panOffset, double scaleX, double scaleY) {
        this.panOffset = panOffset;
        // With no tiles held, only the offset is stored; setDimensions marks the quads for
        // rebuilding anyway.
        if (uploaded != null) {
            buildQuads(scaleX, scaleY);
        }
    }

    /** Lets a decode write into the tiles again; until it completes, draw leaves them alone. */
    synchronized void unlock() {
        // This must be called before a new decode into the same tiles, so that draw stops
        // uploading from buffers being rewritten.
        locked = false;
    }

    /**
     * The GL context is new: the held blocks get new texture names when next drawn, and every
     * tile is uploaded again from its buffer.
     */
    synchronized void releaseTiles() {
        // The walk starts at blocks[0], which is null when no tiles are held, so then nothing is
        // invalidated.
        for (BufferBlock block = blocks[0]; block != null; block = block.nextBlock()) {
            block.invalidateTextures();
        }
        if (uploaded != null) {
            Arrays.fill(uploaded, false);
        }
    }

    /**
     * Gives the tiles back to the pool. Their texture names go with the blocks, which keep them
     * for their next holder (textures can only be deleted on the GL thread, and this is called
     * from others).
     */
    synchronized void destroy() {
        if (tiles != null) {
            // Clearing the blocks afterwards keeps a later releaseTiles or destroy from handing
            // them back a second time.
            BufferPool.instance.returnBlocks(blocks[0], blocks[1]);
            blocks[0] = blocks[1] = null;
            tiles = null;
            uploaded = null;
        }
        // locked is cleared even when nothing was held, so draw shows the placeholder.
        locked = false;
    }

    /** The surface is new: the pattern is rebuilt and u_Scale looked up again when next drawn. */
    static void invalidateGrid() {
        grid = null;
        // Setting -1 forces draw to look u_Scale up again.
        scaleProgram = -1;
    }

    private static FloatBuffer floatBuffer(int floats) {
        // The buffer is direct, in native byte order, with 4 bytes per float, as GL client arrays
        // need.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
