package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * STAND-IN for the device's android-all EGLContextImpl, whose constructor creates GLImpl (JNI,
 * missing on the JVM). EGL10's constants (EGL_NO_CONTEXT) construct one of these as soon as
 * EGL10 is initialized; like EGLContext, it is loaded from the plain class path.
 */
public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mEGLContext);
	}
}
