/*
 * Runs a text search through the shared SearchManager singleton and lists the matching components,
 * each with its hit count. searchOnClick cleans the typed text and starts a search task. The
 * manager then calls back onSearchStart, which shows a progress dialog and a fresh adapter, and
 * onSearchFinished, which fills the adapter from the manager's map of components to results. The
 * activity is the listener only between onResume and onStop, and onCreate rebuilds the term, the
 * type and the list from the manager, so a search survives the activity being recreated. Tapping a
 * row pushes SearchResultActivity onto the parent stack.
 */
package com.zalnolin.mobl.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SearchActivity extends ListActivity implements SearchManager.OnSearchInComponentListner {

	private FMSClearableEditText editTextSearch = null;
	private Spinner spiner_SearchTypes;

	private ProgressDialog progressDialog = null;

	private SearchManager searchManager;
	/**
	 * Set when onStop finds a search still running, so that onResume can replay the finish
	 * callback that was missed while no listener was set.
	 */
	private boolean searchRunningAtStop = false;

	private MOBLSearchTerm.SearchType searchType;
	private MOBLSearchTerm.SearchStrategy searchStrategy = MOBLSearchTerm.SearchStrategy.SearchStrategyDefault;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The parent is used as the context because this activity is embedded in a parent stack.
		// The root takes focus so that the edit text is not focused at the start.
		View root = LayoutInflater.from(getParent()).inflate(R.layout.lancher_search_layout, null);
		searchManager = SearchManager.getInstance();
		root.setFocusableInTouchMode(true);
		setContentView(root);
		root.requestFocus();

		progressDialog = new ProgressDialog(getParent());
		progressDialog.setMessage(getString(R.string.search_title_Searching));
		// Cancelling the dialog, for example with back, also stops the running task.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				searchManager.stopSearchTask();
				dialog.dismiss();
			}
		});

		spiner_SearchTypes = (Spinner) findViewById(R.id.SearchType_spinner_menu_mode);

		editTextSearch = (FMSClearableEditText) findViewById(R.id.EditTextClerableSearch);
		editTextSearch.setHint(R.string.search_hint_search);
		editTextSearch.setListenerLeft(new FMSClearableEditText.ListenerLeftButtonClick() {
			@Override
			public void onClick(View v) {
				searchOnClick();
			}
		});

		editTextSearch.setListenerRight(new FMSClearableEditText.ListenerRightButtonClick() {
			@Override
			public void didClearText() {
				SearchManager.getInstance().stopSearchTask();
			}
		});

		editTextSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.v(FMSApplication.APP_LOG_TAG, "OnEditorAction: action" + actionId);

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideVirtualKayBord(v);
					searchOnClick();
				}

				// Returning false keeps the default editor handling after the search starts.
				return false;
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getParent(), R.array.SearchTypes,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spiner_SearchTypes.setAdapter(adapter);

		spiner_SearchTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int spinner_position, long arg3) {

				// Positions 0, 1 and 2 map to Any, All and Exact, and any other position keeps the
				// previous type.
				switch (spinner_position) {
				case 0:
					searchType = MOBLSearchTerm.SearchType.SearchTypeAny;
					break;
				case 1:
					searchType = MOBLSearchTerm.SearchType.SearchTypeAll;
					break;
				case 2:
					searchType = MOBLSearchTerm.SearchType.SearchTypeExact;
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		getListView().setFastScrollEnabled(true);

		// If the activity is reopened while a search runs, the dialog is shown again at once.
		if (searchManager.getSearchingState() == SearchManager.SearchingState.Searching) {
			progressDialog.show();
		}

		if (searchManager.searchTerm() != null) {
			// The spinner index comes from the enum's ordinal, so this depends on the enum order
			// matching the SearchTypes array.
			spiner_SearchTypes.setSelection(searchManager.searchTerm().searchType().ordinal());
			editTextSearch.setText(searchManager.searchTerm().searchString());

			setListAdapter(new ComponentsSearchAdapter(getParent(), android.R.layout.simple_list_item_1));

			if (searchManager.getSearchResultGroupedComponent() != null) {
				ArrayList<MOBLComponent> data = new ArrayList<MOBLComponent>(searchManager
						.getSearchResultGroupedComponent().keySet());
				((ComponentsSearchAdapter) getListAdapter()).addAll(data);
			}
		}

	}

	@Override
	public void startActivity(Intent intent) {
		((BaseActivityStack) getParent()).push(String.valueOf(new Random().nextInt()), intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (searchManager != null) {
			searchManager.setOnSearchInComponentListner(SearchActivity.this);
			// A search is replayed only if it was running at stop and has since completed; a
			// search that was idle at stop is left alone.
			if (searchRunningAtStop && searchManager.getSearchingState() == SearchManager.SearchingState.SearchCompleate)
				onSearchFinished(searchManager.getSearchResultItems());
		}
		searchRunningAtStop = false;
	}

	@Override
	protected void onStop() {
		if (searchManager != null) {
			searchManager.setOnSearchInComponentListner(null);
			searchRunningAtStop = searchManager.getSearchingState() == SearchManager.SearchingState.Searching;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(FMSApplication.APP_LOG_TAG, "SearchActivity: on destroy");
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Gives focus to the decor view so that the edit text does not take it on start.
		getWindow().peekDecorView().setFocusableInTouchMode(true);
		getWindow().peekDecorView().requestFocus();
	}

	public void hideVirtualKayBord(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Left empty and without the superclass call, so no view state is saved; onCreate restores the
	 * term and the results from the manager instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {}

	@Override
	public void onBackPressed() {
		// Back is the only place here that calls SearchManager.destroy(); onDestroy leaves the
		// manager as it is.
		SearchManager.destroy();
		super.onBackPressed();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(getParent(), SearchResultActivity.class);

		// The holder set in getView carries the component, so the tapped view, not the position,
		// identifies what was chosen.
		ComponentsSearchAdapter.ViewHolder holader = (ComponentsSearchAdapter.ViewHolder) v.getTag();
		String componentUid = holader.component.identifier();

		intent.putExtra("componentUid", componentUid);

		startActivity(intent);
	}

	/**
	 * Trims both ends and collapses each run of spaces to one space, so "  net   work " becomes
	 * "net work"; other whitespace such as tabs is kept.
	 */
	public String trimString(String string) {
		string = string.toString().trim();
		if (string.length() > 0) {
			String trim = "";
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);
				char cr;
				// A character is skipped only when it is a space and the last kept character is
				// also a space.
				if ((trim.length() > 0) && ((cr = trim.charAt(trim.length() - 1)) == ' ') && (c == cr))
					continue;
				trim += String.valueOf(c);
			}
			return trim;
		}
		return string;
	}

	public void searchOnClick() {

		String searchTerm = trimString(editTextSearch.getText().toString());
		Animation animation = AnimationUtils.loadAnimation(getParent(), R.anim.lancher_shake);
		// If the term is empty after trimming, the field shakes and no search starts.
		if (searchTerm.length() == 0) {

			editTextSearch.startAnimation(animation);

		} else {

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);

			// The result list is cleared before the new task starts.
			searchManager.setSearchResultItems(new ArrayList<MOBLSearchResult>());

			searchManager.startSearchTask(new MOBLSearchTerm(searchTerm, searchType, searchStrategy));

		}
	}

	@Override
	public void onSearchStart() {

		if (progressDialog != null) {
			progressDialog.show();
		}
		// A new adapter drops the rows of any earlier search.
		setListAdapter(new ComponentsSearchAdapter(getParent(), android.R.layout.simple_list_item_1));

		getListView().setFastScrollEnabled(true);
	}

	@Override
	public void onSearchFinished(List<MOBLSearchResult> arg0) {

		// Rows come from the keys of the manager's grouped map, not from the list passed in. A
		// null map shows nothing and only hides the dialog.
		if (searchManager.getSearchResultGroupedComponent() != null) {
			List<MOBLComponent> data = new ArrayList<MOBLComponent>(searchManager.getSearchResultGroupedComponent()
					.keySet());

			if (data.size() > 0) {
				// An adapter is created here when none is set yet, so that the rows still have
				// somewhere to go.
				if (getListAdapter() == null) {
					setListAdapter(new ComponentsSearchAdapter(getParent(), android.R.layout.simple_list_item_1));
				}
				((ComponentsSearchAdapter) getListAdapter()).addAll(data);

			} else {
				Toast.makeText(getParent(), getString(R.string.search_no_matches), Toast.LENGTH_SHORT).show();
			}
		}
		progressDialog.hide();
	}

	/**
	 * Puts results whose text starts with the search term first and the rest after, keeping the
	 * input order within each group; both sides are lower-cased with the app locale. With the term
	 * "net", "Network" comes before "Internet" even if it appears later in the input. The
	 * LinkedHashSet drops repeated results.
	 */
	private List<MOBLSearchResult> groupRecordsByNameAndSortedByScoreDescending(List<MOBLSearchResult> searchResults) {
		Map<String, LinkedHashSet<MOBLSearchResult>> groups = new HashMap<String, LinkedHashSet<MOBLSearchResult>>();
		String searchTerm = searchManager.searchTerm().searchString().toLowerCase(
				BaseTargetFactory.getInstance().localeManager.getLocale());

		for (MOBLSearchResult searchResult : searchResults) {
			String group = "";
			if (searchResult.text().toLowerCase(BaseTargetFactory.getInstance().localeManager.getLocale())
					.startsWith(searchTerm)) {
				group = "first";
			} else {
				group = "second";
			}

			LinkedHashSet<MOBLSearchResult> groupContent = groups.get(group);
			if (groupContent == null) {
				groupContent = new LinkedHashSet<MOBLSearchResult>();
				groups.put(group, groupContent);
			}
			groupContent.add(searchResult);
		}

		List<MOBLSearchResult> sortedRecords = new ArrayList<MOBLSearchResult>();

		if (groups.containsKey("first")) {
			sortedRecords.addAll(groups.get("first"));
		}

		if (groups.containsKey("second")) {
			sortedRecords.addAll(groups.get("second"));
		}

		return sortedRecords;
	}

	@SuppressLint("NewApi")
	@Override
	public void onSearchComponentFinished(List<MOBLSearchResult> componentSearchResults) {
		runOnUiThread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
			}
		});

	}

	@Override
	public void onSearchRestat() {}

	@Override
	public boolean onSearchRequested() {
		// Returning true consumes the search key without opening another search UI.
		return true;
	}

	private class ComponentsSearchAdapter extends ArrayAdapter<MOBLComponent> {

		private LayoutInflater mInflater;

		public ComponentsSearchAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void addAll(Collection<? extends MOBLComponent> collection) {
			// ArrayAdapter.addAll exists only from API 11, so older devices add the items one at a
			// time.
			if (Build.VERSION.SDK_INT >= 11) {
				super.addAll(collection);
			} else {
				for (MOBLComponent item : collection) {
					super.add(item);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (mInflater == null) {
				mInflater = LayoutInflater.from(parent.getContext());
			}

			ViewHolder viewHolder;

			// Rows are recycled: a new view stores its holder as the tag, and a recycled view
			// reads the holder back.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lancher_catalog_list_item_icon_text, null);
				viewHolder = new ViewHolder();
				viewHolder.text = (TextView) convertView.findViewById(R.id.text);
				viewHolder.text.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MOBLComponent component = getItem(position);

			viewHolder.icon.setVisibility(View.VISIBLE);

			MOBLComponentIcon icon = component.icon();

			// Asks for the icon closest to size 29 for search results; when there is none, the app
			// icon is shown without rounded corners.
			Bitmap bmp = icon.imageWithBestMatchForSize(29,
					MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeSearchResult, MOBL.product());
			if (bmp != null) {
				viewHolder.icon.setImageBitmap(ApplicationPDB.getRoundedCornerBitmap((bmp)));
			} else {
				Bitmap icond = BitmapFactory.decodeResource(convertView.getContext().getResources(), R.drawable.icon);
				viewHolder.icon.setImageBitmap(icond);
			}

			// The count is the number of results grouped under this component, so a component with
			// three hits shows as "Notes (3)".
			viewHolder.text.setText(component.name() + " ("
					+ searchManager.getSearchResultGroupedComponent().get(component).size() + ")");

			viewHolder.component = component;

			return convertView;
		}

		class ViewHolder {

			ImageView icon;
			TextView text;
			MOBLComponent component;

		}

	}
}
