package com.RalsaRio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.RalsaRio.colormatching.MainActivity;
import com.RalsaRio.standin.GLStandIn;
import com.RalsaRio.standin.StandInRouting;
import com.RalsaRio.tapright.screens.GameScreenSpaceWalk;
import com.RalsaRio.tapright.utils.Cube;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, under Robolectric: what a device and a player's fingers would do. Views are
 * tapped by the text they show, the game gets frames from the GL stand-in and taps as touch
 * events on its view.
 */
public final class Host {
	/** The access token of the stand-in's player "Ann Player", as a finished Facebook login gives it. */
	public static final String TOKEN = "token-ann";

	private Host() {
	}

	/** Network stand-in and media: once per run or test, before the app starts. */
	public static void prepare() {
		StandInRouting.install();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a Facebook session from a stand-in player's token, as a finished login would. */
	public static Session login(Activity activity, String token) {
		final AtomicBoolean opened = new AtomicBoolean();
		Session session = Session.openActiveSessionWithAccessToken(activity,
				AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER,
						Arrays.asList("email", "user_friends")),
				new Session.StatusCallback() {
					@Override
					public void call(Session s, SessionState state, Exception exception) {
						opened.set(s.isOpened());
					}
				});
		waitFor(opened::get);
		return session;
	}

	public interface Condition {
		boolean holds();
	}

