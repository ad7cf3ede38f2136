package com.elmera.jpegviewer;

/** Skeleton: filled by the issue "TiledTexture, ProgramLinker and the four shaders". */
class ProgramLinker {
    static int compileShader(int type, String source) {
        throw new UnsupportedOperationException("issue: TiledTexture, ProgramLinker and the four shaders");
    }
    static int linkProgram(int vertexShader, int fragmentShader, String[] attributes) {
        throw new UnsupportedOperationException("issue: TiledTexture, ProgramLinker and the four shaders");
    }
}
