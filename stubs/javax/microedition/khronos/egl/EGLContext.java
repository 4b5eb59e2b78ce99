package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

/**
 * STAND-IN for the device's EGL (android-all's javax.microedition.khronos.egl.EGLContext), for
 * the JVM that hosts the app under Robolectric. The real class's static initializer creates
 * com.google.android.gles_jni.EGLImpl, whose JNI does not exist on the JVM, and Robolectric
 * loads javax.* from the plain class path, where this copy comes before android-all. Its EGL
 * answers libGDX's AndroidGraphics.checkGL20(): eglChooseConfig reports one ES2 config.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, m, args) -> {
				switch (m.getName()) {
				case "eglChooseConfig":
				case "eglGetConfigs": {
					int[] num = (int[]) args[args.length - 1];
					if (num != null && num.length > 0)
						num[0] = 1;
					return true;
				}
				case "eglGetError":
					return EGL10.EGL_SUCCESS;
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "toString":
					return "EGL10StandIn";
				default:
					Class<?> r = m.getReturnType();
					if (r == boolean.class)
						return true;
					if (r == int.class)
						return 0;
					return null;
				}
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract javax.microedition.khronos.opengles.GL getGL();
}