	/** Idles the main looper until the condition holds (background requests are real threads). */
	public static boolean waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.holds())
				return true;
			settle(20);
		}
		return false;
	}

	/** Lets ms of real time pass for the app's threads, advancing the main looper with it. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			SystemClock.sleep(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			idle();
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Finishes Facebook's showing request dialog as its page does when the player sends the request
	 * to a friend: the dialog's web view is redirected to fbconnect://success. False when none shows.
	 */
	public static boolean sent() throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof WebDialog) || !dialog.isShowing())
			return false;
		WebView web = (WebView) field(dialog, "webView");
		JSONArray friends = Request.newMyFriendsRequest(Session.getActiveSession(), null).executeAndWait()
				.getGraphObject().getInnerJSONObject().getJSONArray("data");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?request="
				+ System.currentTimeMillis() + "&to[0]=" + friends.getJSONObject(0).getString("id"));
		idle();
		return true;
	}

	/** A field of the app's object, private or not, as a reader of the device's memory sees it. */
	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The window a tap reaches: the showing dialog, else the activity. */
	public static View front(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			return dialog.getWindow().getDecorView();
		return activity.getWindow().getDecorView();
	}

	/**
	 * Taps the visible view that shows text: the nearest list row or clickable view around it.
	 * False when nothing shows it.
	 */
	public static boolean tap(Activity activity, String text) {
		View view = find(front(activity), text);
		if (view == null)
			return tapListItem(front(activity), text);
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
		}
		idle();
		return true;
	}

	/** Taps a list's item that shows text, scrolled out of sight. */
	private static boolean tapListItem(View view, String text) {
		if (view instanceof AdapterView && view.isShown()) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++)
				if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
					idle();
					return true;
				}
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tapListItem(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static View find(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts that the window shows, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				texts.add(((TextView) view).getText().toString());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** MainActivity as the device runs it: a surface of 480 x 800, frames and touches. */
	public static class GameRun {
		public final ActivityController<MainActivity> controller;
		public final AndroidGraphics graphics;
		/** The names of the six colours that the play screen's initColors sets, by RRGGBBAA. */
		private static final Map<String, String> COLORS = Map.of("4dcbf7ff", "blue", "9fe123ff", "green",
				"f6a30cff", "orange", "b12ad1ff", "purple", "f62459ff", "red", "615d5aff", "grey");
		private final GL10 gl10 = GLStandIn.noop(GL10.class);

		public GameRun(Intent intent) {
			controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
			graphics = (AndroidGraphics) controller.get().getGraphics();
			graphics.setGL20(GLStandIn.gl20());
			graphics.onSurfaceChanged(gl10, 480, 800);
			frame();
		}

		public void frame() {
			graphics.onDrawFrame(gl10);
			idle();
		}

		/** Frames for about ms milliseconds of real time. */
		public void frames(long ms) {
			long end = System.currentTimeMillis() + ms;
			do {
				frame();
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					return;
				}
			} while (System.currentTimeMillis() < end);
		}

		public void touch(int x, int y) {
			long now = SystemClock.uptimeMillis();
			View view = graphics.getView();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
			frame();
		}

		public Object screen() {
			return ((Game) Gdx.app.getApplicationListener()).getScreen();
		}

		/** Taps button column j of the play screen; false when the play screen is not showing. */
		public boolean tapColumn(int j) {
			if (!(screen() instanceof GameScreenSpaceWalk))
				return false;
			GameScreenSpaceWalk play = (GameScreenSpaceWalk) screen();
			for (int y = 799; y >= 0; y -= 4)
				for (int x = 0; x < 480; x += 4)
					if (play.getObject(x, y) == j) {
						touch(x, y);
						return true;
					}
			return false;
		}

		/**
		 * The play screen as text: its score, its rows from the top displayed row down to row 1
		 * (the row to tap), then the button row, each tile as its colour's name or "-" when white.
		 */
		public List<String> board() throws Exception {
			Object play = screen();
			Cube[] tiles = (Cube[]) field(play, "tiles");
			int n = (Integer) field(play, "NUM_COLUMNS");
			List<String> lines = new ArrayList<String>();
			lines.add("score " + field(play, "score"));
			for (int row = tiles.length / n - 1; row >= 0; row--) {
				StringBuilder line = new StringBuilder(String.format("%-8s", row == 0 ? "buttons" : "row " + row));
				for (int j = 0; j < n; j++) {
					Color color = tiles[row * n + j].getColor();
					line.append(String.format(" %-7s", color.equals(Color.WHITE) ? "-" : COLORS.getOrDefault(color.toString(), color.toString())));
				}
				lines.add(line.toString().trim());
			}
			return lines;
		}

		/** Taps the result screen's button that reads text. */
		public boolean tapButton(String text) {
			for (Actor actor : actors()) {
				if (actor instanceof TextButton && ((TextButton) actor).getText().toString().equals(text)) {
					Vector2 at = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
					at = actor.getStage().stageToScreenCoordinates(at);
					touch((int) at.x, (int) at.y);
					return true;
				}
			}
			return false;
		}

		/** The texts of the result screen's labels and buttons, top to bottom as laid out. */
		public List<String> texts() {
			List<String> texts = new ArrayList<String>();
			for (Actor actor : actors()) {
				if (actor instanceof Label)
					texts.add(((Label) actor).getText().toString());
				if (actor instanceof TextButton)
					texts.add(((TextButton) actor).getText().toString());
			}
			return texts;
		}

		private List<Actor> actors() {
			List<Actor> actors = new ArrayList<Actor>();
			if (Gdx.input.getInputProcessor() instanceof Stage)
				collect(((Stage) Gdx.input.getInputProcessor()).getRoot(), actors);
			return actors;
		}

		private static void collect(Group group, List<Actor> into) {
			for (Actor actor : group.getChildren()) {
				into.add(actor);
				if (actor instanceof Group && !(actor instanceof TextButton))
					collect((Group) actor, into);
			}
		}

		/**
		 * Ends the activity as the device does: pausing waits for a frame, drawn here on another
		 * thread. What that frame throws, as the game's dispose runs in it, is thrown here.
		 */
		public void close() {
			final AtomicBoolean done = new AtomicBoolean();
			final AtomicReference<RuntimeException> crash = new AtomicReference<RuntimeException>();
			Thread glThread = new Thread(() -> {
				while (!done.get()) {
					try {
						graphics.onDrawFrame(gl10);
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					} catch (RuntimeException e) {
						crash.set(e);
						return;
					}
				}
			});
			glThread.start();
			controller.pause().stop().destroy();
			done.set(true);
			if (crash.get() != null)
				throw crash.get();
		}
	}
}
