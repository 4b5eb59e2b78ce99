/*
 * Empty class with no fields or methods.
 */
package com.RalsaRio.colormatching.item;

public class HighScoreItem {
}
