/*
 * Compiles GLSL shaders and links them into programs through GLES20. Callers compile a vertex
 * shader and a fragment shader first, then pass both handles to linkProgram. A handle is returned
 * even when compiling or linking failed; the only sign of the failure is the info log written to
 * the log.
 */
package com.elmera.jpegviewer;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Builds the renderer's GL programs. Failures are logged with GL's info log, not thrown: the
 * renderer uses whatever it gets back.
 */
class ProgramLinker {

    /** Compiles a shader of the given type (GL_VERTEX_SHADER, GL_FRAGMENT_SHADER) from its source. */
    static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // The compile status is read back, because glCompileShader itself reports nothing.
        if (status[0] == GLES20.GL_FALSE) {
            Log.e("JpegViewer", "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Links the two shaders into a program. The attributes are bound to locations 0, 1, ... in
     * the order given, before linking.
     */
    static int linkProgram(int vertexShader, int fragmentShader, String[] attributes) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Attribute bindings take effect only at link time, so this loop must run before
        // glLinkProgram. The second name in the array, for example, gets location 1.
        for (int i = 0; i < attributes.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributes[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Only the link status is checked here. A shader that failed to compile shows up as a
        // logged link failure.
        if (status[0] == GLES20.GL_FALSE) {
            Log.e("JpegViewer", "program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }
}
