/*
 * Runs the main menu screen: three tab buttons (modes, ranks, settings) swap a fragment into one
 * container and switch their on/off icons. Facebook session lifecycle is forwarded to a
 * UiLifecycleHelper, whose status callback fetches the friend list into the application object
 * while the activity is resumed; that list survives recreation as JSON strings in the instance
 * state. Google Play Games sign-in goes through GameHelper: on success, best scores are read from
 * the local score database into the application's pending map, and that map is submitted and
 * emptied on sign-in and on each resume while signed in.
 */
package com.RalsaRio.colormatching;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.RalsaRio.colormatching.utils.ScoreDbAdapter;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMenuActivity extends FragmentActivity
		implements GameHelper.GameHelperListener {
	/**
	 * Created in onCreate and fed every lifecycle and activity-result call below; the public
	 * getter hands this same instance to other code.
	 */
	private UiLifecycleHelper fbUiLifecycleHelper;
	
	public UiLifecycleHelper getFbUiLifecycleHelper() {
		return fbUiLifecycleHelper;
	}

	private ImageView profile_on;
	private ImageView profile_off;
	private ImageView rank_on;
	private ImageView rank_off;
	private ImageView home_on;
	private ImageView home_off;
	
	private GridView _menugridview;
	
	final int MENU_ROW_NUMBER = 3; 
	
	private LinearLayout modes;
	
	private LinearLayout ranks;
	private LinearLayout settings;

	private MenuListFragment fragment;
			
	private String[] mCategories;
	private String[][] mSubItems;

	private int mShortAnimationDuration;
	
	private TextView Last_fadout_textViewTitle;	
	private LinearLayout Last_fadin_linearLayout_details;

	private FragmentManager fm;

	/**
	 * True only between onResume and onPause, so updateView ignores session callbacks that arrive
	 * while the activity is in the background.
	 */
	private boolean isResumed = false;
	
	private GameHelper gameHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Fires on each Facebook session state change; all it does is hand off to updateView,
		// which decides whether friends should be fetched.
		this.fbUiLifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {
		    	updateView();
		      }
		});

		this.fbUiLifecycleHelper.onCreate(savedInstanceState);
		
		mCategories = this.getResources().getStringArray(R.array.categories);
		// Six rows in fixed order, one per category resource, so row index 0 is the beginner list
		// through row 5 for the fun list.
		mSubItems = new String[6][];
		mSubItems[0] = this.getResources().getStringArray(R.array.cat_beginner);
		mSubItems[1] = this.getResources().getStringArray(R.array.cat_speed);
		mSubItems[2] = this.getResources().getStringArray(R.array.cat_goal);
		mSubItems[3] = this.getResources().getStringArray(R.array.cat_challenge);
		mSubItems[4] = this.getResources().getStringArray(R.array.cat_bonus);
		mSubItems[5] = this.getResources().getStringArray(R.array.cat_fun);

		// Duration used by crossfade for both the fade-in and the fade-out.
		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
				
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_menu);

		// The first menu fragment is added without a back-stack entry, so it stays as the base
		// that back navigation returns to.
		fragment = new MenuListFragment();
		fm = getSupportFragmentManager();
		fm.beginTransaction().add(R.id.fragmentcontainer, fragment)
				.commit();

		modes = (LinearLayout) findViewById(R.id.modes);
		modes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptying the back stack before each replace keeps at most one entry, so one back
				// press from any tab returns to the base fragment.
				clearBackStack();
				MenuListFragment menuFragment = new MenuListFragment();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.fragmentcontainer, menuFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				toggleButtons(modes);
			}
		});
		
		ranks = (LinearLayout) findViewById(R.id.ranks);
		ranks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearBackStack();
				FragmentTransaction transaction = fm.beginTransaction();
				// A setting value of "1" selects the list of leaderboards; any other value shows
				// the single leaderboard fragment.
				if(ColorMatchingApplication.getGameSetting(ColorMatchingApplication.LEADERBOARDS_MODE).equals("1"))
				{
					LeaderBoardListFragment leaderBoardListFragment = new LeaderBoardListFragment();
					transaction.replace(R.id.fragmentcontainer, leaderBoardListFragment);
				}
				else
				{
					LeaderBoardFragment leaderBoardFragment = new LeaderBoardFragment();
					transaction.replace(R.id.fragmentcontainer, leaderBoardFragment);
				}
				transaction.addToBackStack(null);
				transaction.commit();
				toggleButtons(ranks);
			}
		});
		
		settings = (LinearLayout) findViewById(R.id.settings);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				clearBackStack();
				ProfileListFragment profileFragment = new ProfileListFragment();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.fragmentcontainer, profileFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				toggleButtons(settings);
			}
		});
		
		home_off = (ImageView)findViewById(R.id.home_off);
		home_on = (ImageView)findViewById(R.id.home_on);
		rank_on = (ImageView)findViewById(R.id.rank_on);
		rank_off = (ImageView)findViewById(R.id.rank_off);
		profile_on = (ImageView)findViewById(R.id.profile_on);
		profile_off = (ImageView)findViewById(R.id.profile_off);
		
		toggleButtons(modes);
		// Restores friends only on recreation, when the user is logged in but the application no
		// longer holds a list; each saved string is parsed back into a GraphUser.
		if(savedInstanceState != null)
		{
			if(ColorMatchingApplication.isLogin() && ((ColorMatchingApplication)getApplication()).getFriends() == null) {
		    	try {
					ArrayList<String> friendsJSONStringArrayList = 
							savedInstanceState.getStringArrayList(ColorMatchingApplication.getFriendsKey());
					if(friendsJSONStringArrayList != null) {
				    	ArrayList<GraphUser> friends = new ArrayList<GraphUser>();
				    	Iterator<String> friendsJSONStringArrayListIterator = friendsJSONStringArrayList.iterator();
				    	while(friendsJSONStringArrayListIterator.hasNext()) {
				    		friends.add(GraphObject.Factory.create( 
				    				new JSONObject(friendsJSONStringArrayListIterator.next()), GraphUser.class));
				    	}
				    	((ColorMatchingApplication)getApplication()).setFriends(friends);
					}
				} catch (JSONException e1) {
				} 
			}
		}
		
		// With readAgain false, defaults from the sound settings are written only the first time,
		// leaving user-changed values alone.
		PreferenceManager.setDefaultValues(this, R.xml.sound_settings, false);

		// setup registers this activity as the listener, so onSignInSucceeded and onSignInFailed
		// below receive the sign-in outcome.
		gameHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
		gameHelper.setup(this);
	}

	private void clearBackStack() {
		// A null name with the inclusive flag pops every entry on the stack.
		getSupportFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * Leaves exactly one icon of each on/off pair visible: the chosen tab shows its "on" image and
	 * the other two their "off" images. Any button that is neither modes nor ranks is treated as
	 * settings.
	 */
	private void toggleButtons(LinearLayout button)
	{
		if(button.equals(modes))
		{
			home_on.setVisibility(View.VISIBLE);
			rank_off.setVisibility(View.VISIBLE);
			profile_off.setVisibility(View.VISIBLE);
			home_off.setVisibility(View.GONE);
			rank_on.setVisibility(View.GONE);
			profile_on.setVisibility(View.GONE);
		}
		else if (button.equals(ranks))
		{
			rank_on.setVisibility(View.VISIBLE);
			home_off.setVisibility(View.VISIBLE);
			profile_off.setVisibility(View.VISIBLE);
			rank_off.setVisibility(View.GONE);
			home_on.setVisibility(View.GONE);
			profile_on.setVisibility(View.GONE);
		}
		else
		{
			profile_on.setVisibility(View.VISIBLE);
			home_off.setVisibility(View.VISIBLE);
			rank_off.setVisibility(View.VISIBLE);
			profile_off.setVisibility(View.GONE);
			home_on.setVisibility(View.GONE);
			rank_on.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Results are forwarded to both helpers so sign-in flows started by either Play Games or
		// Facebook can complete.
		super.onActivityResult(requestCode, resultCode, data);
		gameHelper.onActivityResult(requestCode, resultCode, data);
		fbUiLifecycleHelper.onActivityResult(requestCode,resultCode,data);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		gameHelper.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		gameHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.fbUiLifecycleHelper.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
		this.fbUiLifecycleHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		postGPS();
		this.fbUiLifecycleHelper.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.fbUiLifecycleHelper.onSaveInstanceState(outState);
		// The friend list is stored as JSON strings under the same key that onCreate reads back
		// when the activity is recreated.
		if(((ColorMatchingApplication)getApplication()).getFriends() != null) {
			outState.putStringArrayList(ColorMatchingApplication.getFriendsKey(), 
					((ColorMatchingApplication)getApplication()).getFriendsAsArrayListOfStrings());
		}
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fragManager = getSupportFragmentManager();
		// With one entry after tapping a tab, count is 1 and the fragment at index 0 is checked;
		// if it is a MenuListFragment the modes tab is highlighted before the normal pop runs.
		int count = getSupportFragmentManager().getBackStackEntryCount();
			if(count > 0) {
				List<Fragment> fragments = fragManager.getFragments();
				Fragment frag = fragments.get(count - 1);
			
			if(frag instanceof MenuListFragment) {
				toggleButtons(modes);
			} 
		}
		super.onBackPressed();
	}

	private void crossfade(final View fad_in_view, final View fade_out_view) {
		// Alpha is set to zero before the view becomes visible so it does not flash at full
		// opacity.
		fad_in_view.setAlpha(0f);
		fad_in_view.setVisibility(View.VISIBLE);
		// Clearing the listener matters because a view's property animator is reused, and a
		// leftover end listener would hide this view again.
		fad_in_view.animate().alpha(1f)
				.setDuration(mShortAnimationDuration).setListener(null);

		fade_out_view.animate().alpha(0f)
				.setDuration(mShortAnimationDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// GONE after the fade so the faded view no longer takes up layout space.
						fade_out_view.setVisibility(View.GONE);
					}
				});
	}
	
	private void updateView() {
	    if (isResumed) {
	        Session session = Session.getActiveSession();
	        // Friends are fetched only when the Facebook session is open and the application also
	        // reports the user as logged in.
	        if (session.isOpened() && ColorMatchingApplication.isLogin()) {
	        	fetchFriends();
	        }
	    }
	}

	private void fetchFriends() {
        // Captured so the callback can compare it with the active session when the response
        // arrives and drop results belonging to a session that was replaced in the meantime.
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
					FacebookRequestError error = response.getError();
					// On error nothing is stored, so any earlier friend list stays in place.
					if (error == null) {
                        if (session == Session.getActiveSession()) {
                    		((ColorMatchingApplication)getApplication()).setFriends(users);
                        }
                    }
                }
            }); 
            Bundle params = new Bundle();
            // Limits the returned fields to the name fields.
            params.putString("fields", "name,first_name,last_name");
            friendsRequest.setParameters(params);
            friendsRequest.executeAsync(); 
        }
	}

	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded() {
		postBestScores();
	}
	
	protected GoogleApiClient getApiClient() {
		return gameHelper.getApiClient();
	}

	public boolean getSignedInGPGS() {
		return gameHelper.isSignedIn();
	}

	public void loginGPGS() {
			gameHelper.beginUserInitiatedSignIn();
	}

	/**
	 * Walks every category and sub-item, maps each pair to a score type, and queues that type's
	 * best score for submission. A stored best of 0 is taken as no score and skipped. A pending
	 * value already queued for the same type is overwritten.
	 */
	private void postBestScores() {
		ScoreDbAdapter mDb = new ScoreDbAdapter(this);
		mDb.open(false);
		// These locals shadow the activity's fields and come from the application's static arrays,
		// not from the resources loaded in onCreate.
		String[] mCategories = ColorMatchingApplication.mCategories;
		String[][] mSubItems = ColorMatchingApplication.mSubItems;
        for(int cat = 0; cat < mCategories.length; cat++) { 
        	for(int sub = 0; sub < mSubItems[cat].length; sub++) {
        		int type = ColorMatchingApplication.getType(cat, sub);
        		int score = mDb.fetchBestScore(type, cat);
        		if(score != 0)
        			ColorMatchingApplication.hsiList.put(type,score);
        	}
        }
        mDb.close();
        postGPS();
	}
	
	/**
	 * Does nothing when not signed in, so queued scores wait for a later resume or sign-in. Each
	 * map key is a score type and its value the score, passed to submitScoreGPGS in (score, type)
	 * order; the map is emptied afterwards.
	 */
	public void postGPS () {
		if(getSignedInGPGS())
		{
		    for (Integer key : ColorMatchingApplication.hsiList.keySet()) {
		    	Integer value = ColorMatchingApplication.hsiList.get(key);
		    	submitScoreGPGS(value, key);
		    }
		    ColorMatchingApplication.hsiList.clear();
		}
	}
	
	// Shows the leaderboard for the given type, or starts sign-in when not signed in.
	public void showLeaderBoard(int type) {
		if(getSignedInGPGS()) {
			// Request code 100; the result comes back through onActivityResult and is forwarded to
			// both helpers.
			this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), ColorMatchingApplication.mLeaderBoards[type]), 100);
		}
		else {
			loginGPGS();
		}
	}
										
	/**
	 * The type indexes the application's leaderboard id array. An IllegalStateException from the
	 * submit call is logged with the score, and the method returns normally.
	 */
	public void submitScoreGPGS (int score, int type) {
		try {
			Games.Leaderboards.submitScore(getApiClient(), ColorMatchingApplication.mLeaderBoards[type], score);
		}
		catch(IllegalStateException e) {
			Log.v("EXCeption", ": " + score  + " "  + e.toString());
		}
		
	}

}
