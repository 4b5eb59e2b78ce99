/*
 * Lists either play counts or best scores for every category and sub-item pair, read from the
 * local score database in the background. The "type" argument picks the mode once in onCreate.
 * onCreateView sets the title, binds a ScoreAdapter to the shared items list and starts
 * LoadScoresTask. The task fills fetchedScores, keyed by the value
 * ColorMatchingApplication.getType gives for each pair. Back on the UI thread it rebuilds items
 * from that map and refreshes the adapter.
 */
package com.RalsaRio.colormatching;

import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.RalsaRio.colormatching.adaptors.ScoreAdapter;
import com.RalsaRio.colormatching.item.Item;
import com.RalsaRio.colormatching.item.ScoreItem;
import com.RalsaRio.colormatching.utils.ScoreDbAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class FragmentGameProfile extends Fragment {
	public static int TYPE_COUNT = 1;
	public static int TYPE_SCORE = 2;
	private int mType;

	private String fb_user_id;
	private String user_id;
	private String user_name;
	private TextView title;

	private ArrayList<Item> items;
	private ListView listView;
	private ScoreAdapter mAdapter;

	private ImageView profilePictureView;

	Hashtable<String, String> parameters;
	Hashtable<Integer, Integer>fetchedScores;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// Without arguments mType stays 0, which is not TYPE_COUNT, so every later check takes the
		// best-scores branch.
		if (bundle != null) {
			mType = bundle.getInt("type");
		}
		// The collections are created here, before onCreateView can start the task that writes
		// into fetchedScores and rebuilds items.
		fetchedScores = new Hashtable<Integer, Integer>();
		parameters = new Hashtable<String, String>();
		items = new ArrayList<Item>();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.game_profile, container,
				false);

		title = (TextView) rootView.findViewById(R.id.title);
		if (mType == TYPE_COUNT) {
			title.setText(getString(R.string.pf_game_played));
		} else {
			title.setText(getString(R.string.pf_best_scores));
		}

		listView = (ListView) rootView.findViewById(android.R.id.list);

		// The adapter holds this same items list, so later rebuilds of items show up after
		// notifyDataSetChanged without a new adapter.
		mAdapter = new ScoreAdapter(getActivity(), items);
		listView.setAdapter(mAdapter);

		LoadScoresTask lst = new LoadScoresTask();
		lst.execute("");

		return rootView;
	}

	/**
	 * Count mode adds a row for every pair, showing 0 for pairs with no stored count. Best-score
	 * mode leaves out any pair whose score is 0. Labels read "category sub-item".
	 */
	private void initializeScores() {
		items.clear();

		String[] mCategories = ColorMatchingApplication.mCategories;
		String[][] mSubItems = ColorMatchingApplication.mSubItems;
		int cat, sub;

		for (cat = 0; cat < mCategories.length; cat++) {
			for (sub = 0; sub < mSubItems[cat].length; sub++) {
				int score = 0;
				int type = ColorMatchingApplication.getType(cat, sub);
				// A type with no fetched entry falls back to 0.
				if (fetchedScores.get(type) != null) {
					score = fetchedScores.get(type);
				}

				if (mType == TYPE_COUNT) {
					items.add(new ScoreItem(mCategories[cat] + " "
							+ mSubItems[cat][sub], String.valueOf(score)));
				} else {
					if (score != 0) {
						items.add(new ScoreItem(mCategories[cat] + " "
								+ mSubItems[cat][sub], processScore(score, cat)));
					}
				}
			}
		}
	}

	/**
	 * Category 3 divides by 1000 and appends "/s", so 1234 gives "1.234/s". Categories 1, 2, 4 and
	 * 5 print the raw integer. Every other category gives "1.234\"".
	 */
	private String processScore(int score, int cat) {
		String str_score;
		if (cat == 3) {
			str_score = String.format("%.03f", ((float) score / 1000.0f))
					+ "/s";
		} else if (cat == 1 || cat == 2 || cat == 4 || cat == 5) {
			str_score = String.valueOf(score);
		} else {
			str_score = String.format("%.03f", ((float) score / 1000.0f))
					+ "\"";
		}
		return str_score;
	}

	private String loadCount() {
		fetchedScores.clear();
		String ret = null;
		try {

			// The database is opened with false and closed only after all rows have been read.
			ScoreDbAdapter mDb = new ScoreDbAdapter(getActivity());
			mDb.open(false);
			Cursor cursor = mDb.fetchCount();

			while (cursor.moveToNext()) {
				// Column 1 of the count cursor holds the type and column 0 the count.
				Integer type = cursor.getInt(1);
				Integer score = cursor.getInt(0);
				fetchedScores.put(type, score);
			}
			cursor.close();
			mDb.close();

			// "OK" is returned only when no SQLException occurred; onPostExecute rebuilds the list
			// whatever the result.
			ret = "OK";
		} catch (final SQLException e) {

		}

		return ret;
	}

	private String loadBestScores() {
		fetchedScores.clear();
		String ret = null;
		try {

			ScoreDbAdapter mDb = new ScoreDbAdapter(getActivity());
			mDb.open(false);
			String[] mCategories = ColorMatchingApplication.mCategories;
			String[][] mSubItems = ColorMatchingApplication.mSubItems;
			int cat, sub;

			for (cat = 0; cat < mCategories.length; cat++) {
				for (sub = 0; sub < mSubItems[cat].length; sub++) {
					int type = ColorMatchingApplication.getType(cat, sub);
					// One best-score query is made per pair, with the category passed along. Each
					// result is stored, so a pair without a best score still gets an entry.
					int score = mDb.fetchBestScore(type, cat);
					fetchedScores.put(type, score);
				}
			}
			mDb.close();

			ret = "OK";
		} catch (final SQLException e) {

		}

		return ret;
	}

	/**
	 * doInBackground runs off the UI thread and fills fetchedScores only. onPostExecute runs on
	 * the UI thread, where items and the adapter are touched.
	 */
	private class LoadScoresTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... keys) {
			String ret = null;

			try {
				if (mType == TYPE_COUNT) {
					ret = loadCount();
				} else {
					ret = loadBestScores();
				}

			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String str) {
			initializeScores();
			mAdapter.notifyDataSetChanged();
		}

	}

}
