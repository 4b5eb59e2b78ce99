/*
 * Drives the menu's Settings tab by tapping texts and reads back its ScoreItem lists, whose
 * contents depend on rounds saved beforehand. It also checks that sound choices reach the game and
 * the stored settings, and that HttpUtils.post reaches the local server's request log.
 */
package com.RalsaRio.colormatching;

import static com.RalsaRio.start.Host.field;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.RalsaRio.colormatching.item.ScoreItem;
import com.RalsaRio.colormatching.utils.HttpUtils;
import com.RalsaRio.start.Host;
import com.badlogic.gdx.audio.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SettingsTabTest extends AppTest {

	/** The rows of the list that the tab shows, as "title score". */
	private static List<String> rows(ActivityController<GameMenuActivity> menu) {
		// The fragment now in the container is whichever list the taps opened, and its list
		// adapter holds ScoreItems.
		Fragment shown = menu.get().getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer);
		ListAdapter adapter = ((ListView) shown.getView().findViewById(android.R.id.list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((ScoreItem) adapter.getItem(i)).title + " " + ((ScoreItem) adapter.getItem(i)).score);
		return rows;
	}

	private ActivityController<GameMenuActivity> open(String... taps) {
		ActivityController<GameMenuActivity> menu = menu();
		Host.tap(menu.get(), "Settings");
		for (String text : taps)
			assertTrue(text, Host.tap(menu.get(), text));
		Host.settle(200);
		return menu;
	}

	@Test
	public void gamesPlayedCountsTheRoundsOfEachMode() {
		saveRound(3, 10);
		saveRound(3, 12);
		saveRound(13, 9);
		// Every type gets a row, played or not: type 3 counts 2, type 13 counts 1, and the rest
		// count 0.
		List<String> rows = rows(open("Games Played"));
		assertEquals(19, rows.size());
		assertEquals("Beginner 25 0", rows.get(0));
		assertEquals("Speed Slow 2", rows.get(3));
		assertEquals("Bonus 10 1", rows.get(13));
		assertEquals("Fun Random 0", rows.get(18));
	}

	@Test
	public void bestScoresListsThePlayedModesInTheirFormats() {
		// Only played types are listed, in type order rather than save order. Type 0's best is the
		// lower time, 12345, shown as 12.345". Type 3's best is the higher count, 42. Type 9's
		// 2500 shows as 2.500/s.
		saveRound(0, 15000);
		saveRound(0, 12345);
		saveRound(9, 2500);
		saveRound(3, 42);
		saveRound(3, 40);
		assertEquals(Arrays.asList("Beginner 25 12.345\"", "Speed Slow 42", "Challenge Slow 2.500/s"),
				rows(open("Best Scores")));
	}

	@Test
	public void soundSettingsReachTheGameAndTheRanksTab() throws Exception {
		ActivityController<GameMenuActivity> menu = open("Sound Settings", "Sound Mode", "Music");
		assertEquals("2", ColorMatchingApplication.getGameSetting("sound_mode"));
		assertTrue(Host.texts(Host.front(menu.get())).contains("Music"));
		Host.tap(menu.get(), "Music Track");
		Host.tap(menu.get(), "Tic Toc");
		Host.tap(menu.get(), "Leaderboards Mode");
		Host.tap(menu.get(), "Top players");
		Host.tap(menu.get(), "Ranks");
		assertTrue(menu.get().getSupportFragmentManager().findFragmentById(R.id.fragmentcontainer) instanceof LeaderBoardFragment);

		Host.tap(menu.get(), "Modes");
		Host.GameRun game = play(menu, "Bonus", "8");
		// The track chosen in Settings is what the game screen plays once the round is under way.
		tap(game, true);
		Music track = (Music) field(game.screen(), "currentItem");
		assertTrue(track.isPlaying());
		assertEquals("tictoc", ColorMatchingApplication.getGameSetting("music"));
	}

	@Test
	public void theBestScoreIsTheLowestTimeOrTheHighestCountAndZeroWithoutRounds() {
		saveRound(1, 20000);
		saveRound(1, 18000);
		saveRound(4, 30);
		saveRound(4, 35);
		saveRound(9, 1900);
		saveRound(9, 2100);
		// Type 1 keeps the lowest value, 18000, because its scores are times. Types 4 and 9 keep
		// the highest, 35 and 2100. A type with no rounds gives 0.
		assertEquals(18000, bestScore(1, 0));
		assertEquals(35, bestScore(4, 1));
		assertEquals(2100, bestScore(9, 3));
		assertEquals(0, bestScore(2, 0));
		assertEquals(0, bestScore(5, 1));
	}

	@Test
	public void httpPostSendsTheFormAsUtf8AndTheCookie() throws Exception {
		Hashtable<String, String> form = new Hashtable<String, String>();
		form.put("fb_id", "2001");
		form.put("name", "Zoë & Ñico=1");
		// The name contains & and =, which the server would split on unless post percent-encodes
		// them. The server echoes the name back as n, so a match proves both the encoding and the
		// UTF-8 round trip.
		String answer = HttpUtils.post("https://www.game-scores.example/api/SignUpColorMatchingFB.php", form, "sdir=abc;h=1");
		assertEquals("Zoë & Ñico=1", new JSONObject(answer).getString("n"));
		assertTrue(server.log.contains("POST /api/SignUpColorMatchingFB.php Cookie: sdir=abc;h=1"));
		// The server parses type as a number when ranking, so it is sent. With a null cookie, the
		// log entry has no Cookie part, as the exact string checked next needs.
		HttpUtils.post("https://www.game-scores.example/api/fetchCMTopList.php", new Hashtable<String, String>() {{
			put("type", "0");
		}}, null);
		assertTrue(server.log.contains("POST /api/fetchCMTopList.php"));
	}

	@Test(expected = IOException.class)
	public void aFailedPostThrows() throws Exception {
		// A closed server refuses the connection, and post lets the IOException out.
		server.close();
		HttpUtils.post("https://www.game-scores.example/api/fetchCMTopList.php", new Hashtable<String, String>(), null);
	}
}
