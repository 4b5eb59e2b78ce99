package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Google Play Games' leaderboards: submitted scores are kept per board in memory,
 * where they can be read back; a board's intent names the board and carries its scores, which the
 * board would list.
 */
public final class Games {
	public static final LeaderboardsStandIn Leaderboards = new LeaderboardsStandIn();

	public static final class LeaderboardsStandIn {
		public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
		public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
		public static final String EXTRA_SCORES = "com.RalsaRio.standin.SCORES";

		private final Map<String, List<Long>> submitted = new HashMap<String, List<Long>>();

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			checkConnected(client);
			return new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
					.putExtra(EXTRA_SCORES, submittedScores(leaderboardId));
		}

		public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			checkConnected(client);
			if (!submitted.containsKey(leaderboardId))
				submitted.put(leaderboardId, new ArrayList<Long>());
			submitted.get(leaderboardId).add(score);
		}

		/** The scores submitted to a board, oldest first. */
		public synchronized ArrayList<Long> submittedScores(String leaderboardId) {
			List<Long> scores = submitted.get(leaderboardId);
			return scores == null ? new ArrayList<Long>() : new ArrayList<Long>(scores);
		}

		private static void checkConnected(GoogleApiClient client) {
			if (!client.isConnected())
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
