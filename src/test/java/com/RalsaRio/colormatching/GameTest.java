/*
 * Drives rounds of the game, started from menu taps, through Host.GameRun, which runs frames and
 * taps button columns. AppTest.tap picks a right or wrong column. The tests check the screen
 * class, the result screen's texts, best scores saved through ScoreDbAdapter, the ad banner, the
 * share intent, how each mode ends a round, and how a Cube writes its vertices.
 */
package com.RalsaRio.colormatching;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.RalsaRio.start.Host;
import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.screens.GameScreen;
import com.RalsaRio.tapright.screens.GameScreen3D;
import com.RalsaRio.tapright.screens.GameScreenSpaceWalk;
import com.RalsaRio.tapright.screens.ResultScreen;
import com.RalsaRio.tapright.utils.Cube;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class GameTest extends AppTest {

	private static boolean bannerShown(Host.GameRun game) {
		// The banner counts as shown when any text in the game window reads "AD".
		return Host.texts(game.controller.get().getWindow().getDecorView()).contains("AD");
	}

	@Test
	public void aModeOfACategoryRowStartsTheGameWithThatCatAndSub() {
		ActivityController<GameMenuActivity> menu = menu();
		Host.tap(menu.get(), "Goal");
		Host.tap(menu.get(), "30");
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("cat", -1));
		// The Goal row's "30" gives cat 2 and sub 1.
		assertEquals(1, intent.getIntExtra("sub", -1));
	}

	@Test
	public void aRoundEndsOnAWrongTapAndShowsTheSavedScore() throws Exception {
		Host.GameRun game = play(menu(), "Bonus", "8");
		assertFalse(bannerShown(game));
		tap(game, true);
		tap(game, true);
		assertTrue(game.screen() instanceof GameScreenSpaceWalk);
		tap(game, false);
		assertTrue(game.screen() instanceof ResultScreen);
		// Two right taps give a score of 2, read back with type 12 and cat 4.
		assertEquals(2, bestScore(12, 4));
		assertEquals(Arrays.asList("BONUS 8", "2", "BEST: 2", "HOME", "SHARE", "RETRY"), game.texts());
		assertTrue(bannerShown(game));
	}

	@Test
	public void aBeginnerRoundEndedByAWrongTapFailsAndSavesNothing() throws Exception {
		Host.GameRun game = play(menu(), "Beginner", "25");
		tap(game, false); // before the clock runs a wrong tap is ignored
		assertTrue(game.screen() instanceof GameScreenSpaceWalk);
		tap(game, true);
		tap(game, false);
		assertEquals(Arrays.asList("BEGINNER 25", "Failed", "HOME", "SHARE", "RETRY"), game.texts());
		// A failed Beginner round leaves the best score at 0.
		assertEquals(0, bestScore(0, 0));
	}

	@Test
	public void aGoalRoundEndsWhenItsTimeIsUp() throws Exception {
		Host.GameRun game = play(menu(), "Goal", "15");
		tap(game, true);
		tap(game, true);
		// After 14000 ms of frames the 15-second round is still playing; 1500 ms more ends it.
		game.frames(14000);
		assertTrue(game.screen() instanceof GameScreenSpaceWalk);
		game.frames(1500);
		assertEquals(Arrays.asList("GOAL 15", "2", "BEST: 2", "HOME", "SHARE", "RETRY"), game.texts());
	}

	@Test
	public void retryPlaysAgainAndHomeEndsTheGame() throws Exception {
		Host.GameRun game = play(menu(), "Bonus", "10");
		tap(game, true);
		tap(game, false);
		game.tapButton("RETRY");
		// RETRY starts a fresh play screen without the banner, and the next score is 2, not added
		// to the earlier 1.
		assertTrue(game.screen() instanceof GameScreenSpaceWalk);
		assertFalse(bannerShown(game));
		tap(game, true);
		tap(game, true);
		tap(game, false);
		assertEquals("2", game.texts().get(1));
		assertFalse(game.controller.get().isFinishing());
		game.tapButton("HOME");
		// HOME finishes the game activity.
		assertTrue(game.controller.get().isFinishing());
		game.close();
	}

	@Test
	public void shareStartsAChooserWithTheSavedScreenshot() throws Exception {
		Host.GameRun game = play(menu(), "Bonus", "12");
		tap(game, true);
		tap(game, false);
		game.tapButton("SHARE");
		Intent chooser = shadowOf(game.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("I scored 1 in BONUS 12."));
		Uri shot = send.getParcelableExtra(Intent.EXTRA_STREAM);
		InputStream jpeg = app.getContentResolver().openInputStream(shot);
		// A JPEG stream begins with the bytes FF D8, its start-of-image marker.
		assertEquals(0xff, jpeg.read());
		assertEquals(0xd8, jpeg.read());
	}

	@Test
	public void aCubeWritesItsOwnVerticesOnly() {
		VertexAttributes attributes = new VertexAttributes(VertexAttribute.Position(), VertexAttribute.ColorUnpacked(),
				VertexAttribute.Normal());
		// Position (3), unpacked colour (4) and normal (3) give 40 bytes, so stride is 10 floats
		// and one box of 24 vertices spans 240 floats.
		int stride = attributes.vertexSize / 4, box = 24 * stride;
		float[] vertices = new float[3 * box];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = i % 3 == 0 ? -0.5f : 0.5f;
		float[] before = vertices.clone();
		Cube cube = new Cube(0, 0, 0, 2, 4, 6, 1, attributes, vertices);
		cube.translateTo(10, 20, 30);
		cube.setColor(Color.RED);
		// Only the second box may change: its positions become centre plus or minus half the size.
		// For example, index 240 starts at -0.5, so x becomes 10 - 1 = 9. Its colour slots become
		// red (1, 0, 0, 1).
		cube.update(vertices);
		for (int i = 0; i < vertices.length; i++) {
			int v = i % stride;
			if (i < box || i >= 2 * box || v >= 7)
				assertEquals("index " + i, before[i], vertices[i], 0); // other boxes and normals stay
			else if (v < 3)
				assertEquals(new float[] { 10, 20, 30 }[v] + Math.signum(before[i]) * new float[] { 1, 2, 3 }[v], vertices[i], 0);
			else
				assertEquals(new float[] { 1, 0, 0, 1 }[v - 3], vertices[i], 0);
		}
		assertEquals(30, cube.getPosition().z, 0);
	}

	@Test
	public void theModesEndTheirRounds() throws Exception {
		// Speed: once started, the rows run past the buttons
		Host.GameRun game = play(menu(), "Speed", "Slow");
		// One right tap starts Speed, and within 2000 ms of frames the rows end the round with a
		// score of 1.
		tap(game, true);
		game.frames(2000);
		assertEquals(Arrays.asList("SPEED Slow", "1", "BEST: 1"), game.texts().subList(0, 3));
		game.close();
		// Bonus: fewer rows than the cycle goal when a cycle ends
		game = play(menu(), "Bonus", "8");
		tap(game, true);
		// Bonus 8 with one tap is still playing after 7000 ms and has ended 1500 ms later.
		game.frames(7000);
		assertTrue(game.screen() instanceof GameScreenSpaceWalk);
		game.frames(1500);
		assertEquals(Arrays.asList("BONUS 8", "1", "BEST: 1"), game.texts().subList(0, 3));
		game.close();
		// Beginner: the last row ends the round with its time, not failed
		game = play(menu(), "Beginner", "25");
		// All 25 rows tapped right end Beginner with a time shown with three decimals, and a best
		// above zero is saved.
		for (int i = 0; i < 25; i++)
			tap(game, true);
		assertTrue(game.texts().get(1).matches("\\d+\\.\\d{3}\""));
		assertTrue(bestScore(0, 0) > 0);
	}

	@Test
	public void inMusicModeAGameLeftBeforeItsFirstTapEndsCleanly() throws Exception {
		// Sets the sound mode to "2", which the test name calls music mode.
		ColorMatchingApplication.setGameSetting(ColorMatchingApplication.SOUND_MODE, "2");
		Host.GameRun game = play(menu(), "Bonus", "8");
		game.controller.get().finish();
		game.close();
		// Leaving before the first tap still ends with the activity destroyed.
		assertTrue(game.controller.get().isDestroyed());
		// the earlier play screens, left for the result screen before a tap
		game = play(menu(), "Fun", "5x5");
		TapRight tapRight = (TapRight) Gdx.app.getApplicationListener();
		GameScreen3D screen3D = new GameScreen3D(tapRight);
		tapRight.setScreen(screen3D);
		boolean fifth = false;
		// Scans a 480 by 800 grid in 4-pixel steps for any point whose object is 4.
		for (int y = 0; y < 800; y += 4)
			for (int x = 0; x < 480; x += 4)
				fifth |= screen3D.getObject(x, y) == 4; // the fifth button column can be tapped
		assertTrue(fifth);
		// The plain play screen is left for the result screen with no tap made, which must still
		// show the mode title.
		tapRight.setScreen(new GameScreen(tapRight));
		tapRight.gotoResultScreen();
		game.frame();
		assertEquals("FUN 5x5", game.texts().get(0));
	}
}
