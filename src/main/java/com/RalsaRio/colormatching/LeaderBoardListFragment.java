/*
 * Shows one flat list of every category/sub-item pair, each row labelled with the upper-cased
 * category name and sub-item name and tinted by its category. onCreate flattens the category
 * tables from ColorMatchingApplication into two parallel arrays before onCreateView builds the
 * adapter from them. The adapter reads both arrays by row position, and a tap hands that position
 * to the host, which must be a GameMenuActivity for the cast to succeed.
 */
package com.RalsaRio.colormatching;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class LeaderBoardListFragment extends ListFragment{
	
	private MenuListAdapter mAdapter;
	private ListView listView;
	/**
	 * Row labels and their category indexes, filled in parallel by initializeCategories and read
	 * by list position.
	 */
	private String[] catvalLst;
	private int[] cats;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeCategories();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position equals the slot that ColorMatchingApplication.getType gave the row, so it
		// is passed on unchanged.
		GameMenuActivity activity=(GameMenuActivity)getActivity();
		activity.showLeaderBoard(position);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.leader_board_list, container, false);		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		
		// The adapter wraps a copy of catvalLst, which onCreate has already filled because it runs
		// before onCreateView.
		mAdapter = new MenuListAdapter(getActivity(), R.layout.profile_menu_item, new ArrayList<String>(Arrays.asList(catvalLst)));		
		listView.setAdapter(mAdapter);		
		return rootView;
		
	}
	
	private void initializeCategories(){
		String[] mCategories =ColorMatchingApplication.mCategories;
		String[][] mSubItems =ColorMatchingApplication.mSubItems;	
		
		// The first pass counts all sub-items, e.g. sub-item lengths 3 and 2 give sum 5 and arrays
		// of 5 slots.
		int sum=0;
		for(int k=0;k<mCategories.length;k++)
			sum+=mSubItems[k].length;
		catvalLst=new String[sum];
		cats=new int[sum];
		
		for(int cat=0;cat<mCategories.length;cat++){
			for(int type=0;type< mSubItems[cat].length;type++){
				// getType must map each pair to a distinct slot below sum, or a label would be
				// overwritten or fall outside the array.
				int index=ColorMatchingApplication.getType(cat, type);
				catvalLst[index]=mCategories[cat].toUpperCase()+" "+mSubItems[cat][type];
				cats[index]=cat;
			}
		}
	}

	
	private class MenuListAdapter extends ArrayAdapter<String> {

		public MenuListAdapter(Context context, int textViewResourceId,ArrayList<String> objects) {
			super(context, textViewResourceId, objects);			
		}

		// every time the list is requested, this method is called to give the
		// list's elements
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row= getActivity().getLayoutInflater().inflate(R.layout.profile_menu_item, parent, false);
			}

			TextView featurename = (TextView) row.findViewById(R.id.menuTitle);
			String title = catvalLst[pos];
			if (title != null) {
				featurename.setText(title);
			}
			
			int cat=cats[pos];
			// Only category indexes 0 to 5 set a text colour.
			switch(cat){
			case 0:
				featurename.setTextColor(getResources().getColor(R.color.color_1));
				break;
			case 1:
				featurename.setTextColor(getResources().getColor(R.color.color_2));
				break;
			case 2:
				featurename.setTextColor(getResources().getColor(R.color.color_3));
				break;
			case 3:
				featurename.setTextColor(getResources().getColor(R.color.color_4));
				break;
			case 4:
				featurename.setTextColor(getResources().getColor(R.color.color_5));
				break;
			case 5:
				featurename.setTextColor(getResources().getColor(R.color.color_6));
				break;	
			}
			return row;
		}
	}
}
