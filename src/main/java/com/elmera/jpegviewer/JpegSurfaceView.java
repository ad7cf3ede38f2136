/*
 * GLSurfaceView that requests an OpenGL ES 2.0 context and draws through a JpegViewRenderer built
 * for its context; both constructors do the same setup, and the client version is set before
 * setRenderer, as GLSurfaceView requires.
 */
package com.elmera.jpegviewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class JpegSurfaceView extends GLSurfaceView {
    final JpegViewRenderer renderer;
    
	public JpegSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        renderer = new JpegViewRenderer(context);
        
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}
	
	public JpegSurfaceView(Context context) {
		super(context);
        renderer = new JpegViewRenderer(context);
        
        setEGLContextClientVersion(2);
        setRenderer(renderer);
	}

}
