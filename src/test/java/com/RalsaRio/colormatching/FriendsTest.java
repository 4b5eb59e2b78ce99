package com.RalsaRio.colormatching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FriendsTest extends AppTest {

	/** Friends, with a session of the player of token, until the friends' list is shown. */
	private ActivityController<GameMenuActivity> friends(String token) {
		ActivityController<GameMenuActivity> menu = topPlayers();
		Host.login(menu.get(), token);
		Host.tap(menu.get(), "Friends");
		// the sign-up's answer shows the list again, with or without a login
		Host.waitFor(() -> menu.get().findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
		return menu;
	}

	private static String invite(ActivityController<GameMenuActivity> menu) {
		return ((TextView) menu.get().findViewById(R.id.textView_fb)).getText().toString();
	}

	@Test
	public void withoutASessionFriendsStartsTheFacebookLogin() {
		ActivityController<GameMenuActivity> menu = topPlayers();
		Host.tap(menu.get(), "Friends");
		assertEquals(LoginActivity.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Sign In", invite(menu));
	}

	@Test
	public void withASessionFriendsRegistersListsTheFriendsAndInvites() {
		ActivityController<GameMenuActivity> menu = friends(Host.TOKEN);
		assertTrue(ColorMatchingApplication.isLogin());
		assertEquals("Ann Player", ColorMatchingApplication.getUser_name());
		assertEquals("1001", ColorMatchingApplication.getFb_id());
		assertEquals(10, ColorMatchingApplication.getUser_id().length());
		List<String> list = Host.texts(menu.get().findViewById(R.id.ll_content));
		assertEquals(Arrays.asList("1", "Bo Friend", "14.250\"", "2", "Cy Friend", "16.800\""), list);
		assertEquals("INVITE NOW", invite(menu));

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
		Host.GameRun game = play(menu, "Bonus", "8");
		Host.waitFor(() -> ColorMatchingApplication.getFriendTopScores(4, 0) != null);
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
		app.setFriends(null);
		Robolectric.buildActivity(GameMenuActivity.class).create(saved);
		assertEquals(3, app.getFriends().size());
		assertEquals("Bo Friend", app.getFriends().get(0).getName());
	}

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
	}

	@Test
	public void aSignUpAnswerWithoutItsNameStoresNoLogin() {
		ActivityController<GameMenuActivity> menu = friends("token-noname");
		assertFalse(ColorMatchingApplication.isLogin());
		assertEquals("", ColorMatchingApplication.getUser_id());
		assertEquals("Sign In", invite(menu));
	}
}
