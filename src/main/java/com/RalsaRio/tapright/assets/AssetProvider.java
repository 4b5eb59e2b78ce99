/*
 * Builds the game's fonts, sounds and flat-colour backgrounds in load, which must run before any
 * getter, since each returns null until then. Backgrounds are one-colour 3x3 textures wrapped as
 * nine-patches, so they stretch to any button size. dispose releases the fonts, the sounds and
 * both textures.
 */
package com.RalsaRio.tapright.assets;

import com.RalsaRio.tapright.TapRight;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * The game's fonts, sounds and backgrounds. Fonts are libGDX's own, scaled to the size in their
 * names; sounds come from assets/sounds, the click sound named by the sound setting.
 */
public class AssetProvider {
	private TapRight game;
	private BitmapFont font64, font36r, font36t, font36b, font32r;
	private Sound clickSound, failSound, successSound;
	private Texture buttonTexture, hsTexture;
	private NinePatchDrawable background, hsBackground;

	public AssetProvider(TapRight game) {
		this.game = game;
	}

	public void load() {
		font64 = font(64);
		font36r = font(36);
		// The three size-36 fonts are separate objects, so a colour or scale set on one leaves the
		// others as they are.
		font36t = font(36);
		font36b = font(36);
		font32r = font(32);

		// A sound setting naming x loads sounds/x.wav.
		clickSound = sound(game.getSound());
		failSound = sound("fail");
		successSound = sound("success");

		buttonTexture = solid(Color.valueOf("3a3735ff"));
		hsTexture = solid(Color.valueOf("615d5aff"));
		// With 1-pixel borders on a 3x3 texture only the centre pixel stretches; the uniform
		// colour makes any size look the same.
		background = new NinePatchDrawable(new NinePatch(buttonTexture, 1, 1, 1, 1));
		hsBackground = new NinePatchDrawable(new NinePatch(hsTexture, 1, 1, 1, 1));
	}

	private BitmapFont font(int size) {
		BitmapFont font = new BitmapFont();
		// Scale is the target size over the font's line height: a line height of 16 asked for 64
		// gives scale 4.
		font.getData().setScale(size / font.getLineHeight());
		return font;
	}

	private Sound sound(String name) {
		return Gdx.audio.newSound(Gdx.files.internal("sounds/" + name + ".wav"));
	}

	private Texture solid(Color color) {
		Pixmap pixmap = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
		pixmap.setColor(color);
		pixmap.fill();
		Texture texture = new Texture(pixmap);
		// The Texture has taken the pixels, so the Pixmap can be freed.
		pixmap.dispose();
		return texture;
	}

	public BitmapFont getfont64() {
		return font64;
	}

	public BitmapFont getfont36r() {
		return font36r;
	}

	public BitmapFont getfont36t() {
		return font36t;
	}

	public BitmapFont getfont36b() {
		return font36b;
	}

	public BitmapFont getfont32r() {
		return font32r;
	}

	public Sound getclickSound() {
		return clickSound;
	}

	public Sound getfailSound() {
		return failSound;
	}

	public Sound getsucessSound() {
		return successSound;
	}

	/** Buttons' background. */
	public NinePatchDrawable getBackGround() {
		return background;
	}

	/** The high-score table's background. */
	public NinePatchDrawable getHsBackGround() {
		return hsBackground;
	}

	public void disposeClipSound() {
		clickSound.dispose();
	}

	/**
	 * The nine-patch drawables need no release of their own beyond the two textures they wrap.
	 */
	public void dispose() {
		font64.dispose();
		font36r.dispose();
		font36t.dispose();
		font36b.dispose();
		font32r.dispose();
		clickSound.dispose();
		failSound.dispose();
		successSound.dispose();
		buttonTexture.dispose();
		hsTexture.dispose();
	}
}
