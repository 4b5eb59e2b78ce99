package com.RalsaRio.colormatching.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RalsaRio.colormatching.R;
import com.RalsaRio.colormatching.item.Item;
import com.RalsaRio.colormatching.item.ScoreItem;
import com.RalsaRio.colormatching.item.SectionItem;

import java.util.ArrayList;

/**
 * Shows a SectionItem as a score_section row and a ScoreItem as a score_entry row.
 */
public class ScoreAdapter extends ArrayAdapter<Item> {
	private LayoutInflater inflater;

	public ScoreAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Every call inflates a new row, since section and score rows use different layouts.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		View row;
		if (item.isSection()) {
			row = inflater.inflate(R.layout.score_section, parent, false);
			((TextView) row.findViewById(R.id.section_title)).setText(((SectionItem) item).title);
		} else {
			ScoreItem score = (ScoreItem) item;
			row = inflater.inflate(R.layout.score_entry, parent, false);
			((TextView) row.findViewById(R.id.sub_title)).setText(score.title);
			((TextView) row.findViewById(R.id.score)).setText(score.score);
		}
		return row;
	}
}
