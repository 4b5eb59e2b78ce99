/*
 * Shows one player's profile: the name, a profile picture, and a score for each sub-item grouped
 * under category headers, fetched from a remote service. The ids and name come from the fragment
 * arguments. onCreateView fills the header, starts the picture download through the application
 * when an external id is present, binds the adapter and calls fetchScores. That method builds the
 * POST parameters and runs GetScoresTask. The task's response goes to processResult, which parses
 * it into fetchedScores, rebuilds items and refreshes the list.
 */
package com.RalsaRio.colormatching;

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
import com.RalsaRio.colormatching.item.SectionItem;
import com.RalsaRio.colormatching.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends Fragment {
	/**
	 * Endpoint that fetchScores posts the player ids to.
	 */
	private static String FETCH_SCORE_URL = "https://scores.example/api/getPlayerScores.php";

	private String fb_user_id;
	private String user_id;
	private String user_name;

	private ArrayList<Item> items;
	private ListView listView;
	private ScoreAdapter mAdapter;

	private ImageView profilePictureView;
	private TextView textView_pn;

	Hashtable<String, String> parameters;
	Hashtable<Integer, Integer>fetchedScores;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// An absent id is left out of the request, since Hashtable rejects null values.
			user_id = bundle.getString("user_id");
			fb_user_id = bundle.getString("fb_user_id");
			user_name = bundle.getString("user_name");
		}
		fetchedScores = new Hashtable<Integer, Integer>();
		parameters = new Hashtable<String, String>();
		items = new ArrayList<Item>();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String str;

		View rootView = inflater.inflate(R.layout.profile, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		profilePictureView = (ImageView) rootView.findViewById(R.id.pfpView);
		textView_pn = (TextView) rootView.findViewById(R.id.textView_pn);

		if (user_name != null) {
			textView_pn.setText(user_name);
		}

		if (fb_user_id != null) {
			// The picture URL is built from the external id with a 126 by 126 size, and the
			// application downloads it into profilePictureView.
			str = "https://graph.facebook.com/" + fb_user_id
					+ "/picture?height=126&type=normal&width=126";
			ColorMatchingApplication app = (ColorMatchingApplication) getActivity()
					.getApplication();

			app.profileDownloader(str, profilePictureView);
		}

		// The adapter shares the items list that processResult later rebuilds.
		mAdapter = new ScoreAdapter(getActivity(), items);
		listView.setAdapter(mAdapter);

		fetchScores();

		return rootView;
	}

	/**
	 * Builds items anew, a full set of headers and rows, also when the view is made again.
	 */
	private void initializeScores() {
		String[] mCategories = ColorMatchingApplication.mCategories;
		String[][] mSubItems = ColorMatchingApplication.mSubItems;
		int cat, sub;
		items.clear();

		for (cat = 0; cat < mCategories.length; cat++) {
			// Each category contributes one SectionItem header followed by one ScoreItem per
			// sub-item.
			items.add(new SectionItem(mCategories[cat]));

			for (sub = 0; sub < mSubItems[cat].length; sub++) {
				int score = 0;
				int type = ColorMatchingApplication.getType(cat, sub);
				// A sub-item with no fetched score shows processScore(0, cat), for example "0" or
				// "0.000\"".
				if (fetchedScores.get(type) != null) {
					score = fetchedScores.get(type);
				}

				items.add(new ScoreItem(mSubItems[cat][sub],
						processScore(score, cat)));
			}
		}
	}

	private void fetchScores() {
		// Clearing first drops ids from an earlier call, so each request carries only the ids
		// present now.
		parameters.clear();
		if (user_id != null)
			parameters.put("user_id", user_id);
		if (fb_user_id != null)
			parameters.put("fb_user_id", fb_user_id);

		GetScoresTask gst = new GetScoresTask();
		gst.execute(FETCH_SCORE_URL);
	}

	/**
	 * Same formatting as in FragmentGameProfile: 1234 becomes "1.234/s" for category 3. It stays
	 * "1234" for categories 1, 2, 4 and 5, and becomes "1.234\"" for the rest.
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

	private class GetScoresTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... keys) {
			// keys[0] is the URL passed by fetchScores.
			String urlStr = keys[0];
			String str = null;

			try {
				// The shared parameters table and the application's cookie string go with the
				// POST; any exception leaves str null.
				str = HttpUtils.post(urlStr, parameters,
						ColorMatchingApplication.getCookieString());

			} catch (Exception e) {
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				processResult(result, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * fetchedScores is not cleared here, so an entry for the same type is overwritten and entries
	 * from earlier fetches remain.
	 */
	private void processResult(String json, boolean updatelogin) {
		try {
			JSONObject object = new JSONObject(json);

			// With any status other than "OK" the map is left as it was, and the list is still
			// rebuilt from it below.
			if (object.getString("status").equals("OK")) {
				JSONArray players = object.getJSONArray("scores");
				int i;
				for (i = 0; i < players.length(); i++) {
					JSONObject jobject = players.getJSONObject(i);
					// Type and score arrive as strings; a non-numeric value raises
					// NumberFormatException, which ends the parsing like a JSONException.
					Integer type = Integer.parseInt(jobject.getString("type"));
					Integer score = Integer.parseInt(jobject
							.getString("score"));

					fetchedScores.put(type, score);
				}
			}
		} catch (Exception e) {
			// also a failed post, whose null result JSONObject rejects
			e.printStackTrace();
		}
		// Also runs after an exception, keeping whatever entries were parsed before it.
		initializeScores();
		mAdapter.notifyDataSetChanged();
	}
}
