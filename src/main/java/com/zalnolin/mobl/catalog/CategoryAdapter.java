/*
 * Backs a sectioned list of categories taken from a JSON array whose entries carry "id" and
 * "name". The constructor runs process, which sorts the array in place by name, ignoring case. It
 * then fills the inherited sections array and positions map with each distinct uppercase first
 * letter and the index of its first entry. getView shows each name, and getSectionForPosition maps
 * a row back to its letter's index in sections.
 */
package com.zalnolin.mobl.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.mobl.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;

public class CategoryAdapter extends SectionBaseAdapter {

	private LayoutInflater mInflater;
	private JSONArray categorisJson = null;

	/**
	 * The caller's JSONArray is reordered in place by process, so indexes the caller held before
	 * construction no longer match.
	 */
	public CategoryAdapter(Context context, JSONArray objects) {
		mInflater = LayoutInflater.from(context);
		this.categorisJson = objects;
		process();
	}

	@Override
	public int getCount() {
		return categorisJson.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return categorisJson.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getCategoryId(int position) {
		String id_cat = "";
		try {
			// Returns "" when the entry or its "id" cannot be read.
			id_cat = categorisJson.getJSONObject(position).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id_cat;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject itemJson = null;
		try {
			itemJson = categorisJson.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (convertView == null) {
			// The layout's root is cast straight to TextView below, so that root has to be a
			// TextView.
			convertView = mInflater.inflate(R.layout.lancher_catalog_list_item_text, null);
		}
		if (itemJson != null) {
			try {
				((TextView) convertView).setText(itemJson.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	@Override
	public int getSectionForPosition(int position) {
		String abb = "";
		int index = -1;
		try {
			abb = categorisJson.getJSONObject(position).getString("name").substring(0, 1).toUpperCase();
			// Returns -1 when the name cannot be read.
			index = Arrays.asList(sections).indexOf(abb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return index;
	}

	@Override
	public void process() {

		// bubble sort by name, case-insensitive
		for (int i = categorisJson.length() - 1; i > 0; i--) {
			// Stays true only when a whole pass made no swap, meaning the array is already sorted
			// and the outer loop can stop early.
			boolean wasSwap = true;
			for (int j = 0; j < i; j++) {
				try {
					JSONObject tObj = categorisJson.getJSONObject(j);
					JSONObject tObj2 = categorisJson.getJSONObject(j + 1);
					if (tObj.getString("name").compareToIgnoreCase(tObj2.getString("name")) > 0) {
						categorisJson.put(j, tObj2);
						categorisJson.put(j + 1, tObj);
						wasSwap = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (wasSwap) {
				break;
			}
		}

		// Example: names "beta", "Alpha", "apple" sort to Alpha, apple, beta, giving sections
		// ["A", "B"] and positions A→0, B→2.
		positions = new HashMap<String, Integer>(30);
		ArrayList<String> sectionList = new ArrayList<String>(30);
		for (int i = 0; i < categorisJson.length(); i++) {
			String abb = null;
			try {
				abb = categorisJson.getJSONObject(i).getString("name").substring(0, 1).toUpperCase();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the first entry for each letter is recorded, which relies on the sort above
			// placing entries with the same first letter next to each other.
			if (positions.get(abb) == null) {
				positions.put(abb, i);
				sectionList.add(abb);
			}
		}

		sections = new String[sectionList.size()];
		for (int i = 0; i < sectionList.size(); i++) {
			sections[i] = sectionList.get(i);
		}
	}
}
