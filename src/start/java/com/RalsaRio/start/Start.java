package com.RalsaRio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.RalsaRio.colormatching.GameMenuActivity;
import com.RalsaRio.colormatching.MainActivity;
import com.RalsaRio.standin.StandInServer;
import com.RalsaRio.tapright.screens.GameScreenSpaceWalk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the app here, where Robolectric is the host: the stand-in servers on 127.0.0.1, the
 * network stand-in, then the manifest's launcher activity. Each argument is a step: a word taps
 * the view that shows it ("Ranks", "Beginner", "25"); "login" opens a Facebook session as a
 * finished Facebook login would; "sent" sends Facebook's open request dialog; while the game
 * shows, a number taps that button column, and "wait" draws a second of frames. At the end it
 * prints the texts on the screen (while a round is played, the play screen as text) and writes a
 * PNG of the window (target/screen.png). With the steps "-", it reads steps from standard input a
 * line at a time and prints the screen after each line, until "quit".
 *
 * mvn -q test-compile exec:exec -Dsteps="Beginner 25 0 1 2 3"
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.steps", String.join(" ", args).trim());
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private ActivityController<GameMenuActivity> menu;
	private Host.GameRun game;

	@Test
	public void run() throws Exception {
		Host.prepare();
		try (StandInServer servers = StandInServer.start()) {
			menu = Robolectric.buildActivity(GameMenuActivity.class).setup();
			Host.idle();
			String steps = System.getProperty("start.steps", "");
			if (steps.equals("-")) {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null && steps(line))
					print();
			} else {
				steps(steps);
			}
			print();
			png(Host.front(shown()), new File("target/screen.png"));
		}
	}

	/** Takes the steps of one line; false at "quit". */
	private boolean steps(String line) throws Exception {
		for (String step : line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+")) {
			if (step.equals("quit"))
				return false;
			shown();
			boolean done;
			if (step.equals("login")) {
				done = Host.login(menu.get(), Host.TOKEN).isOpened();
			} else if (step.equals("sent")) {
				done = game == null && Host.sent();
			} else if (game != null && step.equals("wait")) {
				game.frames(1000);
				done = true;
			} else if (game != null && step.matches("\\d")) {
				// a frame first, so that a round whose time is up ends before the tap
				game.frame();
				done = game.tapColumn(Integer.parseInt(step));
				game.frames(100);
			} else if (game != null) {
				done = game.tapButton(step);
			} else {
				done = Host.tap(menu.get(), step.replace('_', ' '));
				Host.settle(500);
				Intent next = shadowOf(menu.get()).getNextStartedActivity();
				if (next != null && next.getComponent() != null
						&& MainActivity.class.getName().equals(next.getComponent().getClassName())) {
					menu.pause().stop();
					game = new Host.GameRun(next);
				} else if (next != null) {
					System.out.println("started " + next + " " + next.getExtras());
				}
			}
			System.out.println((done ? "step " : "step not possible: ") + step);
		}
		return true;
	}

	/** The activity on the screen; a game that has finished goes back to the menu. */
	private Activity shown() {
		if (game != null && game.controller.get().isFinishing()) {
			game.close();
			game = null;
			menu.restart().resume();
			Host.idle();
		}
		return game != null ? game.controller.get() : menu.get();
	}

	/** Prints the screen's texts, or the play screen as text while a round is played. */
	private void print() throws Exception {
		Activity shown = shown();
		boolean playing = game != null && game.screen() instanceof GameScreenSpaceWalk;
		List<String> texts = playing ? game.board() : game != null ? game.texts() : Host.texts(Host.front(shown));
		System.out.println("screen: " + shown.getClass().getSimpleName() + (playing ? " (playing)" : ""));
		for (String text : texts)
			System.out.println("  " + text.replace('\n', ' '));
	}

	private static void png(View root, File out) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("wrote " + out.getAbsolutePath());
	}
}
