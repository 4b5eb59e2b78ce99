/*
 * Lists every game track and lets the user toggle which ones are selected, saving after each tap.
 * onCreate loads the stored MUSIC selection, defaulting to all file names, onCreateView binds the
 * display names to a MusicAdapter, and each row click updates selectedList and writes it back
 * through ColorMatchingApplication.setStringToPref.
 */
package com.RalsaRio.colormatching;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class FragmentGameMusic extends Fragment{
	
	/**
	 * Parallel to fileNames: entry i here labels file i there, and getView relies on that pairing
	 * when it looks up a row's file by position.
	 */
	private String[] displayNames = { 
			"Aces High", "Ambler", "Beachfront Celebration", "Break Clean",
			"Carefree", "Digizoo Basic", "Dubstep", "Flower Dove", "Go Cart",
			"Happy Bee", "Hyperfun", "Ice Flow",
			"Jaunty Gumption", "Malt Shop Bop", "Mariachi Snooze", "Night In Detroit",
			"Pamgaea", "Pinball Spring", "Plucky Daisy", "Retro Future",
			"Show Your Moves", "Spazzmatica Polka", "Swaggy Swag", "The Chase",
			"There It Is", "Tic Toc", "Who Likes To Party"
	};
	
	private String[] fileNames = { 
			"aceshigh", "ambler",
			"beachfront", "breakclean", "carefree", "digizoobasic", "dubstep", "flowerdove", "gocart",
			"happybee", "hyperfun", "iceflow", 
			"jaunty", "maltshopbop", "mariachi", "nightindetroit",
			"pamgaea", "pinball", "pluckydaisy", "retrofuture",
			"showyourmoves",  "spazzmatica", "swaggyswag", "thechase", 
			"thereitis", "tictoc", "wholikestoparty"
			};
	

	private String user_name;

	private String user_id;

	Hashtable<Integer,Integer> fetchedScores;
	
	public static int TYPE_COUNT = 1;
	
	public static int TYPE_SCORE = 2;
	
	Hashtable<String,String> parameters;
	
	private String fb_user_id;
	
	private TextView title;
	private ImageView profilePictureView;
	
	private int mType;
	
	// Argument key for the fragment type.
	private static final String ARG_TYPE_NUMBER = "type";
	private ArrayList<String> displayNameList;
	private ArrayList<String> selectedList;
	private ArrayList<String> fileNameList;
	private ListView listView;
	private MusicAdapter mAdapter;
	
	
	public FragmentGameMusic() {
	
	}
	@Override
	
	public void onCreate(Bundle savedInstanceState) {
		// mType stays 0 when no arguments were supplied.
		Bundle bundle = getArguments();
		if (bundle != null)
			mType = bundle.getInt(ARG_TYPE_NUMBER);
		
		fetchedScores = new Hashtable<Integer, Integer>();
		parameters = new Hashtable<String,String>();
		
		displayNameList = new ArrayList<String>(Arrays.asList(displayNames));
		fileNameList = new ArrayList<String>(Arrays.asList(fileNames));
		
		StringBuilder sb = new StringBuilder();
		for (int i=0; i< fileNames.length; i++)
		{
			sb.append(fileNames[i]);
			if (i!= fileNames.length-1)
				sb.append(",");
		}
		
		String defaultSelection = sb.toString();

		String musicSelection = ColorMatchingApplication.getStringFromPref(ColorMatchingApplication.MUSIC, defaultSelection);
		
		// The stored value is a comma-joined list of file names; splitting restores it, e.g.
		// "ambler,gocart" gives [ambler, gocart].
		selectedList = new ArrayList<String>(Arrays.asList(musicSelection.split(",")));
		
		super.onCreate(savedInstanceState);
	}
	
 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.game_music, container,
				false);
		
	
		listView = (ListView) rootView.findViewById(android.R.id.list);
		mAdapter = new MusicAdapter(getActivity(), displayNameList);
		listView.setAdapter(mAdapter);
		
		return rootView;
	}
	
	
	/**
	 * Writes the selection in its current order as one comma-joined string, the same format
	 * onCreate splits.
	 */
	private void saveSelections()
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i< selectedList.size(); i++)
		{
			sb.append(selectedList.get(i));
			if (i!= selectedList.size()-1)
				sb.append(",");
		}
		
		String selections = sb.toString();
		
	
		ColorMatchingApplication.setStringToPref(ColorMatchingApplication.MUSIC, selections);
	}
	
	/**
	 * Linear search by exact string match over the selected names.
	 */
	private boolean isSelected(String fileName)
	{
		boolean selected = false;
		for (int i=0; i< selectedList.size(); i++)
		{
			if (fileName.equals(selectedList.get(i)))
			{
				selected=true;
				break;
			}
		}
		return selected;
	}
	
	public class MusicAdapter extends ArrayAdapter<String> {
		
		private ArrayList<String> items;
		private LayoutInflater vi;
		private Context context;
		
		public MusicAdapter(Context context, ArrayList<String> items) {
			super(context, 0, items);
			this.context = context;
			this.items = items;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		}
		
		/**
		 * A fresh row is inflated on every call, so convertView is not reused; the check mark
		 * shows whether this row's file name is in selectedList.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final int pos = position;
			// A null label skips row setup and returns whatever convertView was, possibly null.
			final String title = items.get(position);
			if (title != null) {
				
				v = vi.inflate(R.layout.music_item, null);
				TextView music_title =   (TextView)v.findViewById(R.id.music_title);
				music_title.setText(title);
				final ImageView selected =   (ImageView)v.findViewById(R.id.selected);
			
				String fileName = fileNameList.get(position);

				if (isSelected(fileName)) {
					selected.setVisibility(View.VISIBLE);
				} else {
					selected.setVisibility(View.GONE);
				}
		
				
				v.setOnClickListener(new View.OnClickListener() {

      				public void onClick(View v) {      	
      					
      				  	// Toggles membership, removing the name if present and adding it
      				  	// otherwise, updates the check mark in place, then saves at once so each
      				  	// tap is stored without waiting for the fragment to close.
      				  	String fileName = fileNameList.get(pos);

      				  	if (isSelected(fileName)){
      			      	
      						selectedList.remove(fileName);
      						selected.setVisibility(View.GONE);
      					} else {
      						selectedList.add(fileName);
      						selected.setVisibility(View.VISIBLE);
      					}     	
				
      			    	saveSelections();
				
      				}
      			});
				
			}
			return v;
		}

		
	}
}
