/*
 * Builds the main menu as a list of category rows, each sized to a sixth of the list height and
 * holding a title strip plus a hidden strip of sub-item buttons. Tapping a title cross-fades it
 * out and its sub-items in, and cross-fades the previously opened row back; the two Last_* fields
 * record which row is open. Tapping a sub-item starts MainActivity with the category and sub-item
 * indexes as extras. Category names and sub-item tables come from ColorMatchingApplication in
 * onCreate, which runs before onCreateView builds the adapter.
 */
package com.RalsaRio.colormatching;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuListFragment extends ListFragment {

	final int MENU_ROW_NUMBER = 6;
	private String[] mCategories;
	private String[][] mSubItems;
	private MenuAdapter mAdapter;
	private ListView listView;

	/**
	 * Background resources per category position; sub-items alternate between the colors and
	 * ct_colors entry of their row, so both arrays need an entry for every category shown.
	 */
	private int[] colors = { R.color.color_1, R.color.color_2, R.color.color_3,R.color.color_4, R.color.color_5, R.color.color_6 };
	private int[] ct_colors = { R.color.ct_color_1, R.color.ct_color_2,R.color.ct_color_3, R.color.ct_color_4, R.color.ct_color_5, R.color.ct_color_6 };

	/**
	 * Title and details of the row opened last, null until the first title tap; the next title tap
	 * fades them back.
	 */
	private LinearLayout Last_fadout_linearLayout_title;
	private LinearLayout Last_fadin_linearLayout_details;

	/**
	 * System short animation time in milliseconds, used by both fade directions.
	 */
	private int mShortAnimationDuration;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_menu_list,
				container, false);		
		listView = (ListView) rootView.findViewById(android.R.id.list);		
		mAdapter = new MenuAdapter(getActivity(), R.layout.menu_item, new ArrayList<String>(Arrays.asList(mCategories)));
		listView.setAdapter(mAdapter);				
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mCategories =ColorMatchingApplication.mCategories;
		mSubItems =ColorMatchingApplication.mSubItems;
		mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		super.onCreate(savedInstanceState);	

	}
	
	// ########## Cross fade two Views ( Animation ) ##########
	private void crossfade(final View fad_in_view, final View fade_out_view) {
		fadeIn(fad_in_view);
		fadeOut(fade_out_view);
	}

	// ########## Fade out/Hide viewObject ##########
	@SuppressLint("NewApi")
	private void fadeOut(final View view) {

		// before honeycomb fall back to a view animation
		if (Build.VERSION.SDK_INT < 11) {
			// A view animation only changes drawing, so fill-after keeps the view transparent
			// while its visibility stays unchanged.
			final AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(mShortAnimationDuration);
			alpha.setFillAfter(true);
			view.startAnimation(alpha);
		} else {
			view.animate().alpha(0f).setDuration(mShortAnimationDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Only this branch hides the view, and only once the fade has
							// finished.
							view.setVisibility(View.GONE);
						}
					});
		}
	}

	// ########## Fade in/Show viewObject ##########
	@SuppressLint("NewApi")
	private void fadeIn(final View view) {

		// before honeycomb fall back to a view animation
		if (Build.VERSION.SDK_INT < 11) {
			view.setVisibility(View.VISIBLE);
			final AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(mShortAnimationDuration);
			alpha.setFillAfter(true);
			view.startAnimation(alpha);
		} else {
			// Starting at zero alpha keeps the view from showing at full opacity before the
			// animation begins.
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
			// The listener is cleared because a view's property animator keeps it between
			// animations, so a GONE listener left by an earlier fadeOut would hide the view again
			// when this fade ends.
			view.animate().alpha(1f).setDuration(mShortAnimationDuration)
					.setListener(null);
		}
	}

	public class MenuAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;

		public MenuAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call and convertView is not reused, so sub-items
			// added below never pile up on a recycled row.
			View rowView = inflater.inflate(R.layout.menu_item, null);
			
			// Row height is the list's measured height divided by MENU_ROW_NUMBER, e.g. 1200 px
			// gives 200 px rows; before the list is measured the height is 0.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,listView.getMeasuredHeight() / MENU_ROW_NUMBER);
			rowView.setLayoutParams(param);

			TextView textViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);

			textViewTitle.setText(mCategories[position]);

			// ###############################################
			// ## create the sub group of each menu item ##
			// ###############################################

			// the layout holding the sub items
			final LinearLayout linearLayout_details = (LinearLayout) rowView.findViewById(R.id.linearLayout_details);
			// the layout holding the category title
			final LinearLayout linearLayout_title = (LinearLayout) rowView.findViewById(R.id.linearLayout_title);

			// set the colors
			switch (position) {
			// Positions 0 to 5 give title and details the same colour; other positions keep the
			// layout's own backgrounds.
			case 0:
				linearLayout_title.setBackgroundColor(getResources().getColor(R.color.color_1));
				linearLayout_details.setBackgroundColor(getResources().getColor(R.color.color_1));
				break;
			case 1:
				linearLayout_title.setBackgroundColor(getResources().getColor(R.color.color_2));
				linearLayout_details.setBackgroundColor(getResources().getColor(R.color.color_2));
				break;
			case 2:
				linearLayout_title.setBackgroundColor(getResources().getColor(R.color.color_3));
				linearLayout_details.setBackgroundColor(getResources().getColor(R.color.color_3));
				break;
			case 3:
				linearLayout_title.setBackgroundColor(getResources().getColor(R.color.color_4));
				linearLayout_details.setBackgroundColor(getResources().getColor(R.color.color_4));
				break;
			case 4:
				linearLayout_title.setBackgroundColor(getResources().getColor(R.color.color_5));
				linearLayout_details.setBackgroundColor(getResources().getColor(R.color.color_5));
				break;
			case 5:
				linearLayout_title.setBackgroundColor(getResources().getColor(R.color.color_6));
				linearLayout_details.setBackgroundColor(getResources().getColor(R.color.color_6));
				break;
			}

			// onClick for opening menu item
			linearLayout_title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// crossfade linearLayout_details and linearLayout_title
					crossfade(linearLayout_details, linearLayout_title);

					// On the very first tap there is no earlier row to close.
					if (Last_fadout_linearLayout_title != null)
						crossfade(Last_fadout_linearLayout_title, Last_fadin_linearLayout_details);

					// save the Last linear layouts to crossfade (again)
					Last_fadout_linearLayout_title = linearLayout_title;
					Last_fadin_linearLayout_details = linearLayout_details;

				}
			});



			// inflate sub menu items to the layout
			for (int i = 0; i < mSubItems[position].length; i++) {
				// Inflated without a parent, so the layout params given to addView below decide
				// its size.
				final LinearLayout subitem = (LinearLayout) inflater.inflate(R.layout.menu_sub_item,null);
				// Even indexes use the row colour and odd ones the contrast colour, e.g. three
				// sub-items get color, ct_color, color.
				if(i%2==0)
					subitem.setBackgroundColor(getResources().getColor(colors[position]));
				else
					subitem.setBackgroundColor(getResources().getColor(ct_colors[position]));				
				TextView textViewSubTitle = (TextView) subitem.findViewById(R.id.textViewSubTitle);
				textViewSubTitle.setText(mSubItems[position][i]);
				
				// The index travels on the view's tag so the listener can read back which sub-item
				// was tapped.
				subitem.setTag(i);
				subitem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						
						Intent i=new Intent(getActivity(),MainActivity.class);
						int k=(Integer)v.getTag();
						
						Bundle bundle=new Bundle();
						// MainActivity receives the row position as cat and the sub-item index as
						// sub.
						bundle.putInt("cat", position);
						bundle.putInt("sub", k);
						
						i.putExtras(bundle);
						startActivity(i);
						
						
					}
				});
				
				// Width 0 with weight 1 splits the details strip equally among the sub-items.
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				linearLayout_details.addView(subitem, llp);
			}

			return rowView;
		}
	}
}
