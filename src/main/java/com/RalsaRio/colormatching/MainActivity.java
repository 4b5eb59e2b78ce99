/*
 * Starts the TapRight game for the category and subcategory that the launching intent carries, and
 * places its view in a RelativeLayout with an ad banner over its bottom edge. The activity is
 * passed into the game as its ActionResolver. The score calls open a new ScoreDbAdapter on each
 * call and close it before returning. showAds posts its change to the UI thread, and the remaining
 * calls forward to static members of ColorMatchingApplication.
 */
package com.RalsaRio.colormatching;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.RalsaRio.colormatching.utils.ScoreDbAdapter;
import com.RalsaRio.colormatching.utils.ShareImage;
import com.RalsaRio.tapright.ActionResolver;
import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.item.PlayerItem;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.google.android.gms.ads.AdView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The game's launcher: runs TapRight for the "cat" and "sub" extras that MenuListFragment sends,
 * with the ad banner over the game view, and answers the game's calls from the menu app.
 */
public class MainActivity extends AndroidApplication implements ActionResolver {
	/**
	 * Read once in onCreate; saveScore and getBestScore take their own cat and sub parameters,
	 * which shadow these.
	 */
	private int cat, sub;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0 for either value.
		cat = getIntent().getIntExtra("cat", 0);
		sub = getIntent().getIntExtra("sub", 0);

		// Friends' top scores for the result screen; fetched only when logged in.
		((ColorMatchingApplication) getApplication()).fetchFriendTopScores(ColorMatchingApplication.getType(cat, sub));

		View gameView = initializeForView(new TapRight(this, cat, sub), new AndroidApplicationConfiguration());
		adView = new AdView(this);

		RelativeLayout layout = new RelativeLayout(this);
		// The game view is added first so the banner, added later, draws over it rather than
		// beside it.
		layout.addView(gameView);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(adView, adParams);
		setContentView(layout);
	}

	@Override
	public void showAds(final boolean show) {
		// A view's visibility may only change on the UI thread, so the change is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void ShareScreenshot(Pixmap pixmap, String shareText, String title) {
		ByteBuffer pixels = pixmap.getPixels();
		byte[] rgba = new byte[pixels.remaining()];
		// Reading through a duplicate leaves the position of the pixmap's own buffer untouched;
		// the copy stays usable after ScreenshotFactory disposes the pixmap once this call
		// returns.
		pixels.duplicate().get(rgba);
		new ShareImage(rgba, pixmap.getWidth(), pixmap.getHeight(), this, shareText, title).Run();
	}

	/** Stores the round and queues the mode's best score for the leaderboards. */
	@Override
	public void saveScore(int cat, int sub, int score) {
		int type = ColorMatchingApplication.getType(cat, sub);
		ScoreDbAdapter mDb = new ScoreDbAdapter(this);
		mDb.open(true);
		mDb.insertScore(type, score);
		// The best is read after the insert, so it already counts this round: for category 0,
		// where lower wins, rounds of 12 and then 9 store 9.
		ColorMatchingApplication.hsiList.put(type, mDb.fetchBestScore(type, cat));
		mDb.close();
	}

	@Override
	public int getBestScore(int cat, int sub) {
		ScoreDbAdapter mDb = new ScoreDbAdapter(this);
		// Read-only access is enough here; a mode with no rounds gives 0.
		mDb.open(false);
		int best = mDb.fetchBestScore(ColorMatchingApplication.getType(cat, sub), cat);
		mDb.close();
		return best;
	}

	@Override
	public String getCategory(int cat) {
		return ColorMatchingApplication.getCategory(cat);
	}

	@Override
	public String getSubCategory(int cat, int sub) {
		return ColorMatchingApplication.getSubCategory(cat, sub);
	}

	@Override
	public String getMyName() {
		return ColorMatchingApplication.getUser_name();
	}

	@Override
	public String getGameMusicList() {
		return ColorMatchingApplication.getGameMusicList();
	}

	@Override
	public String getSoundMode() {
		return ColorMatchingApplication.getGameSetting(ColorMatchingApplication.SOUND_MODE);
	}

	@Override
	public String getMusic() {
		return ColorMatchingApplication.getGameSetting(ColorMatchingApplication.MUSIC);
	}

	@Override
	public String getSound() {
		return ColorMatchingApplication.getGameSetting(ColorMatchingApplication.SOUND);
	}

	@Override
	public ArrayList<PlayerItem> getFriendTopScores(int cat, int sub) {
		return ColorMatchingApplication.getFriendTopScores(cat, sub);
	}

	@Override
	public void setFriendTopScores(int cat, int sub, ArrayList<PlayerItem> list) {
		ColorMatchingApplication.setFriendTopScores(cat, sub, list);
	}

	@Override
	public Color colorFromHexString(String str) {
		return ColorMatchingApplication.colorFromHexString(str);
	}

	/** HOME: back to the menu. */
	@Override
	public void endgame() {
		finish();
	}
}
