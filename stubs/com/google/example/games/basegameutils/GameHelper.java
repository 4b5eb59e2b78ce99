package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * STAND-IN for BaseGameUtils' GameHelper (Google Play Games sign-in), which no registry serves:
 * a user-initiated sign-in succeeds at once, with no account and no network. As the real helper
 * does, it is connected between onStart and onStop once the user has signed in.
 */
public class GameHelper {
	public static final int CLIENT_GAMES = 0x01;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GoogleApiClient client = new GoogleApiClient();
	private GameHelperListener listener;
	private boolean userSignedIn = false;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public void onStart(Activity activity) {
		client.connected = userSignedIn;
	}

	public void onStop() {
		client.connected = false;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public boolean isSignedIn() {
		return client.connected;
	}

	public void beginUserInitiatedSignIn() {
		userSignedIn = true;
		client.connected = true;
		listener.onSignInSucceeded();
	}
}
