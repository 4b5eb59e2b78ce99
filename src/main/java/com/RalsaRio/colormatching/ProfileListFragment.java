/*
 * Shows the profile menu from ColorMatchingApplication.mProfileList and opens a screen for the
 * tapped row. Positions 0 and 1 open FragmentGameProfile with a type argument of TYPE_COUNT or
 * TYPE_SCORE, position 2 opens SoundSettingsFragment, and any other position does nothing. Each
 * screen replaces the fragmentcontainer view and is put on the back stack, so Back returns to this
 * list.
 */
package com.RalsaRio.colormatching;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileListFragment extends ListFragment {

	private MenuListAdapter mAdapter;
	private ListView listView;
	String[] mProfileList;	 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before onCreateView, which builds the adapter from this array.
		mProfileList=ColorMatchingApplication.mProfileList;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Bundle bundle=new Bundle();
		switch(position){
		case 0:
			
			
			// The two profile cases build the same kind of fragment and transaction; only the type
			// value differs.
			bundle.putInt("type", FragmentGameProfile.TYPE_COUNT);
			FragmentGameProfile fgp_count=new FragmentGameProfile();			
			fgp_count.setArguments(bundle);
			
			FragmentManager fm=getActivity().getSupportFragmentManager();
			FragmentTransaction transaction= fm.beginTransaction();
			transaction.replace(R.id.fragmentcontainer, fgp_count);
			transaction.addToBackStack(null);
			transaction.commit();			
			
			break;
		case 1:
			
			bundle.putInt("type", FragmentGameProfile.TYPE_SCORE);
			FragmentGameProfile fgp_score=new FragmentGameProfile();			
			fgp_score.setArguments(bundle);
			
			FragmentManager fms=getActivity().getSupportFragmentManager();
			FragmentTransaction transactions= fms.beginTransaction();
			transactions.replace(R.id.fragmentcontainer, fgp_score);
			transactions.addToBackStack(null);
			transactions.commit();
			break;
		case 2:
			SoundSettingsFragment fgp_music=new SoundSettingsFragment();
			FragmentManager fms1=getActivity().getSupportFragmentManager();
			FragmentTransaction transaction1= fms1.beginTransaction();
			transaction1.replace(R.id.fragmentcontainer, fgp_music);
			transaction1.addToBackStack(null);
			transaction1.commit();
			break;			
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile_menu_list, container,
				false);
		
		listView = (ListView) rootView.findViewById(android.R.id.list);		
		mAdapter = new MenuListAdapter(getActivity(), R.layout.profile_menu_item, new ArrayList<String>(Arrays.asList(mProfileList)));		
		listView.setAdapter(mAdapter);
		return rootView;
	}

	
	private class MenuListAdapter extends ArrayAdapter<String> {

		public MenuListAdapter(Context context, int textViewResourceId,ArrayList<String> objects) {
			super(context, textViewResourceId, objects);			
		}

		// every time the list is requested, this method is called to give the
		// list's elements
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its title changes, so a null entry leaves the text
			// the row showed before.
			View row = convertView;
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.profile_menu_item, parent, false);
			}

			TextView featurename = (TextView) row.findViewById(R.id.menuTitle);
			String title = mProfileList[pos];
			if (title != null) {
				featurename.setText(title);
			}
			return row;
		}
	}

}
