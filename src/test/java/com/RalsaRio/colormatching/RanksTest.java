/*
 * Drives the game menu under Robolectric by tapping on-screen texts through Host and checks the
 * Ranks tab: the board list, Google Play Games sign-in and score submission, the server's
 * top-player lists and their formats, and PlayerListAdaptor rows. Submitted scores live in the
 * static Games.Leaderboards store, which outlives a single test. Checks therefore take its size
 * first and compare only the entries added after it. ColorMatchingApplication.hsiList is shared
 * the same way.
 */
package com.RalsaRio.colormatching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalsaRio.colormatching.adaptors.PlayerListAdaptor;
import com.RalsaRio.colormatching.item.PlayerItem;
import com.RalsaRio.start.Host;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RanksTest extends AppTest {

	/**
	 * Returns a copy of a board's submitted scores, oldest first, so slicing from a size taken
	 * earlier picks out only the new entries.
	 */
	private static List<Long> submitted(String board) {
		return Games.Leaderboards.submittedScores(board);
	}

	/**
	 * Collects the texts under ll_content in order; each top-player entry yields three texts:
	 * rank, name and formatted score.
	 */
	private static List<String> shown(ActivityController<GameMenuActivity> menu) {
		return Host.texts(menu.get().findViewById(R.id.ll_content));
	}

	/**
	 * The spinner position is a board's type index, as in the Settings lists, so 3, 6 and 9 below
	 * pick boards of other modes.
	 */
	private static void choose(ActivityController<GameMenuActivity> menu, int type) {
		((Spinner) menu.get().findViewById(R.id.leaderboard_category)).setSelection(type);
		settle(menu);
	}

	@Test
	public void theBoardListSignsInSubmitsTheBestScoresAndOpensABoard() {
		saveRound(0, 13000);
		saveRound(0, 11000);
		saveRound(16, 7);
		int before25 = submitted("board_sprint_25").size(), before5x5 = submitted("board_adventure_5x5").size();
		ActivityController<GameMenuActivity> menu = menu();
		Host.tap(menu.get(), "Ranks");
		ListView list = (ListView) menu.get().findViewById(android.R.id.list);
		// One row per board, as the type indexes run from 0 to 18.
		assertEquals(19, list.getCount());
		assertEquals(Arrays.asList("BEGINNER 25", "BEGINNER 50", "BEGINNER 100", "SPEED Slow"), Host.texts(list).subList(0, 4));

		// The first tap opens no board; it signs in, and sign-in sends each saved best: 11000, the
		// lower of the two type 0 times, and 7 for type 16.
		assertTrue(Host.tap(menu.get(), "BEGINNER 25"));
		assertNull(shadowOf(menu.get()).getNextStartedActivity());
		assertEquals(Arrays.asList(11000L), submitted("board_sprint_25").subList(before25, before25 + 1));
		assertEquals(Arrays.asList(7L), submitted("board_adventure_5x5").subList(before5x5, before5x5 + 1));

		// Now that the player is signed in, the same tap opens that board's leaderboard view.
		Host.tap(menu.get(), "BEGINNER 25");
		Intent board = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals("board_sprint_25", board.getStringExtra(Games.LeaderboardsStandIn.EXTRA_LEADERBOARD_ID));
	}

	@Test
	public void aRoundsBestScoreIsSubmittedWhenTheMenuResumes() throws Exception {
		ActivityController<GameMenuActivity> menu = menu();
		Host.tap(menu.get(), "Ranks");
		// Tapping a board signs in first, so the client is connected when the round's score is
		// submitted later.
		Host.tap(menu.get(), "BEGINNER 25");
		Host.tap(menu.get(), "Modes");
		int before = submitted("board_cycle_10").size();
		Host.GameRun game = play(menu, "Bonus", "10");
		// The two taps end the Bonus 10 round with a score of 1, held under type 13 until the menu
		// resumes.
		tap(game, true);
		tap(game, false);
		assertEquals(Integer.valueOf(1), ColorMatchingApplication.hsiList.get(13));
		game.tapButton("HOME");
		game.close();
		menu.restart().resume();
		assertEquals(Arrays.asList(1L), submitted("board_cycle_10").subList(before, before + 1));
		assertTrue(ColorMatchingApplication.hsiList.isEmpty());
	}

	@Test
	public void topPlayersShowsTheServersListOfTheChosenMode() {
		// Type 0 scores are times, so the server ranks them lowest first; after choosing type 6,
		// it ranks counts highest first.
		ActivityController<GameMenuActivity> menu = topPlayers();
		assertEquals(Arrays.asList("1", "Dee Global", "12.100\"", "2", "Bo Friend", "14.250\"", "3", "Cy Friend",
				"16.800\"", "4", "Eve Global", "19.900\""), shown(menu));
		choose(menu, 6);
		assertEquals(Arrays.asList("1", "Eve Global", "61", "2", "Dee Global", "55", "3", "Bo Friend", "40", "4",
				"Cy Friend", "28"), shown(menu));
	}

	@Test
	public void withTheServerDownTheLoadingViewGoesAndTheListStaysEmpty() {
		server.close();
		ActivityController<GameMenuActivity> menu = topPlayers();
		assertEquals(View.GONE, menu.get().findViewById(R.id.fetchingLayout).getVisibility());
		assertEquals(0, ((ListView) menu.get().findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void eachBoardHasTheTypeIndexOfItsMode() {
		// getType(1, 2) gives 5 and getType(5, 3) gives 18, the last of the 19 indexes; the result
		// indexes mLeaderBoards.
		assertEquals(0, ColorMatchingApplication.getType(0, 0));
		assertEquals(5, ColorMatchingApplication.getType(1, 2));
		assertEquals(9, ColorMatchingApplication.getType(3, 0));
		assertEquals(18, ColorMatchingApplication.getType(5, 3));
		assertEquals("board_tick_tock_30", ColorMatchingApplication.mLeaderBoards[ColorMatchingApplication.getType(2, 1)]);
		assertEquals("board_adventure_fun", ColorMatchingApplication.mLeaderBoards[ColorMatchingApplication.getType(5, 3)]);
	}

	@Test
	public void scoresShowInTheirCategorysFormat() {
		ActivityController<GameMenuActivity> menu = topPlayers();
		assertEquals("12.100\"", shown(menu).get(2)); // Beginner: seconds
		choose(menu, 9);
		assertEquals("2.710/s", shown(menu).get(2)); // Challenge: rows per second
		choose(menu, 3);
		assertEquals("52", shown(menu).get(2)); // Speed: a count
	}

	@Test
	public void aPlayerListRowShowsItsOwnPlayerOnly() {
		ActivityController<GameMenuActivity> menu = menu();
		// the list the adapter is made with, and a longer one given later
		PlayerListAdaptor adapter = new PlayerListAdaptor(menu.get(), null, R.layout.player_item,
				new ArrayList<PlayerItem>(), PlayerListAdaptor.RANKING);
		ArrayList<PlayerItem> players = new ArrayList<PlayerItem>();
		for (String name : new String[] { "Bo Friend", "Cy Friend" }) {
			PlayerItem player = new PlayerItem();
			player.name = name;
			player.fb_id = "1002";
			// Both players share one fb_id, so only the row position can tell them apart.
			players.add(player);
		}
		players.get(0).score = "33";
		adapter.changeData(players);
		assertEquals(2, adapter.getCount());
		// the first row's view, reused for the second player, who has no score
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("Cy Friend", ((TextView) row.findViewById(R.id.textView_pn)).getText().toString());
		// The reused view held 33 from the first row; the empty text shows the score is cleared
		// rather than left behind.
		assertEquals("", ((TextView) row.findViewById(R.id.textView_score)).getText().toString());
	}
}
