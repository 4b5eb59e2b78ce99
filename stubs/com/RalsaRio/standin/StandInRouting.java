package com.RalsaRio.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * STAND-IN for the internet: sends every https request of the app and of the Facebook SDK to
 * StandInServer on 127.0.0.1 (the port in the system property it sets), keeping the path and
 * query, over Android's own HttpURLConnection (com.android.okhttp; it takes the chunked
 * streaming that the SDK sets on its GETs). The app's URLs stay as they are. java.net.URL takes
 * one factory per JVM, so the install happens once.
 */
public final class StandInRouting {
	private StandInRouting() {
	}

	public static synchronized void install() {
		if (System.getProperty("standin.routing") != null)
			return;
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				int port = Integer.parseInt(System.getProperty(StandInServer.PORT_PROPERTY, "0"));
				return new URL("http", "127.0.0.1", port, u.getFile(), new com.android.okhttp.HttpHandler()).openConnection();
			}
		});
		System.setProperty("standin.routing", "installed");
	}
}
