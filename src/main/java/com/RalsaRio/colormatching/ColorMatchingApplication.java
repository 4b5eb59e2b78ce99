/*
 * Holds process-wide game state in static fields: the logged-in user's identity, category and
 * sub-item names loaded from resources, game settings, and friends' top scores keyed by a flat
 * type index. The constructor publishes the instance in cmApp and onCreate runs init, so static
 * helpers that touch resources or preferences need onCreate to have run first. Friend scores go
 * from fetchFriendTopScores, through a Facebook friends request when none are cached, to
 * do_fetchTopScores, which posts friend ids in a FriendTask; processResult then fills topScores
 * for getFriendTopScores to read.
 */
package com.RalsaRio.colormatching;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.RalsaRio.colormatching.utils.FFMImgCache;
import com.RalsaRio.colormatching.utils.HttpUtils;
import com.RalsaRio.tapright.item.PlayerItem;
import com.badlogic.gdx.graphics.Color;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorMatchingApplication extends Application {
	
	public static final String N = "n";
	public static final String SDIR = "sdir";
	public static final String H = "h";
	public static final String FB_ID = "fb_id";
	public static final String IS_LOGIN = "is_Login";
	public static final String SOUND_MODE="sound_mode";
	public static final String MUSIC = "music";
	public static final String SOUND = "sound";
	public static final String LEADERBOARDS_MODE = "leaderboards_mode";
	
	
	/**
	 * Identity values start empty and are loaded from preferences in init only when the login flag
	 * is set; the setters below update both the field and its stored copy.
	 */
	private static String user_id = "";
	private static String hash_code = "";
	private static String user_name = "";
	private static String fb_id = "";
	
	public static String[] mCategories;
	/**
	 * One row per category, in the order beginner, speed, goal, challenge, bonus, fun; init sizes
	 * it to six rows.
	 */
	public static String[][] mSubItems;
	public static String[] mProfileList;
	public static String[] mLeaderBoards;
	
	public static SharedPreferences prefs;
	
	private static FFMImgCache imgcache;
	
	
	public static ColorMatchingApplication cmApp = null;
	
	
	private List<GraphUser> friends;
	
	private static final String FRIENDS_KEY = "friends";
	// Category index for each flat type index
	private int[] cats;
	
	public static Hashtable<Integer,Integer> hsiList = new Hashtable<Integer, Integer>();
	
	/**
	 * Filled by initGameSettings; setGameSetting changes only this table, not the stored
	 * preferences.
	 */
	static Hashtable<String,String> gameSettings = new Hashtable<String, String>();
	
	/**
	 * Friend score lists keyed by the flat type index that getType produces.
	 */
	static Hashtable<Integer,ArrayList<PlayerItem>> topScores = new Hashtable<Integer, ArrayList<PlayerItem>>();
	/**
	 * Refilled by each do_fetchTopScores call and copied by FriendTask when the task is
	 * constructed.
	 */
	Hashtable<String,String> parameters = new Hashtable<String, String>();
	
	private static String[] fileNames = { "aceshigh", "ambler",
		"beachfront", "carefree", "gocart", "happybee", "hyperfun",
		"iceflow", "jaunty", "maltshopbop", "mariachi", "pamgaea",
		"pinball", "pluckydaisy", "retrofuture", "showyourmoves",
		"spazzmatica", "thechase", "thereitis", "wholikestoparty"
		};
	
    
	/**
	 * Reads the default shared preferences, not the static prefs store the helpers below use, and
	 * falls back to "1", "swaggyswag", "zap" and "1" when a key is absent.
	 */
	public static void initGameSettings()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cmApp);
		
		String sound_mode = prefs.getString(SOUND_MODE, "1");
		String music = prefs.getString(MUSIC, "swaggyswag");
		String sound = prefs.getString(SOUND, "zap");
		String leaderboards_mode = prefs.getString(LEADERBOARDS_MODE, "1");
		
		gameSettings.put(SOUND_MODE, sound_mode);
		gameSettings.put(MUSIC, music);
		gameSettings.put(SOUND, sound);
		gameSettings.put(LEADERBOARDS_MODE, leaderboards_mode);
	}
	
	public static void setGameSetting(String key, String val)
	{
		gameSettings.put(key, val);
	}
	
	public static String getGameSetting(String key)
	{
		return gameSettings.get(key);
	}
	
	/**
	 * Returns the stored MUSIC list, or, when none is stored, every name in fileNames joined by
	 * commas, e.g. "aceshigh,ambler,...,wholikestoparty".
	 */
	public static String getGameMusicList()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i< fileNames.length; i++)
		{
			sb.append(fileNames[i]);
			if (i!= fileNames.length-1)
				sb.append(",");
		}
		
		String defaultSelection = sb.toString();

		 String musicSelection = getStringFromPref(MUSIC, defaultSelection);
		 return musicSelection;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		init();
	}
	
	/**
	 * Sets cmApp when the system builds the application, before onCreate, so the static helpers
	 * can reach a Context.
	 */
	public ColorMatchingApplication() {
		cmApp = this;
	}

	public List<GraphUser> getFriends() {
		return friends;
	}

	public void setFriends(List<GraphUser> friends) {
		this.friends = friends;
	}
	
	/**
	 * Serializes each friend's inner JSON object to a string; friends must already be set, or the
	 * iterator call throws NullPointerException.
	 */
	public ArrayList<String> getFriendsAsArrayListOfStrings() {
	    ArrayList<String> friendsAsArrayListOfStrings = new ArrayList<String>();
	    Iterator<GraphUser> friendsIterator = friends.iterator();
	    while (friendsIterator.hasNext()) {
	        friendsAsArrayListOfStrings.add(friendsIterator.next().getInnerJSONObject().toString());
	    }
	    return friendsAsArrayListOfStrings;
	 }


	    public static String getFriendsKey() {
	        return FRIENDS_KEY;
	    }

	/**
	 * Order matters: the resource arrays must be loaded before initializeCategories, because
	 * getType reads mSubItems; the image cache is created only if no instance exists yet.
	 */
	private static void init()
	{
		if (isLogin())
		{
			user_id = getStringFromPref(SDIR, user_id);
			
			hash_code = getStringFromPref(H, hash_code);
			user_name = getStringFromPref(N, user_name);
			fb_id = getStringFromPref(FB_ID, fb_id);
		}
		mCategories = cmApp.getResources().getStringArray(R.array.categories);
		
		mSubItems = new String[6][];
		mSubItems[0] = cmApp.getResources().getStringArray(R.array.cat_beginner);
		mSubItems[1] = cmApp.getResources().getStringArray(R.array.cat_speed);
		mSubItems[2] = cmApp.getResources().getStringArray(R.array.cat_goal);
		mSubItems[3] = cmApp.getResources().getStringArray(R.array.cat_challenge);
		mSubItems[4] = cmApp.getResources().getStringArray(R.array.cat_bonus);
		mSubItems[5] = cmApp.getResources().getStringArray(R.array.cat_fun);
		
		
		mProfileList = cmApp.getResources().getStringArray(R.array.profile_list);
		
		mLeaderBoards = cmApp.getResources().getStringArray(R.array.leader_boards);
		
		if (FFMImgCache.getInstance()==null)
			FFMImgCache.init(cmApp);
		imgcache = FFMImgCache.getInstance();
		
		cmApp.initializeCategories();
		initGameSettings();		
							
	}
	
	/**
	 * Counts every sub-item across categories, then records for each flat index the category it
	 * belongs to. mCategories must have no more entries than the six rows of mSubItems.
	 */
	private void initializeCategories() {
		int sum = 0;
		
		for (int i = 0; i < mCategories.length; i++) {
			sum += mSubItems[i].length;
		}
		
		cats = new int[sum];
		
	
	    for (int i = 0; i < mCategories.length; i++) {
	    	for (int j = 0; j < mSubItems[i].length; j++) 
	    	{
	    		int index = getType(i, j);
	    		cats[index] = i;
	    	}
	    }
	    
	}
	
	/**
	 * Flattens a (category, item) pair by adding the sizes of all earlier categories: with 3
	 * beginner and 4 speed items, getType(2, 1) = 1 + 3 + 4 = 8. Neither argument is
	 * range-checked.
	 */
	public static int getType(int category, int n) {
		int index = n;
		
		for (int i = 0; i < category; i++) {

			index += mSubItems[i].length;
		}
		
		return index;
	}
	
	public static String getCategory(int pos) {
		return mCategories[pos];
	}

	public static String getSubCategory(int category, int pos) {
		return mSubItems[category][pos]; 
	}
	/**
	 * Generate a color from a hex string of the form AARRGGBB, optionally
	 * prefixed with "0x".
	 * @param colorString A String representing a color, such as "0xAARRGGBB"
	 * @return the corresponding Color value
	 * @throws IllegalArgumentException if colorString does not have 8 hex digits
	 */
	public static Color colorFromHexString(String colorString) {
	    if (colorString.startsWith("0x")) {
	        colorString = colorString.substring(2);
	    }
	    if (colorString.length() != 8) {
	    	throw new IllegalArgumentException("String must have the form AARRGGBB");
	    }
	    
	    // A non-hex character makes parseLong throw NumberFormatException, itself an
	    // IllegalArgumentException.
	    return colorFromHex(Long.parseLong(colorString, 16));
	}
	
	/**
	 * Splits AARRGGBB into bytes and scales each to 0..1: 0x80FF0000 gives a = 128/255 ≈ 0.502, r
	 * = 1, g = 0, b = 0. Bits above the low 32 are ignored.
	 */
	public static Color colorFromHex(long colorCode) {
	       
			float a = (0xff000000L & colorCode) >> 24;
			float r = (0x00ff0000L & colorCode) >> 16;
			float g = (0x0000ff00L & colorCode) >> 8;
			float b = (0x000000ffL & colorCode);
			
			return new Color(r/255.0f, g/255.0f, b/255.0f, a/255.0f);
	}
	
	
	public static boolean isLogin()
	{
		return getBooleanFromPref(IS_LOGIN, false);
	}
	
	public static void setIsLogin(boolean isLogin)
	{
		setBooleanToPref(IS_LOGIN, isLogin);
	}
	
	/**
	 * Each preference helper opens the store lazily; whichever runs first fixes the file name
	 * ("ColorMatching" here, "BidFriend" in the others) for all later calls. commit writes
	 * synchronously.
	 */
	public static void setStringToPref(String key, String value) {
		if (prefs == null) {
			prefs = cmApp.getSharedPreferences("ColorMatching",  Context.MODE_PRIVATE);
		}

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString(key, value);
			e.commit();
		}
	}
	public static void setHashCode(String hash_code_in)
	{
		hash_code = hash_code_in;
		setStringToPref(H, hash_code_in);
	}
	
	public static void setUserId(String user_id_in)
	{
		user_id = user_id_in;
		setStringToPref(SDIR, user_id_in);
	}
    public static void setFBId(String fb_id_in)
    {
    	fb_id = fb_id_in;
    	setStringToPref(FB_ID, fb_id_in);
    }
    
    public static void setName(String name)
    {
    	user_name = name;
    	setStringToPref(N, name);
    }

	public static String getUser_id() {
		return user_id;
	}

	public static String getHash_code() {
		return hash_code;
	}
	public static String getFb_id() {
		return fb_id;
	}
	public static String getUser_name() {
		return user_name;
	}
	
	/**
	 * Builds the cookie sent with score posts, e.g. "sdir=12;h=ab;fb_id=34;name=p"; values are
	 * joined as they are, with no escaping.
	 */
	public static String getCookieString()
	{
		String cookiestr = "sdir="+user_id
		+";" + "h=" +hash_code
		+";" +"fb_id="+ fb_id
		+ ";"+ "name="+ user_name;
		
		return cookiestr;
	}
	public static boolean getBooleanFromPref(String key, boolean defaultValue) {
		boolean isTrue = defaultValue;
		
		if (prefs == null) {
			prefs = cmApp.getSharedPreferences("BidFriend",  Context.MODE_PRIVATE);
		}
		
		if (prefs != null) {
			isTrue = prefs.getBoolean(key, defaultValue);
		}
		return isTrue;
	}

	public static void setBooleanToPref(String key, boolean isTrue) {
		if (prefs == null) {
			prefs = cmApp.getSharedPreferences("BidFriend",  Context.MODE_PRIVATE);
		}
		
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean(key, isTrue);
			e.commit();
		}
	}

	public static String getStringFromPref(String key, String defaultValue) {
		String value = defaultValue;
		
		if (prefs == null) {
			prefs = cmApp.getSharedPreferences("BidFriend",  Context.MODE_PRIVATE);
		}
		
		if (prefs != null) {
			value = prefs.getString(key, defaultValue);
		}
		return value;
	}
		
	
	
	public class MessageObject {
		String _key;
		ImageView _imgview;
	}
	
	/**
	 * Only messages whose arg1 is 1 lead to an image being drawn; others are ignored.
	 */
	final Handler _fbprofileImgHdl = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.arg1 ==1)
			{
				displayImage(msg);
			}
		}
	};
	
	protected void displayImage(Message msg) {
		MessageObject msgobj = (MessageObject)msg.obj;
		
		displayImage(msgobj._key, msgobj._imgview);
		
	}
	
	/**
	 * Decodes the cached image, passing 0, 0 as sizes, and sets it only if a bitmap exists and is
	 * not recycled; any exception is dropped and the view stays unchanged.
	 */
	private void displayImage(String imgurl, ImageView _imgview) {
	
		try {
			Bitmap bm = imgcache.generateBitmap(imgurl, 0, 0);
			if (bm != null && bm.isRecycled()==false) {
				_imgview.setImageBitmap(bm);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows a cached image at once; otherwise hands the cache a message carrying the URL and
	 * target view, which _fbprofileImgHdl uses later to draw the image.
	 */
	public void profileDownloader(String imgurl, ImageView profilePictureView)
	{
		
		if (imgcache.containsKey(imgurl))
		{
			displayImage(imgurl, profilePictureView);
		}
		else
		{
		
			Message _msg = Message.obtain(_fbprofileImgHdl);
			MessageObject msgobj = new MessageObject();
			msgobj._key = imgurl;
			msgobj._imgview = profilePictureView; 
			_msg.obj = msgobj;
			
			
			imgcache.downloadImageUrlMsg(imgurl, imgurl, _msg);
		}
	}
	
	/**
	 * Posts the shared parameters table, as it was when the task was created, with the login
	 * cookie; a failed post yields a null result.
	 */
	private class FriendTask extends AsyncTask<String, Integer, String> {
		// A later fetch refills the shared table before this task may have run.
		final Hashtable<String, String> params = new Hashtable<String, String>(parameters);

		/**
		 * Posts to the URL passed to execute; any exception leaves the result null, and
		 * onPostExecute catches whatever processing then throws.
		 */
		protected String doInBackground(String... searchKey) {
			
			String url = searchKey[0];
			
			String result = null;
			try{
				result = HttpUtils.post(url, params, getCookieString());
			} catch (Exception e) {
				
			}
			
			return result;
		
		}


		/**
		 * Field initializers run at construction, so the type is read from the parameters filled
		 * just before new FriendTask(); a missing or non-numeric "type" makes construction throw
		 * NumberFormatException.
		 */
		final int mType = Integer.parseInt(parameters.get("type"));
		
		protected void onPostExecute(final String result) {

			try {
				processResult(result, mType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Expects a JSON object with status "OK" and a friends array of name, fb_id, sdir and optional
	 * score; a missing required field throws JSONException and discards the whole batch. An empty
	 * list leaves any earlier entry for the type in place.
	 */
	private void processResult(String result, int type) 
	{
		try {
			JSONObject object = new JSONObject(result);
			String success = object.getString("status");
			
			if (success.equals("OK")) {
				ArrayList<PlayerItem> mPlayerItems = new ArrayList<PlayerItem>();
				
				JSONArray players = object.getJSONArray("friends");
			
				for (Integer i = 0; i < players.length(); i++) {
					JSONObject jobject = players.getJSONObject(i);
					
					PlayerItem pitem = new PlayerItem();
							
					pitem.name = jobject.getString("name");
					pitem.fb_id = jobject.getString("fb_id");
					pitem.user_id = jobject.getString("sdir");
					if (jobject.has("score")) {
						pitem.score = jobject.getString("score");
					}
				
					mPlayerItems.add(pitem);
				}
				
				if (mPlayerItems.size() > 0)
					topScores.put(type, mPlayerItems);
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Formats by category: 3 shows thousandths per second (12345 gives "12.345/s"), 1, 2, 4 and 5
	 * show the integer, and any other value shows seconds with a trailing double quote (12345
	 * gives "12.345\"").
	 */
	private String processScore(int score, int cat) {
		String str_score;
		
		if (cat == 3) {
			str_score = String.format("%.03f", (float) score / 1000) + "/s"; 
		}
		else if (cat == 1 || cat == 2 || cat == 4 || cat == 5){
			str_score = String.valueOf(score);
		}
		else
			str_score = String.format("%.03f", (float) score / 1000) + "\"";
		
		return str_score;
	}
    
    /**
     * Returns null when no list was stored for that flat index.
     */
    public static ArrayList<PlayerItem> getFriendTopScores(int cat, int pos) {
    	
    	ArrayList<PlayerItem>  topList = null;
    	
    	int key = getType(cat, pos);
    	
    	topList = topScores.get(key);
    	
    	return topList;
    }
    
    public static void setFriendTopScores(int cat, int pos,  ArrayList<PlayerItem> topList) {
    	
    	int key = getType(cat, pos);
    	
    	topScores.put(key, topList);
    	
    }
    
    /**
     * Does nothing unless logged in; with no cached friends it first asks Facebook for them, and
     * that request's callback then runs do_fetchTopScores.
     */
    public void fetchFriendTopScores(int mType)
    {
    		if (isLogin()){
    		
    			if(getFriends() != null){
    					
    				do_fetchTopScores(mType);
    			}
    			else{
    				fetchUserFriends(mType);
    			}
    		}
    
    }
    
    /**
     * Joins friend ids with commas and appends the user's own fb_id, so friends 1 and 2 with own
     * id 9 give "1,2,9"; with no friends nothing is posted.
     */
    public void do_fetchTopScores(int mType){
    	String friends = null;
    	if (getFriends() != null) {
			for (int i = 0; i < getFriends().size(); i++) {
				GraphUser auser = getFriends().get(i);
				if (i == 0) {
					friends = auser.getId();
				} else {
					friends += "," + auser.getId();
				}
			}
		}

		if (friends != null && friends.length() > 0) {

			friends += "," + fb_id;
			// Cleared before refilling so no key from an earlier request is sent with this one.
			parameters.clear();
			parameters.put("friends", friends);
			parameters.put("type", String.valueOf(mType));
			parameters.put("limit", String.valueOf(2));

			FriendTask ft = new FriendTask();
			ft.execute("https://api.example/api/ColorMatchingFBFriends.php");
		}

    }
    
    private void fetchUserFriends(final int type) {
    	final Session session = Session.getActiveSession();
    	if (session != null && session.isOpened()) {
    		Request friendsRequest = Request.newMyFriendsRequest(session,
               new Request.GraphUserListCallback() {
                    public void onCompleted(List<GraphUser> users, Response response) {
                       FacebookRequestError error = response.getError();

           				// Drops the result if the request failed or the active session changed
           				// while it ran.
           				if (error == null && session ==  Session.getActiveSession()) {
           					setFriends(users);
           					 
           					do_fetchTopScores(type);
           				}
           			}
           		});
        
    		Bundle params = new Bundle();
    		params.putString("fields", "name,first_name,last_name");
    		friendsRequest.setParameters(params);
    		friendsRequest.executeAsync();
    	}
	}
}
