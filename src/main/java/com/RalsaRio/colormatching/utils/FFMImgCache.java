package com.RalsaRio.colormatching.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image cache kept as files in the application's cache folder, one per key. Downloads run on
 * their own thread and report through the caller's message.
 */
public class FFMImgCache {

	private static FFMImgCache instance = null;

	private final File dir;

	private FFMImgCache(Context context) {
		dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
	}

	public static void init(Context context) {
		instance = new FFMImgCache(context);
	}

	/** Null until init has run. */
	public static FFMImgCache getInstance() {
		return instance;
	}

	private File fileFor(String key) {
		return new File(dir, Integer.toHexString(key.hashCode()));
	}

	public boolean containsKey(String key) {
		return fileFor(key).exists();
	}

	/**
	 * Decodes the image kept under key, scaled to width x height; 0, 0 keeps its own size. Null
	 * when nothing is kept or it does not decode.
	 */
	public Bitmap generateBitmap(String key, int width, int height) {
		Bitmap bm = BitmapFactory.decodeFile(fileFor(key).getPath());
		if (bm != null && width > 0 && height > 0)
			bm = Bitmap.createScaledBitmap(bm, width, height, true);
		return bm;
	}

	/**
	 * Downloads url off the UI thread and keeps it under key, then sends msg with arg1 = 1. A
	 * failed download keeps nothing and sends nothing.
	 */
	public void downloadImageUrlMsg(final String url, final String key, final Message msg) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
							return;
						byte[] image = HttpUtils.readAll(conn.getInputStream());
						File part = new File(dir, fileFor(key).getName() + ".part");
						FileOutputStream out = new FileOutputStream(part);
						out.write(image);
						out.close();
						part.renameTo(fileFor(key));
					} finally {
						conn.disconnect();
					}
					msg.arg1 = 1;
					msg.sendToTarget();
				} catch (IOException e) {
				}
			}
		}).start();
	}
}
