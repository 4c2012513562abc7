/*
 * Passes the GL surface's lifecycle and every frame to native code, and can read back one frame's
 * pixels on request. Any thread may call captureNextFrame, which only records the size wanted. The
 * GL thread calls onDrawFrame, which draws, then takes that size and resets it in one locked step.
 * If a size was set, it reads the pixels and hands them to native code.
 */
package com.raldetor.android;

import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Renderer of DSLibGLSurfaceView: surface creation, size changes and every frame go to the native
// side, which draws with OpenGL ES 2.x when bOpenGL2x is set and 1.x otherwise
public class DSLibRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Fixed for the renderer's life and passed again on every onSurfaceCreated, so a surface made
	 * anew after the GL context is lost gets the same API level.
	 */
	private final boolean mOpenGL2x;
	
	// Size of the frame to capture after the next draw; 0 when no capture is pending
	private int mCaptureWidth = 0;
	private int mCaptureHeight = 0;
	
	public DSLibRenderer(boolean bOpenGL2x)
	{
		mOpenGL2x = bOpenGL2x;
	}
	
	// Read the next drawn frame's captureWidth x captureHeight pixels and hand them to the native side.
	// May be called from any thread; the capture happens on the GL thread.
	public synchronized void captureNextFrame(int captureWidth, int captureHeight)
	{
		mCaptureWidth = captureWidth;
		mCaptureHeight = captureHeight;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		nativeSurfaceCreated(mOpenGL2x);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		nativeSurfaceChanged(width, height);
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		nativeDrawFrame();
		
		int width;
		int height;
		// The size is taken and reset under the same lock that captureNextFrame uses, so each
		// request is served by exactly one frame. A request made while a frame is drawing waits
		// for the next one.
		synchronized (this)
		{
			width = mCaptureWidth;
			height = mCaptureHeight;
			mCaptureWidth = 0;
			mCaptureHeight = 0;
		}
		
		// A width or height of 0 or less means no capture is pending.
		if (width > 0 && height > 0)
		{
			// RGBA bytes of the frame's bottom-left corner, one int per pixel
			int[] pixels = new int[width * height];
			// For a 4 x 2 request the array holds 8 ints, read from window position (0, 0) upward
			// and rightward.
			gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
			nativeFrameCaptured(pixels, width, height);
		}
	}
	
	// Native renderer functions, called on the GL thread
	static private native void nativeSurfaceCreated(boolean bOpenGL2x);
	static private native void nativeSurfaceChanged(int width, int height);
	static private native void nativeDrawFrame();
	static private native void nativeFrameCaptured(int[] pixels, int width, int height);
}
