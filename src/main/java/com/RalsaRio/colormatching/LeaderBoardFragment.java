/*
 * Shows a ranked list of player scores for one game category, either the global board or one
 * limited to the user's Facebook friends. Each fetch refills the shared parameters table and
 * starts an AsyncTask that posts a snapshot of it on a background thread; processResult then
 * parses the JSON reply on the UI thread and refills the adapter-backed player list. The friends
 * path goes through the Facebook session first: onClickLogin opens it, the status callback reaches
 * updateView, and that loads the friend list and either posts it for scores or registers the user
 * first. The tab and spinner handlers set the flags clear_data and do_friends, which tell
 * processResult whether to empty the list and whether to keep the friends prompt showing.
 */
package com.RalsaRio.colormatching;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalsaRio.colormatching.adaptors.PlayerListAdaptor;
import com.RalsaRio.colormatching.item.PlayerItem;
import com.RalsaRio.colormatching.utils.HttpUtils;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardFragment extends Fragment {

	private static String BOARD_URL = "https://www.game-scores.example/api/fetchCMTopList.php";
	private ListView listView;
	private PlayerListAdaptor mAdapter;
	private LinearLayout global;
	private LinearLayout friends;
	private Spinner mCategorySpinner;
	/**
	 * Position of the selected spinner entry. It is sent as the "type" post value and indexes cats
	 * and catvalLst, so it must stay below catvalLst.length.
	 */
	private int mType = 0;
	private LinearLayout fetchingview;
	private LinearLayout ll_content;
	private LinearLayout nofriendLayout;
	/**
	 * Set before each new query so that the next successful reply replaces the rows instead of
	 * appending to them. processResult resets it only when the status is OK, so after a failed
	 * reply it stays set for the next one.
	 */
	private boolean clear_data = false;
	/**
	 * True while the friends tab is selected. It decides which fetch a spinner change starts and
	 * whether processResult keeps the friends prompt visible.
	 */
	private boolean do_friends = false;
	/**
	 * The same list instance is handed to the adapter and passed again through changeData after
	 * each refill; processResult clears it and appends to it in place.
	 */
	private ArrayList<PlayerItem> mPlayerItems;
	private TextView invite;
	/**
	 * Shared by every request: each caller clears and refills it just before starting its task,
	 * and the task keeps a copy of it for its background post.
	 */
	Hashtable<String, String> parameters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView, where CategoryAdapter reads catvalLst for its count and
		// labels.
		initializeCategories();
		parameters = new Hashtable<String, String>();
		mPlayerItems = new ArrayList<PlayerItem>();
		super.onCreate(savedInstanceState);		
	}

	/**
	 * Sends only the category type. The caller decides whether the rows are replaced by setting
	 * clear_data, because this method leaves the flag alone.
	 */
	private void fetchBoard() {
		fetchingview.setVisibility(View.VISIBLE);
		parameters.clear();
		parameters.put("type", String.valueOf(mType));
		GetTopListTask gt = new GetTopListTask();
		gt.execute(BOARD_URL);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_leaderboard,
				container, false);
		
		ll_content = (LinearLayout) rootView.findViewById(R.id.ll_content);		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		friends = (LinearLayout) rootView.findViewById(R.id.friends);
		friends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				do_friends = true;
				clear_data = true;
				global.setSelected(false);
				friends.setSelected(true);
				// Shows the prompt and hides the list until friend results arrive; onClickLogin
				// then fetches at once or opens the session first.
				nofriendLayout.setVisibility(View.VISIBLE);
				ll_content.setVisibility(View.GONE);

				if (ColorMatchingApplication.isLogin() == true) {
					invite.setText("INVITE NOW");
				} else {
					invite.setText("Sign In");
				}
				onClickLogin();
			}
		});
		global = (LinearLayout) rootView.findViewById(R.id.global);
		global.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				do_friends = false;
				clear_data = true;
				global.setSelected(true);
				friends.setSelected(false);
				fetchBoard();
			}
		});
		// The global tab starts selected, matching do_friends being false and the initial
		// fetchBoard call below.
		global.setSelected(true);
		fetchingview = (LinearLayout) rootView.findViewById(R.id.fetchingLayout);
		nofriendLayout = (LinearLayout) rootView
				.findViewById(R.id.nofriendLayout);
		invite = (TextView) rootView.findViewById(R.id.textView_fb);
		if (ColorMatchingApplication.isLogin() == true) {
			invite.setText("INVITE NOW");
		} else {
			invite.setText("Sign In");
		}
		// The prompt opens the invite dialog when logged in and starts login otherwise, matching
		// the label set just above.
		nofriendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ColorMatchingApplication.isLogin() == true) {
					doBidRequest(true);
				} else {
					onClickLogin();
				}
			}
		});

		mAdapter = new PlayerListAdaptor(getActivity(), this,
				R.layout.player_item, mPlayerItems,
				PlayerListAdaptor.RANKING);
		listView.setAdapter(mAdapter);
		
		CategoryAdapter categoryAdapter = new CategoryAdapter(inflater);
		mCategorySpinner = (Spinner)rootView.findViewById(R.id.leaderboard_category);
		mCategorySpinner.setAdapter(categoryAdapter);
		mCategorySpinner.setSelection(0, true);
		mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
	        	// On selecting a spinner item
	        	mType = pos;
	        	// Set so that the new category's rows replace the old ones instead of being added
	        	// to them.
	        	clear_data = true;
	        	if (do_friends == true)
	        		fetchFriends();
	        	else
	        		fetchBoard();
	        }
	 
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
		
		fetchBoard();
		
		return rootView;
	}

	/**
	 * Spinner labels, indexed by type.
	 */
	private String[] catvalLst;
	/**
	 * Category of each type; processResult uses it to choose the score format.
	 */
	private int[] cats;
	
	/**
	 * Sizes both arrays to the total count of sub-items and stores each pair at getType(cat, sub),
	 * so getType must give every pair a distinct index from 0 to sum minus 1. For example,
	 * categories with 2 and 3 sub-items give five slots, each labelled with the upper-cased
	 * category, a space and the sub-item.
	 */
	private void initializeCategories()
	{
		String[] mCategories = ColorMatchingApplication.mCategories; 
		String[][] mSubItems = ColorMatchingApplication.mSubItems;
		int sum = 0;	
		for (int k = 0; k < mCategories.length; k++)
			sum += mSubItems[k].length;
		catvalLst = new String[sum];
		cats = new int[sum];
		
		for(int cat=0; cat< mCategories.length; cat++) 
		{
			for (int sub=0; sub < mSubItems[cat].length; sub++)
			{
				int index = ColorMatchingApplication.getType(cat, sub);
				catvalLst[index] = mCategories[cat].toUpperCase() +" "+ mSubItems[cat][sub];
				cats[index] = cat;
			}
		}	
	}
	
	/**
	 * updatelogin is true only for the sign-up reply. The login fields are stored before the
	 * status is checked, and a missing key throws a JSONException, which is caught before any rows
	 * change. Both endpoints return their rows under "friends".
	 */
	private void processResult(String json, boolean updatelogin) {
		try {
			JSONObject object = new JSONObject(json);
			String status = object.getString("status");
			
			if (updatelogin == true)
			{
				String hash_code = object.getString("h");
				String user_id_in = object.getString("sdir");
				String fb_id = object.getString("fb_id");
				String name = object.getString("n");
				
				if (hash_code.equals(null) == false)
					ColorMatchingApplication.setHashCode(hash_code);
				if (user_id_in.equals(null) == false)
					ColorMatchingApplication.setUserId(user_id_in);
				if (fb_id.equals(null) == false)
					ColorMatchingApplication.setFBId(fb_id);
				if (name.equals(null) == false)
					ColorMatchingApplication.setName(name);
				
				ColorMatchingApplication.setIsLogin(true);
			}
			
			if (status.equals("OK")) {

				if (clear_data == true) {
					mPlayerItems.clear();
					clear_data = false;
				}

				JSONArray players = object.getJSONArray("friends");
				for (Integer i = 0; i < players.length(); ++i) {
					JSONObject jobject = players.getJSONObject(i);
					PlayerItem pitem = new PlayerItem();
					pitem.name = jobject.getString("name");
					pitem.fb_id = jobject.getString("fb_id");
					pitem.user_id = jobject.getString("sdir");
					if (jobject.has("score") == true) {
						// Uses the category selected when the reply arrives, not when the request
						// was sent.
						int cat = cats[mType];
						// The score is read as a string and parsed. A non-numeric value throws,
						// leaving the rows added so far in the list but skipping changeData.
						pitem.score = processScore(Integer.parseInt(jobject.getString("score")), cat);
					}
					mPlayerItems.add(pitem);
				}
				mAdapter.changeData(mPlayerItems);
			}
		} catch (Exception e) {
			// also a failed post, whose null result JSONObject rejects
			e.printStackTrace();
		} finally {
			// Runs even when parsing fails or the result is null, so the loading indicator never
			// stays on screen.
			fetchingview.setVisibility(View.GONE);
			ll_content.setVisibility(View.VISIBLE);
		}

		// Runs after every reply, because all exceptions are caught above.
		if (do_friends == true) {
			nofriendLayout.setVisibility(View.VISIBLE);
			if (ColorMatchingApplication.isLogin() == true) {
				invite.setText("INVITE NOW");
			} else {
				invite.setText("Sign In");
			}
		} else {
			nofriendLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts the registration without the cookie string. Its reply goes to processResult with
	 * updatelogin set, which stores the returned identity and marks the user logged in.
	 */
	private class SignupTask extends AsyncTask<String, Integer, String> {
		/**
		 * The field initializer copies parameters when the task is constructed, so callers
		 * clearing the shared table later do not change what this task posts.
		 */
		final Hashtable<String, String> params = new Hashtable<String, String>(parameters);

		@Override
		protected String doInBackground(String... searchKey) {
			String result = null;
			String url = searchKey[0];
			
			try {
				// Any failure is swallowed and leaves result null; processResult then fails to
				// parse it and only resets the views.
				result = HttpUtils.post(url, params, null);
			} catch (Exception e) {

			}
		
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				processResult(result, true);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Posts the category type with the app cookie string and hands the reply to processResult
	 * without updating the login.
	 */
	private class GetTopListTask extends AsyncTask<String, Integer, String> {
		final Hashtable<String, String> params = new Hashtable<String, String>(parameters);

		@Override
		protected String doInBackground(String... searchKey) {
			String result = null;
			String url = searchKey[0];
			
			try {
				result = HttpUtils.post(url, params, ColorMatchingApplication.getCookieString());
			} catch (Exception e) {

			}
		
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				processResult(result, false);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Same flow as GetTopListTask, but posts the friend id list to the friends endpoint.
	 */
	private class FriendTask extends AsyncTask<String, Integer, String> {
		final Hashtable<String, String> params = new Hashtable<String, String>(parameters);

		@Override
		protected String doInBackground(String... searchKey) {
			String result = null;
			String url = searchKey[0];
			
			try {
				result = HttpUtils.post(url, params,  ColorMatchingApplication.getCookieString());
			} catch (Exception e) {
			}
			return result; 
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
	 * Reuses the active session or creates and registers a new one. When the session is already
	 * open and the app is logged in, it fetches friend scores directly. Otherwise it asks for the
	 * email and user_friends read permissions, and the status callback continues the flow.
	 */
	private void onClickLogin() {
		
		Session session = Session.getActiveSession();
        if (session == null) {
			session = new Session(getActivity());
			Session.setActiveSession(session);
        }

        if (session.isOpened() == true &&  ColorMatchingApplication.isLogin() == true) {
        	fetchFriends();
        } else {
        	String[] PERMISSION_ARRAY_READ = {"email", "user_friends"};
        	List<String> PERMISSION_LIST = Arrays.asList(PERMISSION_ARRAY_READ);
        	// A session that is neither opened nor closed can be opened in place. If that throws
        	// UnsupportedOperationException, its token is cleared and a fresh session is opened
        	// instead.
        	if (!session.isOpened() && !session.isClosed()) {
        		try {
        			session.openForRead(new Session.OpenRequest(getActivity())
        	        .setCallback(statusCallback)
    	            .setPermissions(PERMISSION_LIST));
        		} catch (UnsupportedOperationException e) {
        			session.closeAndClearTokenInformation();
        			Session session1 = new Session(LeaderBoardFragment.this.getActivity());
        			Session.setActiveSession(session1);
        			session1.openForRead(new Session.OpenRequest(getActivity())
                	.setCallback(statusCallback)
                	.setPermissions(PERMISSION_LIST));
        		}
        	} else { 
        	    // A closed session cannot be reopened, so openActiveSession creates a new one and
        	    // allows the login UI.
        	    Session.openActiveSession(getActivity(), true, statusCallback);
        	}
        } 
    }	
	
	
	/**
	 * Called on every session state change; updateView acts only once the session is open.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {
		    updateView();
		}
	}
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	/**
	 * Removing the callback after the first open state stops later state changes from repeating
	 * the fetch. A user not yet logged in goes through fetchUserFriends, which ends in
	 * registration.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			if (ColorMatchingApplication.isLogin() == true) {
				fetchFriends();
			} else {
				fetchUserFriends();
			}
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}	
	
	/**
	 * Joins the cached friend ids with commas and appends the user's own id, for example friends
	 * 11 and 22 with own id 33 give "11,22,33". If no friend ids are present, no request is sent
	 * and the prompt stays visible.
	 */
	public void do_fetchFriends() {
		String friends = null;
		ColorMatchingApplication app = (ColorMatchingApplication) getActivity().getApplication();
		if (app.getFriends() != null) {
			for (int i = 0; i < app.getFriends().size(); i++) {
				GraphUser auser = app.getFriends().get(i);
				if (i == 0) {
					friends = auser.getId();
				} else {
					friends = friends + "," + auser.getId();
				}
			}
		}

		if (friends != null && friends.length() > 0) {
			friends = friends + ","	+ ColorMatchingApplication.getFb_id();
			parameters.clear();
			parameters.put("friends", friends);
			parameters.put("type", String.valueOf(mType));
			FriendTask ft = new FriendTask();
			ft.execute("https://www.game-scores.example/api/ColorMatchingFBFriends.php");
			nofriendLayout.setVisibility(View.GONE);
			fetchingview.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Uses the friend list cached on the application when there is one; otherwise it loads it from
	 * the Graph API first.
	 */
	private void fetchFriends() {
		ColorMatchingApplication app = (ColorMatchingApplication) getActivity().getApplication();
		String friends = null;
		if (app.getFriends() != null) {
			for (int i = 0; i < app.getFriends().size(); i++) {
				GraphUser auser = app.getFriends().get(i);
				if (i == 0) {
					friends = auser.getId();
				} else {
					friends = friends + "," + auser.getId();
				}
			}
			do_fetchFriends();
		} else {
			fetchUserFriends();
		}
	}
	
	/**
	 * Asks the Graph API for the user's profile, puts the fields that are present into parameters,
	 * and starts SignupTask. The friend ids and type are added only when a friend list is cached.
	 */
	private void fetchFBUserandRegister() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened() == true) {
			Request request = Request.newMeRequest(session,
			new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
                // Skips the post when no user is returned or the fragment has left its activity,
                // since getActivity is needed below.
                if (user != null && getActivity() != null) {
                	String gender = (String) user.getProperty("gender");
                	String email = (String) user.getProperty("email");
                	String name = user.getName();
                	String fb_id = user.getId().toString();
                	String b_day = user.getBirthday();
                	
                	parameters.clear(); 
        			if (email != null) parameters.put("email", email);
        			if (name != null) parameters.put("name", name);
        			if (gender != null) parameters.put("gender", gender);
        			parameters.put("fb_id", fb_id);
        			if (b_day != null) parameters.put("b_day", b_day);     			
        			
        			ColorMatchingApplication app = (ColorMatchingApplication) getActivity().getApplication();
        			String friends = null;
        			if (app.getFriends() != null) {
        				for (int i=0; i < app.getFriends().size(); i++) {
        					GraphUser auser = app.getFriends().get(i);
        					if (i == 0) {
        						friends = auser.getId();
        					} else {
        						friends = friends + "," + auser.getId();
        					}
        				}
        				// An empty friend list leaves only the user's own id, while [11] gives
        				// "11," followed by that id.
        				friends = friends == null ? fb_id : friends + "," + fb_id;
        			}
        			
        			if (friends != null && friends.length() > 0) {
        				parameters.put("friends", friends);
        				parameters.put("type", String.valueOf(mType));
        			}	
        			SignupTask st = new SignupTask();
        			st.execute("https://www.game-scores.example/api/SignUpColorMatchingFB.php");
                }	
			}});
			request.executeAsync();
		}
	}	
	
	/**
	 * Caches the friend list on the application. It then posts scores when logged in, or registers
	 * when not. Responses from a session that has since been replaced, or that come after the
	 * fragment has left its activity, are ignored.
	 */
	private void fetchUserFriends() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened() == true) {
			Request friendsRequest = Request.newMyFriendsRequest(session, 
			new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					FacebookRequestError error = response.getError(); 
					if (error == null && session == Session.getActiveSession() && getActivity() != null) {	
						ColorMatchingApplication app = (ColorMatchingApplication) getActivity().getApplication();
						app.setFriends(users);
						if (ColorMatchingApplication.isLogin() == true) {
							do_fetchFriends();
						} else {
							fetchFBUserandRegister();		
						}
					}
			}});	
			Bundle params = new Bundle();
	        params.putString("fields", "name,first_name,last_name");
	        friendsRequest.setParameters(params);
			friendsRequest.executeAsync();
		}
	}
	
	// Category 3 shows a rate, categories 1, 2, 4 and 5 a plain count, the rest a time in seconds
	private String processScore(int score, int cat)
	{
		String str_score;
		
		// For example, score 12345 gives "12.345/s" in category 3, "12345" in category 1 and
		// "12.345\"" in category 0. String.format follows the default locale, so the decimal
		// separator may differ.
		if (cat == 3)
			str_score = String.format("%.03f", ((float) score) / 1000.0f) + "/s";
		else if (cat == 1 ||
				cat == 2 ||
				cat == 4 ||
				cat == 5)
		{
			str_score = String.valueOf(score);
		} else {
			str_score = String.format("%.03f", ((float) score) / 1000.0f) + "\"";
		}
		return str_score;
	}
	
	/**
	 * Builds an app request whose message names the current category label and whose data carries
	 * the user's Facebook id, then shows it in the request dialog.
	 */
	private void doBidRequest(boolean invite) {

		Bundle params = new Bundle();
		params.putString("message", "Please play " + catvalLst[mType]);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("fb_id", ColorMatchingApplication.getFb_id());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.putString("data", jsonObj.toString());
		showDialogWithoutNotificationBar("apprequests", params, invite);
	}	

	private WebDialog dialog = null;
	private void showDialogWithoutNotificationBar(String action, Bundle params,
			boolean invite) {
		Log.v("showDialogWithoutNotificationBar", "CALLED");

		final boolean is_invite = invite;
		// The listener reports failure for any error other than a user cancel. When values come
		// back, whether a request id is present decides between the sent and canceled messages.
		dialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), action, params)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error != null && !(error instanceof FacebookOperationCanceledException)) {
							showMessage("Your request has been canceled.", "INVITE FRIENDS");
						} else if (values != null) {
							final String requestId = values.getString("request");
							ArrayList<String> friendsId = new ArrayList<String>();
							int i = 0;
							String to;
							// Reads "to[0]", "to[1]" and so on until a key is missing, skipping
							// empty entries.
							do {
								to = values.getString("to[" + i + "]");
								if (!TextUtils.isEmpty(to)) {
									friendsId.add(to);
								}
								i++;
							} while (to != null);
							if (requestId != null) {
								showMessage("Your request has been sent.",
										"INVITE FRIENDS");
							} else {
								showMessage("Your request has been canceled.",
										"INVITE FRIENDS");
							}

							if (is_invite == true) {
								friendsId.size();
							}
						} else {
							showMessage("Your request has been canceled.",
									"INVITE FRIENDS");
						}
						// Drops the finished dialog so the field holds only a dialog that is still
						// open.
						dialog = null;
					}

				}).build();
		// The full-screen flag is set before show so that the dialog covers the notification bar.
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}	
	
	/**
	 * Shows a translucent alert with the given title and message, closed by its action button, and
	 * plays the done sound at the same time.
	 */
	private void showMessage(String msg, String title_entry) {
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		dialog.setContentView(R.layout.poke_back_alert);

		TextView title = (TextView) dialog.findViewById(R.id.title); title.setText(title_entry);

		TextView message = (TextView) dialog
				.findViewById(R.id.message);
		message.setText(msg);

		Button action = (Button) dialog
				.findViewById(R.id.action);

		action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

		// The player releases itself once the sound finishes.
		MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.done);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}
	
	/**
	 * Supplies one spinner row per entry of catvalLst. getItem and getItemId both return the
	 * position, so a selected position equals the category type.
	 */
	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
			 
		public CategoryAdapter(LayoutInflater inflater) {
				mInflater = inflater;
		}
				 
		@Override
		public int getCount() {
				return catvalLst.length;
		}
				 
		@Override
		public Object getItem(int position) {
				return position;
		}
		 
		@Override
		public long getItemId(int position) {
				return position;
		}
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		 
				View v = convertView;
				ListContent holder;
		 
				// Rows are inflated once and then recycled, with the text view cached in a
				// ListContent tag.
				if (v == null) {
		 
					v = mInflater.inflate(R.layout.my_spinner_style, null);
					holder = new ListContent();
			 
					holder.name = (TextView) v.findViewById(R.id.textView1);
			 
					v.setTag(holder);
			 
				} else {
					holder = (ListContent) v.getTag();
				}
					 
				holder.name.setText("" + catvalLst[position]);
						 
				return v;
		 
		}
	}
		
	/**
	 * View holder that keeps a row's label view so it is not looked up again on reuse.
	 */
	static class ListContent {
			TextView name;
	}
}
