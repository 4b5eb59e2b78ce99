/*
 * Holds one row's cached child views and its bound position, kept as the row view's tag.
 */
package com.RalsaRio.colormatching.adaptors;

import android.widget.TextView;

import com.RalsaRio.colormatching.views.RoundedImageView;

public class ViewHolder {

	RoundedImageView profilePictureView;
	TextView textView_pn;
	public int position;
	TextView textView_score;
	TextView textView_rank;

}
