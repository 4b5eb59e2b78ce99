package com.RalsaRio.colormatching;

import static com.RalsaRio.start.Host.field;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.RalsaRio.colormatching.utils.ScoreDbAdapter;
import com.RalsaRio.standin.StandInServer;
import com.RalsaRio.start.Host;
import com.RalsaRio.tapright.utils.Cube;
import com.badlogic.gdx.graphics.Color;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/** The app under its host, with the stand-in servers; app-wide static state is reset after each test. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	protected StandInServer server;
	protected ColorMatchingApplication app;

	@Before
	public void startHost() throws Exception {
		Host.prepare();
		server = StandInServer.start();
		app = (ColorMatchingApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void resetApp() {
		server.close();
		ColorMatchingApplication.prefs = null;
		ColorMatchingApplication.hsiList.clear();
		ColorMatchingApplication.topScores.clear();
		// the SDK keeps its first context, and with it the token cache, for the whole run
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	protected ActivityController<GameMenuActivity> menu() {
		ActivityController<GameMenuActivity> menu = Robolectric.buildActivity(GameMenuActivity.class).setup();
		Host.idle();
		return menu;
	}

	/** The Ranks tab in leaderboards mode "2", once its first list has come. */
	protected ActivityController<GameMenuActivity> topPlayers() {
		ColorMatchingApplication.setGameSetting(ColorMatchingApplication.LEADERBOARDS_MODE, "2");
		ActivityController<GameMenuActivity> menu = menu();
		Host.tap(menu.get(), "Ranks");
		settle(menu);
		return menu;
	}

	/** Waits out the list's requests: the spinner asks once more after its first layout. */
	protected static void settle(ActivityController<GameMenuActivity> menu) {
		do
			Host.settle(300);
		while (menu.get().findViewById(R.id.fetchingLayout).getVisibility() != View.GONE);
	}

	/** How many requests the app has posted to the stand-in's path. */
	protected int requests(String path) {
		int n = 0;
		for (String line : server.log)
			n += line.startsWith("POST " + path) ? 1 : 0;
		return n;
	}

	protected void saveRound(int type, int score) {
		ScoreDbAdapter db = new ScoreDbAdapter(app).open(true);
		db.insertScore(type, score);
		db.close();
	}

	protected int bestScore(int type, int cat) {
		ScoreDbAdapter db = new ScoreDbAdapter(app).open(false);
		int best = db.fetchBestScore(type, cat);
		db.close();
		return best;
	}

	/** Taps a category row and one of its modes, and runs the game that the menu starts. */
	protected Host.GameRun play(ActivityController<GameMenuActivity> menu, String category, String mode) {
		Host.tap(menu.get(), category);
		Host.tap(menu.get(), mode);
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		menu.pause().stop();
		return new Host.GameRun(intent);
	}

	/** Taps the button matching the tile to tap (right), or one matching no tile of that row. */
	protected static void tap(Host.GameRun game, boolean right) throws Exception {
		Cube[] tiles = (Cube[]) field(game.screen(), "tiles");
		int n = (Integer) field(game.screen(), "NUM_COLUMNS");
		for (int j = 0; j < n; j++) {
			boolean matches = false;
			for (int k = n; k < 2 * n; k++)
				matches |= !tiles[k].getColor().equals(Color.WHITE) && tiles[k].getColor().equals(tiles[j].getColor());
			if (matches == right) {
				game.tapColumn(j);
				return;
			}
		}
		throw new AssertionError("no such column");
	}
}
