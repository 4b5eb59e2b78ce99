/*
 * Reads each ListPreference element of xml/sound_settings into a Setting at creation, and shows
 * the list through a two-line adapter backed by that same list. A row tap opens a single-choice
 * dialog preselected on the stored value. A pick is committed to preferences and passed to
 * ColorMatchingApplication.setGameSetting, and then the rows are redrawn.
 */
package com.RalsaRio.colormatching;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

/**
 * Lists the settings of xml/sound_settings with their current choice. Picking another choice
 * stores it in the default shared preferences and hands it to the game settings, so the next
 * round and the Ranks tab use it.
 */
public class SoundSettingsFragment extends ListFragment {
	/**
	 * Attributes written as android:... must be looked up under this namespace URI.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private SharedPreferences prefs;

	/**
	 * entries are the labels shown and values the strings stored; they pair up by index.
	 */
	private static class Setting {
		String key, title, defaultValue;
		String[] entries, values;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		try {
			XmlResourceParser parser = getResources().getXml(R.xml.sound_settings);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("ListPreference")) {
					Setting setting = new Setting();
					setting.key = parser.getAttributeValue(ANDROID_NS, "key");
					// A missing title, entries or entryValues attribute yields resource id 0,
					// whose lookup throws; the catch then ends parsing and keeps the settings read
					// before it.
					setting.title = getString(parser.getAttributeResourceValue(ANDROID_NS, "title", 0));
					setting.entries = getResources().getStringArray(parser.getAttributeResourceValue(ANDROID_NS, "entries", 0));
					setting.values = getResources().getStringArray(parser.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
					// Null when the element has no defaultValue.
					setting.defaultValue = parser.getAttributeValue(ANDROID_NS, "defaultValue");
					settings.add(setting);
				}
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setListAdapter(new SettingsAdapter(getActivity()));
	}

	/**
	 * Index in values of the stored value, or of the default when nothing is stored; -1 when
	 * neither matches. For example, values {"on", "off"} with "off" stored gives 1.
	 */
	private int currentChoice(Setting setting) {
		String value = prefs.getString(setting.key, setting.defaultValue);
		return Arrays.asList(setting.values).indexOf(value);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final Setting setting = settings.get(position);
		new AlertDialog.Builder(getActivity())
				.setTitle(setting.title)
				.setSingleChoiceItems(setting.entries, currentChoice(setting), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the entry's position, and values shares that order.
						String value = setting.values[which];
						prefs.edit().putString(setting.key, value).commit();
						ColorMatchingApplication.setGameSetting(setting.key, value);
						((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
						// A single-choice dialog stays open after a pick unless it is dismissed.
						dialog.dismiss();
					}
				}).show();
	}

	private class SettingsAdapter extends ArrayAdapter<Setting> {

		public SettingsAdapter(Context context) {
			// ArrayAdapter fills text1 with each Setting's toString; getView replaces that text.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, settings);
		}

		// Each row shows the setting's title over the entry of its current choice.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			Setting setting = settings.get(position);
			((TextView) row.findViewById(android.R.id.text1)).setText(setting.title);
			int choice = currentChoice(setting);
			((TextView) row.findViewById(android.R.id.text2)).setText(choice < 0 ? "" : setting.entries[choice]);
			return row;
		}
	}
}
