/*
 * Plain holder for one friend's leaderboard entry, every field kept as text.
 */
package com.RalsaRio.tapright.item;

public class PlayerItem {

	public String fb_id;
	public String score;
	public String name;
	public String user_id;
	
	
}
