package com.elmera.jpegviewer;

import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holds raw resource bytes. A set buffer holds the bytes read on the Java side, of which the
 * native side keeps its own copy; either way nativePtr belongs to the native side and is released
 * there.
 */
class RawResourceBuffer {
    ByteBuffer buffer;
    long nativePtr;
    final JpegViewer owner;

    RawResourceBuffer(JpegViewer jpegViewer) {
        this.owner = jpegViewer;
        this.nativePtr = 0;
        this.buffer = null;
    }

    long getNativePtr() {
        return this.nativePtr;
    }

    void loadRawResource(int resId) {
        // Frees any earlier buffer first so a reload does not leak it.
        release();
        try {
            InputStream stream = JpegViewerApplication.getAppContext().getResources().openRawResource(resId);
            try {
                // The stream's available() count is used as the whole resource size.
                int available = stream.available();
                this.buffer = ByteBuffer.allocate(available);
                byte[] array = this.buffer.array();
                // The native wrapper is given the number of bytes read along with the array.
                this.nativePtr = Global.wrapNativeByteArray(stream.read(array, 0, available), array);
            } catch (IOException e) {
                Log.e("JpegViewer", e.toString());
                // Read failures are logged and rethrown unchecked; a failure on close is only
                // logged.
                throw new RuntimeException(e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("JpegViewer", e.toString());
                }
            }
        } catch (Resources.NotFoundException e) {
            Log.e("JpegViewer", "raw resource not found.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes over a native-owned pointer; release() later frees it through the native side.
     */
    void setNativePtr(long ptr) {
        release();
        this.nativePtr = ptr;
        this.buffer = null;
    }

    void release() {
        if (this.nativePtr != 0) {
            // The native side works on its own copy of a buffer held here, so it is freed there in
            // both cases.
            this.buffer = null;
            Global.releaseNativeByteArray(this.nativePtr);
            this.nativePtr = 0;
        }
    }
}
