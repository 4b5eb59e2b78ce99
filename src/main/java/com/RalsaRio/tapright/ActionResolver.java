/*
 * The interface between the shared game code and the platform layer: TapRight forwards ads,
 * screenshot sharing, score storage, category names, sound settings and friend leaderboards
 * through it. Scores and leaderboards are keyed by a category index paired with a subcategory
 * index.
 */
package com.RalsaRio.tapright;

import com.RalsaRio.tapright.item.PlayerItem;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;

import java.util.ArrayList;

public  interface ActionResolver {
		public void showAds(boolean show);
		/**
		 * Takes a libGDX Pixmap of the screen plus the text and title to post with it.
		 */
		public void ShareScreenshot(Pixmap pixmap,String shareText,String title);
		public void saveScore(int cat, int sub, int score);
		public String getCategory(int cat);
		public String getSubCategory(int cat,int sub);
		public String getMyName();
		public String getGameMusicList();
		public String getSoundMode();
		public String getMusic();
		public String getSound();		
		public ArrayList<PlayerItem> getFriendTopScores(int cat,int sub);
		public void setFriendTopScores(int cat,int sub,ArrayList<PlayerItem> list);
		public int getBestScore(int cat, int sub);
		public Color colorFromHexString(String str);
		public void endgame();
}
