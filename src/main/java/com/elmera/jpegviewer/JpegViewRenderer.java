/*
 * Renders through GLSurfaceView by compiling a textured and a solid-colour shader program when the
 * surface is created, then handing each frame's drawing to the host activity. Program handles and
 * matrices live in static fields that drawing code shares: it sets modelMatrix, calls
 * multiplyMatrices, then useTextureProgram or useBlankProgram to upload the matrix.
 * onSurfaceCreated must run before the use methods, and onSurfaceChanged builds the projection
 * they combine with the model.
 */
package com.elmera.jpegviewer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class JpegViewRenderer implements GLSurfaceView.Renderer {
    final ColourCalibrationActivity host;

    static int blankProgram;
    static int blankMvpHandle;
    static int blankPositionHandle;
    static int colorHandle;

    static int textureProgram;
    static int textureMvpHandle;
    static int textureHandle;
    static int positionHandle;
    static int texCoordHandle;

    // program last passed to glUseProgram, -1 when none
    private static int currentProgram;

    static float[] modelMatrix = new float[16];
    private static float[] projectionMatrix = new float[16];
    private static float[] mvpMatrix = new float[16];
    public static float scale = 1f;

    private int viewWidth;
    private int viewHeight;

    public JpegViewRenderer(Context ctx) {
        // The cast throws ClassCastException if the renderer is built with any other Context.
        host = (ColourCalibrationActivity) ctx;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        Matrix.setIdentityM(modelMatrix, 0);

        String vertexShader = RawResourceReader.readRawText(host, R.raw.vertex_shader);
        String fragmentShader = RawResourceReader.readRawText(host, R.raw.fragment_shader);

        textureProgram = ProgramLinker.linkProgram(
                ProgramLinker.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                ProgramLinker.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader),
                new String[]{"a_Position", "a_TexCoordinate"}
        );

        textureMvpHandle = GLES20.glGetUniformLocation(textureProgram, "u_MVPMatrix");
        textureHandle = GLES20.glGetUniformLocation(textureProgram, "u_Texture");

        positionHandle = GLES20.glGetAttribLocation(textureProgram, "a_Position");
        texCoordHandle = GLES20.glGetAttribLocation(textureProgram, "a_TexCoordinate");


        String blankVertexShader = RawResourceReader.readRawText(host, R.raw.blank_vertex_shader);
        String blankFragmentShader = RawResourceReader.readRawText(host, R.raw.blank_fragment_shader);

        blankProgram = ProgramLinker.linkProgram(
                ProgramLinker.compileShader(GLES20.GL_VERTEX_SHADER, blankVertexShader),
                ProgramLinker.compileShader(GLES20.GL_FRAGMENT_SHADER, blankFragmentShader),
                new String[]{"a_Position"}
        );

        blankMvpHandle = GLES20.glGetUniformLocation(blankProgram, "u_MVPMatrix");
        blankPositionHandle = GLES20.glGetAttribLocation(blankProgram, "a_Position");
        colorHandle = GLES20.glGetUniformLocation(blankProgram, "u_Color");

        // A new GL context gets fresh program names that can equal old ones, so the cache is
        // cleared to force the next glUseProgram call.
        currentProgram = -1;
    }

    static void useTextureProgram() {
        if (currentProgram != textureProgram) {
            // glUseProgram is skipped when the program is already bound, but the matrix is always
            // uploaded because mvpMatrix may have changed since.
            GLES20.glUseProgram(currentProgram = textureProgram);
        }
        GLES20.glUniformMatrix4fv(textureMvpHandle, 1, false, mvpMatrix, 0);
    }

    // projection: use the projection matrix alone instead of projection * model
    static void useBlankProgram(boolean projection) {
        if (currentProgram != blankProgram) {
            GLES20.glUseProgram(currentProgram = blankProgram);
        }
        // Passing true draws in projection space only, ignoring any model transform.
        GLES20.glUniformMatrix4fv(blankMvpHandle, 1, false, projection ? projectionMatrix : mvpMatrix, 0);
    }

    static void multiplyMatrices() {
        // Must follow every change to modelMatrix, or the use methods upload a stale matrix.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClearColor(0, 0, 0, 1f);
        // The model matrix starts each frame at identity before the activity draws.
        Matrix.setIdentityM(modelMatrix, 0);
        host.refreshImage();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        // Matrix.frustumM rejects equal top and bottom, so a zero height is treated as 1.
        if (h == 0) { h = 1; }

        viewWidth = w;
        viewHeight = h;

        GLES20.glViewport(0, 0, w, h);

        // scale is read only here, so changing it takes effect on the next size change; scale 2
        // gives a half-width of 0.05.
        float left = (float) -0.1 / scale;
        float right = (float) 0.1 / scale;
        // Keeps the aspect ratio: w 1080, h 1920, scale 1 gives right 0.1 and top 0.1778.
        float top = (float) (h * (double) right / w);
        float bottom = -top;
        float near = 0.1f;
        float far = 100f;

        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, near, far);

        host.onSurfaceSized(w, h);
    }
}
