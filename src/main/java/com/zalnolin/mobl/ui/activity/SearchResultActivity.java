/*
 * Shows one component's search results in a sectioned, fast-scrolling list and launches that
 * component with the tapped result. onCreate reads the "componentUid" extra, resolves the
 * component, takes its result list from SearchManager's grouped map and gives it to
 * SearchResultAdapter. The adapter's process() sorts that same list in place and builds a
 * first-letter section index. getSectionForPosition relies on that sorted index, and click
 * handling reads rows back through getItem in the sorted order.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentLaunchMethodSearchResult;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;

public class SearchResultActivity extends ListActivity {

	/**
	 * Wraps a list it does not copy, so the sort in process() reorders the list held in
	 * SearchManager's map as well.
	 */
	private static class SearchResultAdapter extends SectionBaseAdapter {

		private LayoutInflater mInflater;

		private List<MOBLSearchResult> vSearchResult;

		static class ViewHolder {

			TextView text;

			TextView textDescription;

			ImageView icon;
		}

		public SearchResultAdapter(Context context,
				List<MOBLSearchResult> vSearchResult) {

			mInflater = LayoutInflater.from(context);

			this.vSearchResult = vSearchResult;

			// Must run before the adapter is attached, because it fills sections and positions and
			// puts rows into the order that getView and getItem index.
			process();

		}

		public int getCount() {
			return vSearchResult.size();
		}

		public Object getItem(int position) {
			return vSearchResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated once and its child views are cached in a ViewHolder tag.
			// Recycled rows reuse that tag instead of searching the layout again.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.lancher_search_list_item_layout, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.textSerchRezalt);
				holder.text.setTextColor(convertView.getContext()
						.getResources().getColor(R.color.lancherTextColor));

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icon.setVisibility(View.GONE);

				holder.textDescription = (TextView) convertView
						.findViewById(R.id.textDetailDescription);
				holder.textDescription.setTextColor(convertView.getContext()
						.getResources().getColor(R.color.lancherTextColor));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MOBLSearchResult searchResultItem = vSearchResult.get(position);
			// Results with empty text show a placeholder string instead of a blank row.
			if (searchResultItem.text().length() > 0)
				holder.text.setText(searchResultItem.text());
			else
				holder.text.setText(R.string.search_no_title);

			// Runs on every bind, so a recycled row always has its description hidden.
			holder.textDescription.setVisibility(View.GONE);
			holder.text.setPadding(5, 5, //
					0, //
					5);
			return convertView;
		}

		/**
		 * Example: with sections {"-","A","B"}, "banana" gives key "B" and index 2, and empty text
		 * gives "-" and index 0. Binary search works only because process() adds the keys in the
		 * same ascending order that its sort used.
		 */
		@Override
		public int getSectionForPosition(int position) {
			// Section keys are stored upper-cased by process()
			if (vSearchResult.get(position).text().length() > 0)
				return Arrays.binarySearch(sections, vSearchResult.get(position)
						.text().substring(0, 1).toUpperCase());

			return Arrays.binarySearch(sections,
					SearchResultActivity.letterNoTitle);
		}

		/**
		 * The same key rule appears in the loop in process() and in getSectionForPosition. All
		 * three must agree, or lookups miss their section.
		 */
		private static String sectionKey(MOBLSearchResult result) {
			return result.text().length() > 0 ? result.text().substring(0, 1)
					.toUpperCase() : letterNoTitle;
		}

		@Override
		public void process() {
			// Sort the collection by section key, then case-insensitively
			Collections.sort(vSearchResult, new Comparator<MOBLSearchResult>() {
				public int compare(MOBLSearchResult result1,
						MOBLSearchResult result2) {
					// Example: "apple" and "Banana" have keys "A" and "B", so "apple" comes first.
					// "ant" and "Apple" share "A" and fall through to the case-insensitive
					// compare.
					int bySection = sectionKey(result1).compareTo(sectionKey(result2));
					return bySection != 0 ? bySection : result1.text()
							.compareToIgnoreCase(result2.text());
				}
			});

			// Build the section index and the array of sections
			positions = new HashMap<String, Integer>(30);
			ArrayList<String> tempSec = new ArrayList<String>(30);

			String curr = null;

			// We are only interested by the initial letter of items
			for (int i = 0; i < vSearchResult.size(); i++) {
				// Results with empty text go into the "-" section, and their rows sort under
				// that key.
				if (vSearchResult.get(i).text().length() > 0)
					curr = vSearchResult.get(i).text().substring(0, 1)
							.toUpperCase();
				else
					curr = letterNoTitle;

				// Because rows are sorted by key, the first time a key is seen marks the start of
				// its section. For ["Ant","Apple","Bee"], positions becomes A→0 and B→2.
				if (positions.get(curr) == null) {
					// A new section is born
					positions.put(curr, i);
					tempSec.add(curr);
				}
			}

			sections = new String[tempSec.size()]; // cache the sections

			for (int i = 0; i < tempSec.size(); i++) {

				sections[i] = tempSec.get(i);

			}

		}
	}

	SearchResultAdapter searchAdapter = null;

	/**
	 * Section key for results whose text is empty. As "-", it sorts before the letter keys.
	 */
	static String letterNoTitle = "-";

	MOBLComponent component = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// look up the component by its uid
		String objComponentItem = getIntent().getExtras().getString(
				"componentUid");

		component = BaseTargetFactory.getInstance().componentManager()
				.componentWithIdentifier(objComponentItem);

		setTitle(component.name());

		Map searchData = SearchManager.getInstance()
				.getSearchResultGroupedComponent();

		// Results are looked up with the component object itself as the map key.
		List<MOBLSearchResult> componentResults = (List<MOBLSearchResult>) searchData
				.get(component);

		// Uses the parent activity as the context, as onStart does when it loads the divider
		// colour.
		searchAdapter = new SearchResultAdapter(getParent(), componentResults);

		setListAdapter(searchAdapter);

		getListView().setFastScrollEnabled(true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawableResource(R.color.lantherViewBg);
		getListView().setScrollbarFadingEnabled(true);

		getListView().setBackgroundResource(R.color.lantherViewBg);
		getListView().setCacheColorHint(Color.WHITE);

		// List divider
		getListView().setDividerHeight(1);
		ColorDrawable cr = new ColorDrawable(getParent().getResources()
				.getColor(R.color.lantherViewBg));
		getListView().setDivider(cr);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The position refers to the sorted list, so the result launched is the one shown in that
		// row.
		MOBLSearchResult searchResult = (MOBLSearchResult) searchAdapter
				.getItem(position);

		BaseTargetFactory.getInstance().getComponentLoader()
				.launchComponent(component,
						new MOBLComponentLaunchMethodSearchResult(searchResult),
						SearchResultActivity.this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		// Returns false, so no search is started from this screen.
		return false;
	}

}
