/*
 * Shows the friends of the signed-in Facebook user that the game's server knows about, as a list
 * backed by the shared mPlayerItems list. On creation it opens or reuses the active Facebook
 * session, and once the session is open it fetches friends. fetchFriends joins the friend ids
 * cached in the application object into one comma-separated field and posts it to a server. When
 * no list is cached, fetchUserFriends first loads it from Facebook. getUserInfo can instead route
 * to fetchFBUserandRegister, which posts the user's own profile to a signup endpoint. Both server
 * replies end in processResult, which appends rows, may store login data and switches between the
 * loading, list and no-friend layouts.
 */
package com.RalsaRio.colormatching;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.RalsaRio.colormatching.adaptors.PlayerListAdaptor;
import com.RalsaRio.colormatching.adaptors.ViewHolder;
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

public class FriendFragment extends Fragment{
	/**
	 * The pending action kept in pending_type, run by the switch in onClickLogin or updateView
	 * once the session is open.
	 */
	public static final int PENDING_INVITES = 1;
    public static final int PENDING_REGISTRATION = 2;
    /**
     * Stays 0 until onClickLogin sets it, and neither switch has a case for 0.
     */
    private int pending_type = 0;
    /**
     * Passed as fetch_type to fetchUserFriends to say where it goes after caching. These are a
     * separate set from the PENDING_ codes, though the values coincide.
     */
    public static Integer REGISTER = 1;
    public static Integer FETCHFRIENDS = 2;
	/**
	 * FriendTask posts here, and SignupTask posts to SIGNUP_URL.
	 */
	public static final String FRIEND_URL = "https://www.colorgames.example/api/ColorMatchingFBFriends.php";
	public static final String SIGNUP_URL = "https://www.colorgames.example/api/SignUpColorMatchingFB.php";
	TextView nofriend;
	/**
	 * The same list object the adapter was built with. processResult appends to it, and the row
	 * listener indexes it by adapter position.
	 */
	private ArrayList<PlayerItem> mPlayerItems;
	/**
	 * Registered when the session is opened for read; updateView unregisters it after acting on an
	 * open session.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Form fields for the next post. They are cleared and refilled before each task is created.
	 */
	Hashtable<String,String> parameters;
	private PlayerListAdaptor mAdapter;
	private ListView listView;
	/**
	 * fetchingview shows from creation until processResult or a failed friends request hides it.
	 */
	private LinearLayout fetchingview,nofriendLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list, adapter and layouts are set up before the login starts, because the
		// asynchronous callbacks write to them.
		mPlayerItems = new ArrayList<PlayerItem>();
		parameters = new Hashtable<String,String>();
		View rootView = inflater.inflate(R.layout.friend_list, container, false);
		listView = (ListView)rootView.findViewById(android.R.id.list);
		mAdapter = new PlayerListAdaptor(this.getActivity(),this,R.layout.player_item,mPlayerItems,0);
		listView.setAdapter(mAdapter);
		fetchingview = (LinearLayout)rootView.findViewById(R.id.fetchingLayout);
		fetchingview.setVisibility(View.VISIBLE);
		nofriendLayout = (LinearLayout)rootView.findViewById(R.id.nofriendLayout);
		nofriend = (TextView)rootView.findViewById(R.id.nofriend);
		Button invite = (Button)rootView.findViewById(R.id.invite);
		invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doBidRequest(true);
			}
		});
		// Starts the chain: once the session is open, the PENDING_REGISTRATION case calls
		// fetchFriends.
		onClickLogin(PENDING_REGISTRATION);// to call API
		
		return rootView;
	}
	
	
	// This method gets UserFriends details
	private void fetchUserFriends(final int fetch_type){
		// Without an open session nothing is requested, so the loading layout stays visible.
		final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
                // Get the user's friends
            Request friendsRequest = Request.newMyFriendsRequest(session,
                new Request.GraphUserListCallback() {
                    @Override
                    public void onCompleted(List<GraphUser> users,
                        Response response) {
                        FacebookRequestError error = response.getError();
                        // An error ends the fetch with the no-friend layout. A reply is ignored if
                        // the active session has changed since the request was made, or the
                        // fragment has left its activity.
                        if (error != null) {
                        	fetchingview.setVisibility(View.GONE);
                        	nofriendLayout.setVisibility(View.VISIBLE);
                        	listView.setVisibility(View.GONE);
                        } else if (session == Session.getActiveSession() && getActivity() != null) {
                        	ColorMatchingApplication cmapp = (ColorMatchingApplication)getActivity().getApplication();
                        	cmapp.setFriends(users);
                        	// fetch_type is compared by value because the Integer constant
                        	// unboxes. FETCHFRIENDS goes back to fetchFriends, which now finds the
                        	// cached list; anything else registers.
                        	if(fetch_type == FETCHFRIENDS)
                        		fetchFriends();
                        	else
                        		fetchFBUserandRegister();
                        }
                    }
            });
            
            	
            // Limits each returned user to the name fields. The callers later read getId from
            // these users.
            Bundle params = new Bundle();
            params.putString("fields", "name,first_name,last_name");
            friendsRequest.setParameters(params);
            // Returns at once; the callback above runs when the reply arrives.
            friendsRequest.executeAsync();
        }
	}
	private void getUserInfo(){
		
		// Registration is chosen only when no Facebook id is stored and the stored user id is not
		// 10 characters long. For example, a null fb_id with user id "12345" (length 5) goes to
		// fetchUserFriends(REGISTER).
		String user_id = ColorMatchingApplication.getUser_id();
		String fb_id = ColorMatchingApplication.getFb_id();
		if(fb_id == null && (user_id.equals(null) || user_id.length() != 10)){ // fetch facebook user info for registration
			fetchUserFriends(REGISTER);
		}else{
			//fetch friends
			fetchFriends();
		}
	}
	/**
	 * Joins the cached friend ids with commas; ids 11, 22 and 33 give "11,22,33". An empty cached
	 * list leaves friends null, so no friends field is sent, but the post still goes out.
	 */
	private void fetchFriends(){
		ColorMatchingApplication cmapp = (ColorMatchingApplication)getActivity().getApplication();
		String friends = null;
		if(cmapp.getFriends() != null){
			for(int i=0; i<cmapp.getFriends().size(); i++){
				GraphUser auser =  cmapp.getFriends().get(i);
				// Only the first id starts the string, so there is no leading comma.
				if(i== 0)
					friends = auser.getId();
				else	
					friends += ","+auser.getId();
			}
			// Cleared first so that fields left by an earlier signup, such as email or name, are
			// not sent with this request.
			parameters.clear();
			if(friends != null && friends.length() > 0)
			parameters.put("friends", friends);
			// The task copies parameters in its field initializer, so it must be created after the
			// map is filled.
			FriendTask ft = new FriendTask();
			ft.execute(FRIEND_URL);
		}else{
			// With nothing cached, fetchUserFriends caches the list and then comes back here
			// because of FETCHFRIENDS.
			fetchUserFriends(FETCHFRIENDS);
		}
	}
	private void fetchFBUserandRegister(){
		Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
        	// Requests the user's own profile and builds the signup fields from it.
        	Request request = Request.newMeRequest(session,
        	        new Request.GraphUserCallback() {
        	            @Override
        	            public void onCompleted(GraphUser user, Response response) {
        	                // If the response is successful
        	                if (user != null && getActivity() != null) {
        	                    String gender = (String) user.getProperty("gender");
        	                    String email = (String) user.getProperty("email");
        	                    String name = user.getName();
        	                    String fb_id = user.getId().toString();
        	                    String b_day = user.getBirthday();
        	                    parameters.clear();
								 // Hashtable throws on null values, so each optional field is
								 // added only when present. fb_id is always added.
								 if(email != null)
 			                    	parameters.put("email", email);
 			                    if(name != null)
 			                    	parameters.put("name", name);
 			                    if(gender != null)
 			                    	parameters.put("gender", gender);
 			                    parameters.put("fb_id", fb_id);
 			                    if(b_day != null)
 			                    	parameters.put("b_day", b_day);
        	                    ColorMatchingApplication cmapp = (ColorMatchingApplication)getActivity().getApplication();
        	                    // Joined the same way as in fetchFriends, using whatever list is
        	                    // cached.
        	                    String friends = null;
        	                     if(cmapp.getFriends() != null){
        	                    	for(int i=0; i<cmapp.getFriends().size(); i++){
        	                    		GraphUser auser =  cmapp.getFriends().get(i);
        	                    		if(i== 0)
        	                    			friends = auser.getId();
        	                    		else	
        	                    			friends += ","+auser.getId();
        	                    	}
        	                    }
        	                    if(friends != null && friends.length() > 0)
        	                    parameters.put("friends", friends);
        	                    // Created after the fields are filled, since it copies them on
        	                    // construction.
        	                    SignupTask st = new SignupTask();
								st.execute(SIGNUP_URL);
        	                }
        	            }
        	        });
        	request.executeAsync();
            
        }
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the active session so the open can complete and statusCallback
		// can fire.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	/**
	 * updatelogin is true only for the signup reply.
	 */
	private void processResult(String results,boolean updatelogin){
		try {
			JSONObject object = new JSONObject(results);
			// getString throws if status is missing, so such a reply lands in the catch. Any
			// status other than "OK" adds nothing.
			if(object.getString("status").equals("OK")){
				if(updatelogin){
					// The keys map to the application statics: h is the hash code, sdir the user
					// id, fb_id the Facebook id, n the name.
					String hash_code = object.getString("h");
					String user_id_in = object.getString("sdir");
					String fb_id = object.getString("fb_id");
					String name = object.getString("n");
					if(!hash_code.equals(null))
						ColorMatchingApplication.setHashCode(hash_code);
					if(!user_id_in.equals(null))
						ColorMatchingApplication.setUserId(user_id_in);
					if(!fb_id.equals(null))
						ColorMatchingApplication.setFBId(fb_id);
					if(!name.equals(null))
						ColorMatchingApplication.setName(name);
					ColorMatchingApplication.setIsLogin(true);
				}
				
				// friends is required once the status is OK; if it is missing, the catch skips all
				// rows.
				JSONArray players = object.getJSONArray("friends");
				for(Integer i = 0;i< players.length();i++){
					JSONObject jobject = players.getJSONObject(i);
					PlayerItem pitem = new PlayerItem();
					pitem.name = jobject.getString("name");
					pitem.fb_id = jobject.getString("fb_id");
					pitem.user_id = jobject.getString("sdir");
					// score is optional and stays unset when absent.
					if(jobject.has("score"))
					pitem.score = jobject.getString("score");
					mPlayerItems.add(pitem);
				}
				mAdapter.changeData(mPlayerItems);
			}
		} catch (Exception e) {
			// also a failed post, whose null result JSONObject rejects
			e.printStackTrace();
		}finally{
			// Hides the loading layout whatever the outcome.
			fetchingview.setVisibility(View.GONE);
		}
		// Counts every row appended so far, not just this reply's; only a list with zero rows
		// switches to the no-friend layout.
		if(mPlayerItems.size() == 0){
			nofriendLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	/**
	 * Posts the friend ids on a background thread, sending the stored cookie string. It passes the
	 * reply to processResult without a login update.
	 */
	private class FriendTask extends AsyncTask<String, Integer, String>{
		final Hashtable<String,String> params = new Hashtable<String,String>(parameters);

		@Override
		protected String doInBackground(String... searchKey) {
			String url = searchKey[0];
			
			String response = null;
	        try {
	        	// params is the shared parameters field as it was when the task was created, so a
	        	// later request may clear and refill that field while this one still runs.
	        	response = HttpUtils.post(url, params,ColorMatchingApplication.getCookieString());
			} catch (Exception e) {
				// Any failure becomes a null result, which processResult treats as a parse
				// failure.
				response=null;
			}
	        return response;		
		}
		@Override
		 protected void onPostExecute(String result) {
			try{
				processResult(result,false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
				
	}
	
	/**
	 * Like FriendTask, but posts with no cookie string, and processResult also stores the returned
	 * login fields.
	 */
	private class SignupTask extends AsyncTask<String, Integer, String>{
		final Hashtable<String,String> params = new Hashtable<String,String>(parameters);

		@Override
		protected String doInBackground(String... searchKey) {
			String url = searchKey[0];
			
			String response = null;
	        try {
	        	response = HttpUtils.post(url, params,null);
			} catch (Exception e) {
				response=null;
			}
	        return response;		
		}
		@Override
		 protected void onPostExecute(String result) {
			try{
				// true so the login fields in the reply are saved.
				processResult(result,true);
			} catch (Exception e) {
			}
			
		}
				
	}
	
	/**
	 * Row click handler. Each row view's tag must be a ViewHolder whose position indexes
	 * mPlayerItems.
	 */
	public View.OnClickListener listener = new View.OnClickListener() {
        
		public void onClick(View v) {
			ViewHolder vholder = (ViewHolder) v.getTag();
			PlayerItem item= mPlayerItems.get(vholder.position);
			Bundle bundle = new Bundle();
			bundle.putString("user_id", item.user_id);
			bundle.putString("fb_user_id", item.fb_id);
			bundle.putString("user_name", item.name);
			// Opens the profile screen for the tapped friend with their ids and name.
			FragmentProfile fp = new FragmentProfile();
			fp.setArguments(bundle);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragmentcontainer, fp);
			// On the back stack, so Back returns to this list.
			ft.addToBackStack(null);
			ft.commit();
		}
	};
	/**
	 * The open request dialog; its completion listener sets this back to null.
	 */
	private WebDialog dialog = null;
	/**
	 * Saves the pending action. If the session is already open it runs the action now; otherwise
	 * it opens the session and lets statusCallback run the action later.
	 */
	private void onClickLogin(int type) {
		pending_type = type;
		Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
        }
        if (session.isOpened()) {
            switch (pending_type) {
                case PENDING_INVITES:
                    doBidRequest(true);
                    break;
                case PENDING_REGISTRATION:
                	fetchFriends();
                	break;
            }
        } else {
        	
    		// Read permissions requested: the user's email and friend list.
    		String[] PERMISSION_ARRAY_READ = {"email","user_friends"};
    		List<String> PERMISSION_LIST = Arrays.asList(PERMISSION_ARRAY_READ);
    		// A session that is neither open nor closed is opened for read here. A closed one goes
    		// through openActiveSession instead.
    		if (!session.isOpened() && !session.isClosed()) {
                try{
                	session.openForRead(new Session.OpenRequest(getActivity()).setCallback(statusCallback).setPermissions(PERMISSION_LIST));
                }catch(UnsupportedOperationException ex){
                	session.closeAndClearTokenInformation();
                	session = new Session(getActivity());
                    Session.setActiveSession(session);
                	session.openForRead(new Session.OpenRequest(getActivity()).setCallback(statusCallback).setPermissions(PERMISSION_LIST));
                }
                
                
            } else {
                // true allows the login screen to show; statusCallback is called as the state
                // changes.
                Session.openActiveSession(getActivity(), true, statusCallback);
            }
        }
	}
	/**
	 * Called on every session state change. Until the session is open it does nothing and waits
	 * for the next call.
	 */
	private void updateView() {
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
                switch (pending_type) {
                    case PENDING_INVITES:
                        doBidRequest(true);
                        break;
                    case PENDING_REGISTRATION:
                    	fetchFriends();
                    	break;
                }
            
            // Unregistered after the first open state, so later state changes do not repeat the
            // fetch or the dialog.
            Session.getActiveSession().removeCallback(statusCallback);
        } else {
        }
    }
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        updateView();
	    }
	}
	/**
	 * Builds the parameters for the app-request dialog: a fixed message and a data JSON that
	 * carries the stored Facebook id.
	 */
	private void doBidRequest(boolean is_invite) {
		Bundle params = new Bundle();
        params.putString("message", "Please bid me!");
        JSONObject jsonObj = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so an unknown id gives data
			// "{}".
			jsonObj.put("fb_id", ColorMatchingApplication.getFb_id());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.putString("data", jsonObj.toString());
		showDialogWithoutNotificationBar("apprequests", params, is_invite);
	}
	private void showDialogWithoutNotificationBar(String action, Bundle params,
			final boolean invite) {
		Log.v("showDialogWithoutNotificationBar", "CALLED");
        final boolean is_invite = invite;
        // The dialog runs on the active session, and its completion listener chooses which message
        // to show.
        dialog = (new WebDialog.Builder(this.getActivity(), Session.getActiveSession(), action, params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A user cancel is not treated as an error here; it falls through to the
                        // values checks below.
                        if (error != null && !(error instanceof FacebookOperationCanceledException)) {
                            showMessage("Your request has been canceled.","INVITE FRIENDS");
                        } else if (values != null) {
                            String requestId = values.getString("request");
                            ArrayList<String> friendsId = new ArrayList< String>();
                            // Reads to[0], to[1] and so on until a key is missing. Empty strings
                            // are skipped but do not stop the loop, so "5", "" and then nothing
                            // gives ["5"].
                            for (int i = 0;; i++) {
                                String to = values.getString("to[" + i + "]");
                                if (!TextUtils.isEmpty(to)) {
                                    friendsId.add(to);
                                }
                                if (to == null)
                                    break;
                            }

                            // Only a returned request id counts as sent.
                            if (requestId != null) {
                            	showMessage("Your request has been sent.","INVITE FRIENDS");
                            } else {
                            	showMessage("Your request has been canceled.","INVITE FRIENDS");
                            }
                            if (is_invite) {
                                int friend_counter = friendsId.size();
                            }
                        } else {
                        	showMessage("Your request has been canceled.","INVITE FRIENDS");
                        }
                        dialog = null;
                    }
                }).build();
        final Window dialog_window = dialog.getWindow();
        // Set before show so the dialog covers the status bar.
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
	}
	private void showMessage(String msg,String title_entry){
		// A translucent dialog with a title, a message and a button that dismisses it.
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.poke_back_alert);

		 TextView title = (TextView)dialog.findViewById(R.id.title);
		 title.setText(title_entry);

		 TextView message = (TextView)dialog.findViewById(R.id.message);
		 message.setText(msg);
		 
		 Button action = (Button)dialog.findViewById(R.id.action);
		 action.setOnClickListener(new View.OnClickListener() {
			 
				public void onClick(View v) {
				dialog.dismiss();
				}
			});
		 
		 dialog.show();
		 
		 MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.done);
		 // No reference to the player is kept, so it releases itself when the sound finishes.
		 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			 @Override
			 public void onCompletion(MediaPlayer player) {
				 player.release();
			 }
		 });
		 mp.start();
	}

}
