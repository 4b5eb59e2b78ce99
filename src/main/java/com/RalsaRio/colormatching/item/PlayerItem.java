/*
 * Plain data for one player row. The score is text and may be null.
 */
package com.RalsaRio.colormatching.item;

public class PlayerItem {
	public String fb_id;
	public String name;
	public String score;
	public String user_id;
}
