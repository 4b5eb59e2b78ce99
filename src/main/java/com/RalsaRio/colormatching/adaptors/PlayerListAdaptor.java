/*
 * Binds a list of PlayerItem rows into list row views, either as a plain player list or, when
 * listtype equals RANKING, as a leaderboard with 1-based ranks. getView inflates a layout only for
 * a new row, caches its child views in a ViewHolder stored as the view's tag, and on every bind
 * fills in the name, the score and a profile picture loaded through the application's
 * profileDownloader. Rows come from mItems, which changeData swaps before asking for a refresh.
 * getCount reads the same list, so counts and lookups stay in step.
 */
package com.RalsaRio.colormatching.adaptors;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.RalsaRio.colormatching.ColorMatchingApplication;
import com.RalsaRio.colormatching.FriendFragment;
import com.RalsaRio.colormatching.R;
import com.RalsaRio.colormatching.item.PlayerItem;
import com.RalsaRio.colormatching.views.RoundedImageView;

import java.util.ArrayList;

public class PlayerListAdaptor extends ArrayAdapter<PlayerItem> {
	private Context mContext;
	private Fragment fragment;
	private int type;
	public static int RANKING = 1;

	private ArrayList<PlayerItem> mItems;

	public PlayerListAdaptor(Context context, Fragment fragment, int resource,
			ArrayList<PlayerItem> objects, int listtype) {
		super(context, resource, objects);
		this.fragment = fragment;
		this.mItems = objects;
		mContext = context;
		type = listtype;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		PlayerItem rowItem = mItems.get(position);

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);


		if (convertView == null) {

			if (type == RANKING) {
				convertView = mInflater.inflate(R.layout.leaderboard_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.player_item, null);
			}


			holder = new ViewHolder();
			holder.textView_rank = (TextView) convertView
					.findViewById(R.id.textView_rank);
			holder.profilePictureView = (RoundedImageView) convertView
					.findViewById(R.id.pfpView);
			holder.textView_pn = (TextView) convertView
					.findViewById(R.id.textView_pn);
			holder.textView_score = (TextView) convertView
					.findViewById(R.id.textView_score);
			// Attach the “holder” object to the view.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A reused row now shows this position's item.
		holder.position = position;

		// The picture URL is built from fb_id at a fixed 126 by 126 size and passed with this
		// row's image view to the application's downloader. Casting mContext requires the adapter
		// to be built with an Activity.
		String imgurl = "https://graph.facebook.com/" + rowItem.fb_id
				+ "/picture?height=126&type=normal&width=126";

		((ColorMatchingApplication) ((Activity) mContext).getApplication()).profileDownloader(imgurl,
				holder.profilePictureView);

		holder.textView_pn.setText(rowItem.name);
		// A null score shows none, also on a reused row.
		if (rowItem.score != null) {
			holder.textView_score.setText(rowItem.score);
		} else {
			holder.textView_score.setText("");
		}

		if (type==RANKING) {
			holder.textView_rank.setVisibility(TextView.VISIBLE);
			// Ranks are 1-based, so position 0 shows "1".
			holder.textView_rank.setText(String.valueOf((position + 1)));
		}

		if (fragment instanceof FriendFragment) {
			convertView.setOnClickListener(((FriendFragment)fragment).listener);
		}

		return convertView;
	}

	// Rows are counted in the list that getView reads.
	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * objects must not be null, because getCount and getView read it directly. The superclass's
	 * own list is not changed.
	 */
	public void changeData(ArrayList<PlayerItem> objects) {
		mItems = objects;
		notifyDataSetChanged();
	}
}
