package com.RalsaRio.tapright.utils;

import com.RalsaRio.tapright.TapRight;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * Shares the current frame: reads it top row first into a Pixmap and hands it to the game's
 * platform.
 */
public class ScreenshotFactory {

	public static void shareScreenshot(TapRight game, String text, String title) {
		int width = Gdx.graphics.getBackBufferWidth();
		int height = Gdx.graphics.getBackBufferHeight();
		byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
		game.ShareScreenshot(pixmap, text, title);
		pixmap.dispose();
	}
}
