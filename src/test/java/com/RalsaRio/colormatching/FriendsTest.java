package com.RalsaRio.colormatching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.RalsaRio.start.Host;
import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.item.PlayerItem;
import com.badlogic.gdx.Gdx;
import com.facebook.LoginActivity;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class FriendsTest extends AppTest {

	/** Friends, with a session of the player of token, until the friends' list is shown. */
	private ActivityController<GameMenuActivity> friends(String token) {
		// topPlayers opens Ranks and waits until its spinner is gone, so the Friends tab can be
		// tapped.
		ActivityController<GameMenuActivity> menu = topPlayers();
		// Logging in before Friends sends the tap down the session path; without a session the tap
		// starts the login activity instead, as the first test shows.
		Host.login(menu.get(), token);
		Host.tap(menu.get(), "Friends");
		// the sign-up's answer shows the list again, with or without a login
		Host.waitFor(() -> menu.get().findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
		return menu;
	}

	/**
	 * Reads the invite label, which is "Sign In" when no login is stored and "INVITE NOW" once one
	 * is.
	 */
	private static String invite(ActivityController<GameMenuActivity> menu) {
		return ((TextView) menu.get().findViewById(R.id.textView_fb)).getText().toString();
	}

	@Test
	public void withoutASessionFriendsStartsTheFacebookLogin() {
		ActivityController<GameMenuActivity> menu = topPlayers();
		Host.tap(menu.get(), "Friends");
		// No Host.login ran, so the tap's only outcome is a started login activity.
		assertEquals(LoginActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Sign In", invite(menu));
	}

	@Test
	public void withASessionFriendsRegistersListsTheFriendsAndInvites() {
		ActivityController<GameMenuActivity> menu = friends(Host.TOKEN);
		assertTrue(ColorMatchingApplication.isLogin());
		assertEquals("Ann Player", ColorMatchingApplication.getUser_name());
		assertEquals("1001", ColorMatchingApplication.getFb_id());
		// Only the length of the stored user id is fixed here, not its value.
		assertEquals(10, ColorMatchingApplication.getUser_id().length());
		List<String> list = Host.texts(menu.get().findViewById(R.id.ll_content));
		// Each friend gives three rows: place, name and time. A stored score such as 14250 shows
		// as 14.250".
		assertEquals(Arrays.asList("1", "Bo Friend", "14.250\"", "2", "Cy Friend", "16.800\""), list);
		assertEquals("INVITE NOW", invite(menu));

		// Going to Global and back to Friends must reuse the stored login: the count below allows
		// a single sign-up post, and the friends request must carry the app's cookie string.
		Host.tap(menu.get(), "Global");
		settle(menu);
		Host.tap(menu.get(), "Friends");
		settle(menu);
		assertEquals(1, requests("/api/SignUpColorMatchingFB.php"));
		assertTrue(server.log.contains("POST /api/ColorMatchingFBFriends.php Cookie: "
				+ ColorMatchingApplication.getCookieString()));
		assertEquals(list, Host.texts(menu.get().findViewById(R.id.ll_content)));

		Host.tap(menu.get(), "INVITE NOW");
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
	}

	@Test
	public void loggedInTheResultShowsTheFriendsTopScoresWithThePlayersPlace() throws Exception {
		ActivityController<GameMenuActivity> menu = friends(Host.TOKEN);
		Host.tap(menu.get(), "Modes");
		// The wait reads cat 4, sub 0, the pair this test uses for the Bonus 8 round, so the
		// result screen has the friends' scores before the round ends.
		Host.GameRun game = play(menu, "Bonus", "8");
		Host.waitFor(() -> ColorMatchingApplication.getFriendTopScores(4, 0) != null);
		// Three right taps and then a wrong one end the round with a score of 3, which ranks below
		// Bo Friend's 33.
		for (int i = 0; i < 3; i++)
			tap(game, true);
		tap(game, false);
		List<String> texts = game.texts();
		assertEquals(Arrays.asList("HIGH SCORES", " 1. Bo Friend", " 33", " 2. Ann Player", " 3"), texts.subList(0, 5));
	}

	@Test
	public void theMenuKeepsTheFriendsAcrossItsRecreation() {
		ActivityController<GameMenuActivity> menu = friends(Host.TOKEN);
		Bundle saved = new Bundle();
		menu.saveInstanceState(saved);
		// With the app's copy cleared, only the saved bundle can give the recreated menu its three
		// friends.
		app.setFriends(null);
		Robolectric.buildActivity(GameMenuActivity.class).create(saved);
		assertEquals(3, app.getFriends().size());
		assertEquals("Bo Friend", app.getFriends().get(0).getName());
	}

	/**
	 * Builds the friends' list from name/score pairs: an even count of strings is needed, since
	 * each item reads friends[i + 1]. It starts MainActivity directly with cat and sub, sets the
	 * score and jumps to the result screen, and one frame lays it out. The returned texts run from
	 * just after the heading at index 0 up to the category title line, such as "BONUS 8".
	 */
	private List<String> result(int cat, int sub, int score, String... friends) throws Exception {
		ArrayList<PlayerItem> list = new ArrayList<PlayerItem>();
		for (int i = 0; i < friends.length; i += 2) {
			PlayerItem item = new PlayerItem();
			item.name = friends[i];
			item.score = friends[i + 1];
			list.add(item);
		}
		ColorMatchingApplication.setFriendTopScores(cat, sub, list);
		Host.GameRun game = new Host.GameRun(new Intent(app, MainActivity.class).putExtra("cat", cat).putExtra("sub", sub));
		TapRight tapRight = (TapRight) Gdx.app.getApplicationListener();
		tapRight.setCurrentScore(score);
		tapRight.gotoResultScreen();
		game.frame();
		List<String> texts = game.texts();
		return texts.subList(1, texts.indexOf(tapRight.getCategory(cat).toUpperCase() + " " + tapRight.getSubCategory(cat, sub)));
	}

	@Test
	public void theResultMergesThePlayersScoreIntoTheFriendsList() throws Exception {
		// The player's rows take this name, which is how the merge below recognises the player's
		// own entry.
		ColorMatchingApplication.setName("Ann Player");
		// category 0 ranks lower times first
		assertEquals(Arrays.asList(" 1. Bo Friend", " 14.250\"", " 2. Ann Player", " 15.000\""),
				result(0, 0, 15000, "Bo Friend", "14250", "Cy Friend", "16800"));
		// the player's own entry is replaced, not repeated
		assertEquals(Arrays.asList(" 1. Bo Friend", " 10", " 2. Ann Player", " 8"),
				result(4, 1, 8, "Bo Friend", "10", "Ann Player", "5"));
		// at most two rows
		assertEquals(Arrays.asList(" 1. Ann Player", " 20", " 2. Bo Friend", " 10"),
				result(4, 2, 20, "Bo Friend", "10", "Cy Friend", "8"));
		// the player's own entry below the friend beaten goes
		assertEquals(Arrays.asList(" 1. Ann Player", " 12", " 2. Bo Friend", " 10"),
				result(4, 0, 12, "Bo Friend", "10", "Cy Friend", "8", "Ann Player", "5"));
	}

	@Test
	public void aSignUpAnswerWithoutItsNameStoresNoLogin() {
		// friends() still returns, because the sign-up answer shows the list again with or without
		// a login.
		ActivityController<GameMenuActivity> menu = friends("token-noname");
		assertFalse(ColorMatchingApplication.isLogin());
		assertEquals("", ColorMatchingApplication.getUser_id());
		assertEquals("Sign In", invite(menu));
	}

	@Test
	public void friendsTopScoresFetchedTogetherKeepTheirModes() throws Exception {
		friends(Host.TOKEN);
		// both fetches start before either task posts
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks are collected instead of run, so both fetches are created before either posts its
		// answer.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		app.fetchFriendTopScores(ColorMatchingApplication.getType(0, 0));
		app.fetchFriendTopScores(ColorMatchingApplication.getType(4, 0));
		// null restores the default executor, so later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Each held task runs on its own thread, so the two fetches overlap. The checks then
		// require 14250 under cat 0 and 33 under cat 4, each list stored under its own mode.
		for (Runnable task : held)
			new Thread(task).start();
		assertTrue(Host.waitFor(() -> ColorMatchingApplication.getFriendTopScores(0, 0) != null
				&& ColorMatchingApplication.getFriendTopScores(4, 0) != null));
		assertEquals("14250", ColorMatchingApplication.getFriendTopScores(0, 0).get(0).score);
		assertEquals("33", ColorMatchingApplication.getFriendTopScores(4, 0).get(0).score);
	}

	@Test
	public void leavingTheRanksTabBeforeTheFriendsAnswerEndsTheirFlow() throws Exception {
		ActivityController<GameMenuActivity> menu = topPlayers();
		Host.login(menu.get(), Host.TOKEN);
		List<Thread> tasks = new CopyOnWriteArrayList<Thread>();
		// Each task starts at once on a new thread, so the friends fetch runs while the main
		// looper is still paused.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.add(new Thread(task));
			tasks.get(tasks.size() - 1).start();
		});
		Host.tap(menu.get(), "Friends");
		// Leaving for Modes right after Friends, before any answer has been handled, is what this
		// test is about.
		Host.tap(menu.get(), "Modes");
		assertTrue(Host.waitFor(() -> server.log.contains("GET /me/friends")));
		for (Thread task : tasks)
			task.join(); // the answer waits for the main looper
		Host.idle();
		// No sign-up was posted after the tab was left, and the Modes content, with "Beginner", is
		// still shown.
		assertEquals(0, requests("/api/SignUpColorMatchingFB.php"));
		assertTrue(Host.texts(menu.get().findViewById(R.id.fragmentcontainer)).contains("Beginner"));
	}

	/** Shows fragment in the menu's container, on the back stack. */
	private static void show(ActivityController<GameMenuActivity> menu, Fragment fragment) {
		FragmentManager fm = menu.get().getSupportFragmentManager();
		// The back stack entry lets popBackStackImmediate bring the fragment back, and
		// executePendingTransactions makes getView usable at once.
		fm.beginTransaction().replace(R.id.fragmentcontainer, fragment).addToBackStack(null).commit();
		fm.executePendingTransactions();
	}

	@Test
	public void aProfileWithoutAFacebookIdShowsOneSetOfScoresAlsoAfterBack() {
		ActivityController<GameMenuActivity> menu = menu();
		Bundle args = new Bundle();
		// No Facebook id is passed, only a user id and a name.
		args.putString("user_id", "bofriend01");
		args.putString("user_name", "Bo Friend");
		FragmentProfile profile = new FragmentProfile();
		profile.setArguments(args);
		show(menu, profile);
		final ListView list = (ListView) profile.getView().findViewById(android.R.id.list);
		assertTrue(Host.waitFor(() -> list.getCount() > 0));
		int rows = list.getCount();
		// away and Back: the profile's view is made again and fetches again
		show(menu, new Fragment());
		menu.get().getSupportFragmentManager().popBackStackImmediate();
		final ListView again = (ListView) profile.getView().findViewById(android.R.id.list);
		// A one-element array, because the anonymous observer can only capture an effectively
		// final variable.
		final boolean[] changed = new boolean[1];
		again.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0] = true;
			}
		});
		assertTrue(Host.waitFor(() -> changed[0]));
		// After the second fetch the row count must equal the first, with one set of scores and
		// not two.
		assertEquals(rows, again.getCount());
	}

	@Test
	public void aFailedFriendListEndsWithTheNoFriendLayout() {
		ActivityController<GameMenuActivity> menu = menu();
		// The friends request made with this token is expected to fail, so the fragment must still
		// end its spinner.
		Host.login(menu.get(), "token-unknown");
		FriendFragment friends = new FriendFragment();
		show(menu, friends);
		assertTrue(Host.waitFor(() -> friends.getView().findViewById(R.id.fetchingLayout).getVisibility() == View.GONE));
		assertEquals(View.VISIBLE, friends.getView().findViewById(R.id.nofriendLayout).getVisibility());
	}
}
