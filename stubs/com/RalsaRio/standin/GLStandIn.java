/*
 * Makes GL proxies that draw nothing. Unlike OpenGL ES, shader and program status queries always
 * succeed, and names come from one counter per proxy starting at 1. Most other calls return zero,
 * false or null.
 */
package com.RalsaRio.standin;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the device's OpenGL ES: a GL20 that reports success and draws nothing, and a
 * no-op for any other GL interface (the GL10 that the renderer callbacks pass along).
 */
public final class GLStandIn {
	private GLStandIn() {
	}

	public static GL20 gl20() {
		final AtomicInteger ids = new AtomicInteger(1);
		InvocationHandler h = (proxy, m, args) -> {
			switch (m.getName()) {
			case "glCreateShader":
			case "glCreateProgram":
			case "glGenBuffer":
			case "glGenTexture":
			case "glGenFramebuffer":
			case "glGenRenderbuffer":
				return ids.getAndIncrement();
			case "glGetUniformLocation":
			case "glGetAttribLocation":
				// Real GL gives -1 for a name that is not active; here any name gets a location
				// from 0 to 7.
				return Math.abs(String.valueOf(args[1]).hashCode() % 8);
			case "glGetShaderiv":
			case "glGetProgramiv": {
				// status queries succeed; no active uniforms or attributes (looked up by name)
				int pname = (Integer) args[1];
				IntBuffer b = (IntBuffer) args[2];
				b.put(b.position(), pname == GL20.GL_ACTIVE_UNIFORMS || pname == GL20.GL_ACTIVE_ATTRIBUTES ? 0 : 1);
				return null;
			}
			case "glGetIntegerv": {
				int pname = (Integer) args[0];
				IntBuffer b = (IntBuffer) args[1];
				int v = 0;
				if (pname == GL20.GL_MAX_TEXTURE_IMAGE_UNITS || pname == GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)
					v = 16;
				else if (pname == GL20.GL_MAX_TEXTURE_SIZE)
					v = 4096;
				b.put(b.position(), v);
				return null;
			}
			case "glCheckFramebufferStatus":
				return GL20.GL_FRAMEBUFFER_COMPLETE;
			default:
				return answer(proxy, m, args);
			}
		};
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, h);
	}

	@SuppressWarnings("unchecked")
	public static <T> T noop(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, m, args) -> answer(proxy, m, args));
	}

	private static Object answer(Object proxy, Method m, Object[] args) {
		switch (m.getName()) {
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "glGetString":
			return "OpenGL ES 2.0 stand-in";
		case "toString":
		case "glGetShaderInfoLog":
		case "glGetProgramInfoLog":
			return "";
		}
		Class<?> r = m.getReturnType();
		if (r == boolean.class)
			return false;
		if (r == int.class)
			return 0;
		if (r == long.class)
			return 0L;
		if (r == float.class)
			return 0f;
		if (r == double.class)
			return 0d;
		return null;
	}
}
