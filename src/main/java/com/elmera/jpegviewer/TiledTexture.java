package com.elmera.jpegviewer;

/** Skeleton: filled by the issue "TiledTexture, ProgramLinker and the four shaders". */
class TiledTexture {
    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("issue: TiledTexture, ProgramLinker and the four shaders");
    }
    TiledTexture(long interruptHandle) { }
    void setDimensions(int width, int height, double panOffset, int rotation) { throw todo(); }
    boolean decodeFull(long ptr, int sessionId, boolean useAdobeLut, boolean b) { throw todo(); }
    boolean decodeScaled(long ptr, int sessionId, boolean useAdobeLut, boolean b) { throw todo(); }
    boolean decodeIntoIds(long ptr, int sessionId, boolean useAdobeLut, boolean b) { throw todo(); }
    boolean decodeRegion(long ptr, int sessionId, boolean useAdobeLut, int low, int high, boolean b) { throw todo(); }
    int getFirstTextureId() { throw todo(); }
    int getSecondTextureId() { throw todo(); }
    boolean draw(double scaleX, double scaleY, boolean corrected) { throw todo(); }
    void drawFrame(double scaleX, double scaleY) { throw todo(); }
    void drawGrid(double aspect, int level) { throw todo(); }
    void setOffset(double panOffset, double scaleX, double scaleY) { throw todo(); }
    void unlock() { throw todo(); }
    void releaseTiles() { throw todo(); }
    void destroy() { throw todo(); }
    static void invalidateGrid() { throw todo(); }
}
