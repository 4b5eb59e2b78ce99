package com.RalsaRio.colormatching.item;

/**
 * A row of the score list: a game's title and its formatted score.
 */
public class ScoreItem implements Item {
	public final String title;
	public final String score;

	public ScoreItem(String title, String score) {
		this.title = title;
		this.score = score;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
