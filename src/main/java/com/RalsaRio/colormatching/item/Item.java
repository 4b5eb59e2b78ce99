/*
 * Contract for entries that answer isSection with a boolean.
 */
package com.RalsaRio.colormatching.item;

public interface Item {
	public boolean isSection();
}
