/*
 * Runs the launcher's search screen. The screen reads a query from the editor, a launch URI or
 * saved state and hands it to the shared SearchManager singleton. It receives that manager's start
 * and finish callbacks through the OnSearchInComponentListner interface and shows the results,
 * sorted, in a ListView through ComponentsSearchAdapter. When the config enables them, typing
 * three or more characters starts a quick search, and a row of category buttons narrows the list
 * through the adapter's Filter. The manager is shared state: the activity attaches itself as
 * listener only while started, and it destroys the singleton when the activity is destroyed.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentCategory;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.MOBLComponentLaunchMethodSearchResult;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchTerm.SearchStrategy;
import com.zalnolin.mobl.MOBLSearchTerm.SearchType;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.search.SearchManager;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class SearchScreenActivity extends BaseActionBarActivity implements SearchManager.OnSearchInComponentListner{
/**
 * Bundle key under which onSaveInstanceState stores the editor text, so that onCreate can restart
 * the same search after recreation.
 */
private static final String SEARCH_TERM_KEY = "SEARCH_TERM_KEY";
	
	private FMSClearableEditText editTextSearch = null;
	private FMSActivityIndicator activityIndicator = null;
	
	private Activity currActivity = this;
	private SearchManager searchManager;
	private ListView listView;
	
	/**
	 * Decides whether the next search is a full or a quick one; the editor listeners, the
	 * quick-search row and searchOnClick all rewrite it before starting a search.
	 */
	private SearchType searchType = SearchType.SearchTypeAll;
	private SearchStrategy searchStrategy = SearchStrategy.SearchStrategyDefault;
	
	/**
	 * Read from the "search/HasQuickSearch" config flag in onCreate; the text watcher and the
	 * quick-search container state depend on it.
	 */
	private boolean hasQuickSearch = false;
	/**
	 * Set in onStop when a search was still running while the listener was detached, so that
	 * onResume can deliver a finish callback it missed.
	 */
	private boolean searchRunningAtStop = false;

	private LinearLayout quickSearchDataContainer;
	private LinearLayout quickSearchSearchForContainer;
	private TextView quickSearchSearchForTextLabel;
	private TextView quickSearchTextLabel;
	private ProgressBar quickSearchSpinner;
	private Button buttonClose;
	
	/**
	 * Holds the category filter buttons; the single disabled child marks the active filter.
	 */
	private LinearLayout searchFilterContainer;
	
	/**
	 * Reports the search key press as handled, so the system search dialog does not open over this
	 * screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is made focusable in touch mode and takes focus before the editor exists,
		// so the window has a focused view right away.
		View view = LayoutInflater.from(this).inflate(R.layout.lancher_search_screen_layout, null);
		searchManager = SearchManager.getInstance();
		view.setFocusableInTouchMode(true);
		setContentView(view);
		view.requestFocus();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
		// A launch intent may carry a URI string whose first path segment is the query, for
		// example a path "/maps/..." yields "maps", and that query is searched at once.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("dataString")) {
			Uri uri = Uri.parse(extras.getString("dataString"));
			if (uri.getPathSegments().size()>0){
				String query = uri.getPathSegments().get(0);
				restoreSearchManagerState(query);
			}
		}
		
		// On recreation the saved editor text is searched again, because the adapter and its rows
		// were not kept.
		if (savedInstanceState!=null) {
			String query = savedInstanceState.getString(SEARCH_TERM_KEY);
			restoreSearchManagerState(query);
		}
		// This flag must be read before initSearchEditText, which only attaches the quick-search
		// text watcher when it is true.
		hasQuickSearch = MOBL.config().booleanForKey("search/HasQuickSearch", false);		
		
		listView = (ListView) findViewById(R.id.list);
		listView.setFastScrollEnabled(true);
		
		// handle item selection
		listView.setOnItemClickListener(new OnItemClickListener() {
			// Hides the keyboard before launching the tapped result; the item is read from the
			// current adapter, so after filtering the position matches the filtered rows.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
				MOBLSearchResult searchResult = (MOBLSearchResult) listView.getAdapter().getItem(position);
				openSearchResult(searchResult);
			}
		});
		
		// Order matters here: initQuickSearchDataContainer reads the editor's text, so the editor
		// has to be set up first.
		initSearchFilterContainer();
		initSearchEditText();
		initQuickSearchDataContainer();
		initProgressDialog();
		
		// Refills the editor from the manager's current term. With quick search on, a term of
		// three or more characters fires the text watcher here and starts a quick search again.
		// Results are shown right away only if the search has already completed.
		if (searchManager.searchTerm() != null) {
			editTextSearch.setText(searchManager.searchTerm().searchString());
			if (searchManager.getSearchingState() == SearchManager.SearchingState.SearchCompleate) {
				displaySearchResult();
			}
		}
		
		// The close button stops any running search and then behaves like back, delegating to the
		// parent activity when this screen is embedded in one.
		buttonClose = (Button) findViewById(R.id.buttonClose);
		buttonClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchManager.getInstance().stopSearchTask();
				if (getParent()!=null)
					getParent().onBackPressed();
				else
					finish();
			}
		});
	}
	
	/**
	 * Only non-empty text is saved, so an empty editor does not restart a search when the activity
	 * is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		if (editTextSearch.getText().length()!=0)
			outState.putString(SEARCH_TERM_KEY, editTextSearch.getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Starts a search for the given query, if there is one
	 */
	private void restoreSearchManagerState(String query){
		if (query!=null) {
			// Empties the previous results before the new task starts, so the display never mixes
			// old and new items.
			searchManager.setSearchResultItems(new ArrayList<MOBLSearchResult>());
			MOBLSearchTerm searchTerm = new MOBLSearchTerm(prepareSearchTerm(query), searchType, searchStrategy);
			searchManager.startSearchTask(searchTerm);
		}
	}
	
	/**
	 * The activity registers as listener only here. If a search that was running at onStop has
	 * completed meanwhile, its result is shown now, because the finish callback was missed while
	 * detached.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (searchManager != null) {
			searchManager.setOnSearchInComponentListner(this);
			if (searchRunningAtStop && searchManager.getSearchingState() == SearchManager.SearchingState.SearchCompleate)
				onSearchFinished(searchManager.getSearchResultItems());
		}
		searchRunningAtStop = false;
	}
	
	/**
	 * Detaches the listener so that no UI callbacks arrive while the activity is stopped, and
	 * records whether a search was still in flight.
	 */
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
		hideVirtualKayBord(editTextSearch);
		// Tears down the shared SearchManager singleton, so the next SearchScreenActivity starts
		// from a fresh manager state.
		SearchManager.destroy();
		
		if (activityIndicator != null) {
			activityIndicator.hide();
			activityIndicator = null;
		}
		super.onDestroy();
	}

	/**
	 * Each time the screen becomes visible, focus moves to the editor and the keyboard is
	 * requested.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		getWindow().peekDecorView().setFocusableInTouchMode(true);
		getWindow().peekDecorView().requestFocus();
		requestFocusForEditText();		
	}
	
	/**
	 * Returns early when the editor does not exist yet. SHOW_IMPLICIT asks for the keyboard as if
	 * the user had not explicitly opened it.
	 */
	public void requestFocusForEditText() {
		if (editTextSearch==null) return;
		editTextSearch.setFocusableInTouchMode(true);
		editTextSearch.setFocusable(true);
		editTextSearch.requestFocus();
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTextSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
	 */
	public void hideVirtualKayBord(View view) {
		((android.view.inputmethod.InputMethodManager)getSystemService(
	                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
	                view.getApplicationWindowToken(),
	                android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * When this screen is hosted inside a parent activity, back is forwarded there so the host
	 * handles navigation.
	 */
	@Override
	public void onBackPressed() {
		if (getParent()!=null)
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}
	
	/**
	 * Hands the result's component to the target's component loader. The launch method carries the
	 * whole search result, so the component can open at the matched item.
	 */
	public void openSearchResult(MOBLSearchResult searchResult) {
		MOBLComponent component = searchResult.component();
		BaseTargetFactory.getInstance().getComponentLoader()
				.launchComponent(component, new MOBLComponentLaunchMethodSearchResult(searchResult), this);
	}
	
	/**
	 * Starts a search of the current searchType from the editor text after trimming and accent
	 * stripping.
	 */
	public void searchOnClick() {
		String searchTerm = prepareSearchTerm(editTextSearch.getText().toString());
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.lancher_shake);
		// A blank or whitespace-only term is not searched; the editor shakes instead.
		if (searchTerm.length()==0) {
			editTextSearch.startAnimation(shake);
		} else {
			// Quick searches keep the keyboard open because they fire while the user is still
			// typing.
			if (searchType!=SearchType.SearchTypeQuick){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
			}
			// Results are cleared before starting, so the list shown later holds only this
			// search's items.
			searchManager.setSearchResultItems(new ArrayList<MOBLSearchResult>());
			MOBLSearchTerm searchTerm2 = new MOBLSearchTerm(searchTerm, searchType, searchStrategy);
			searchManager.startSearchTask(searchTerm2);
		}
	}

	/**
	 * Normalizes the query: collapses spaces, then removes accents. For example "  Café   Menu "
	 * becomes "Cafe Menu".
	 */
	private String prepareSearchTerm(String searchTerm) {
		searchTerm = trimString(searchTerm);
		searchTerm = stripAccents(searchTerm);
		return searchTerm;
	}
	
	/**
	 * Quick mode shows the "search for" row and the "go to" label. Full mode hides that row and
	 * shows the "search result" label instead.
	 */
	private void setQuickSearchContainerState(){
		if (searchType==SearchType.SearchTypeQuick) {
			quickSearchSearchForContainer.setVisibility(View.VISIBLE);
			quickSearchSearchForTextLabel.setVisibility(View.VISIBLE);
			quickSearchTextLabel.setText(R.string.search_screen_go_to);
		} else {
			quickSearchTextLabel.setText(R.string.search_screen_search_result);
			quickSearchSearchForContainer.setVisibility(View.GONE);
			quickSearchSearchForTextLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Null yields an empty string. After the ends are trimmed, each run of spaces shrinks to one,
	 * so "a   b" becomes "a b". Only the space character is collapsed, so tabs and newlines stay.
	 */
	public String trimString(String searchTerm) {
		if (searchTerm==null) return "";
		searchTerm = searchTerm.trim();
		if (searchTerm.length()>0) {
			String str = "";
			char[] chars = searchTerm.toCharArray();
			for (int i=0;i<chars.length;i++ ) {
				char chr = chars[i];
				// Skips a space whenever the text built so far already ends in a space.
				if (str.length()>0 && str.charAt(str.length()-1)==' ' && chr==' ') continue;
				str += chr;
			}
			searchTerm = str;
		}
		return searchTerm;
	}
	
	/**
	 * NFD splits each accented letter into its base letter plus combining marks, for example "é"
	 * into "e" and U+0301.
	 */
	public static String stripAccents(String s) { 
	    s = Normalizer.normalize(s, Normalizer.Form.NFD);
	    // Removes the combining marks left by NFD, so "é" ends up as plain "e".
	    s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	    return s; 
	}
	
	/**
	 * Called by the manager, possibly off the main thread, so all view changes go through
	 * runOnUiThread.
	 */
	@Override
	public void onSearchStart() {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityIndicator != null && searchType!=SearchType.SearchTypeQuick)
					activityIndicator.show();
				else
					quickSearchSpinner.setVisibility(View.VISIBLE);;
					
					// Only the spinner line belongs to the else branch. A fresh empty adapter is
					// installed on every start, for both search types, which clears the rows shown
					// before.
					listView.setAdapter(new ComponentsSearchAdapter(currActivity, android.R.layout.simple_list_item_1));
					listView.setFastScrollEnabled(true);
			}
		});
	}
	
	/**
	 * Shows the manager's current result list rather than the passed list, and then hides both
	 * progress indicators whichever one was shown.
	 */
	@Override
	public void onSearchFinished(List<MOBLSearchResult> finalResultList) {
		// Update GUI from main thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displaySearchResult();
						if (activityIndicator != null)	activityIndicator.hide();
						quickSearchSpinner.setVisibility(View.GONE);;
					}
				});
	}
	
	
	/**
	 * Copies and sorts the manager's items into the adapter and then reapplies the active category
	 * filter. When no items exist, only a toast appears.
	 */
	private void displaySearchResult(){
		if (hasQuickSearch){
			setQuickSearchContainerState();
		}
		
		List<MOBLSearchResult> resultItems = searchManager.getSearchResultItems();

		if (resultItems!=null) {		
			// The list is copied before sorting, so the manager's own list keeps its order.
			resultItems = new ArrayList<MOBLSearchResult>(resultItems);
			
			Collections.sort(resultItems);
			
			// An adapter can be missing when results are shown from onCreate before any
			// onSearchStart has installed one.
			if (listView.getAdapter()==null)
				listView.setAdapter(new ComponentsSearchAdapter(this, android.R.layout.simple_list_item_1));
			if (!resultItems.isEmpty()) {
				ComponentsSearchAdapter arrayAdapter = ((ComponentsSearchAdapter)listView.getAdapter());
				arrayAdapter.addAll(resultItems);
			} else {
				Toast.makeText(this, this.getString(R.string.search_no_matches), Toast.LENGTH_SHORT).show();
			}
			// The filter rebuilds the adapter contents from the manager's items, so the rows added
			// just above are replaced by the filtered, sorted set.
			applyFilter();
		}
	}
	
	/**
	 * Splits results into two groups, using the lowercased text in the current locale: first those
	 * whose text starts with the current term, then the rest. Each group keeps the input order and
	 * drops duplicates. For example, with the term "ma", "Maps" comes before "Email".
	 */
	private List<MOBLSearchResult> groupRecordsByNameAndSortedByScoreDescending(List<MOBLSearchResult> searchResults) {
		Map<String, LinkedHashSet<MOBLSearchResult>> map = new HashMap<String, LinkedHashSet<MOBLSearchResult>>();
		String searchTerm = searchManager.searchTerm().searchString().toLowerCase(BaseTargetFactory.getInstance().localeManager.getLocale());
		for (MOBLSearchResult searchResult:searchResults) {
			String key;
			String resultText = searchResult.text().toLowerCase(BaseTargetFactory.getInstance().localeManager.getLocale());
			if (resultText.startsWith(searchTerm)) {
				key = "first";
			} else {
				key = "second";
			}
			
			LinkedHashSet<MOBLSearchResult> set = map.get(key);
			if (set==null) {
				set = new LinkedHashSet<MOBLSearchResult>();
				map.put(key, set);
			}
			set.add(searchResult);
		}
		List<MOBLSearchResult> result = new ArrayList<MOBLSearchResult>();
		if (map.containsKey("first"))
			result.addAll(map.get("first"));
		if (map.containsKey("second"))
			result.addAll(map.get("second"));
		
		return result;
	}
	
	/**
	 * The quick-search panel starts visible only when quick search is enabled and the editor
	 * already holds text.
	 */
	private void initQuickSearchDataContainer(){
		quickSearchDataContainer = (LinearLayout)findViewById(R.id.quickSearchDataContainer);
		quickSearchTextLabel = (TextView)findViewById(R.id.quickSearchTextLabel);
		quickSearchSearchForTextLabel = (TextView)findViewById(R.id.quickSearchSearchForTextLabel);
		quickSearchSearchForContainer = (LinearLayout)findViewById(R.id.quickSearchSearchForContainer);
		quickSearchSpinner = (ProgressBar)findViewById(R.id.quickSearchSpinner);
		// This reads editTextSearch, which is why initSearchEditText has to run first.
		if (hasQuickSearch && editTextSearch.getText().toString().length()!=0) {
			quickSearchDataContainer.setVisibility(View.VISIBLE);
		} else {
			quickSearchDataContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wires the editor: the left action and the IME search key start a full search, the right
	 * action stops the running task, and with quick search on, typing starts quick searches.
	 */
	private void initSearchEditText() {
		editTextSearch = (FMSClearableEditText)this.findViewById(R.id.EditTextClerableSearch);
		editTextSearch.setListenerLeft(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchType=SearchType.SearchTypeAll;
				searchOnClick();
			}
		});
		// The right action only stops the manager's task. Neither the editor text nor the rows
		// already shown are changed here.
		editTextSearch.setListenerRight(() -> SearchManager.getInstance().stopSearchTask());
		
		editTextSearch.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.v(FMSApplication.APP_LOG_TAG, "OnEditorAction: action" + actionId);		
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					hideVirtualKayBord(v);
					searchType=SearchType.SearchTypeAll;
					searchOnClick();
				} 
				// Returning false lets the default editor action handling go on as well.
				return false;
			}
		});
				
		// Quick search is driven by this watcher. Each change of three or more characters stops
		// the running task and starts a new quick search, so "ab" does nothing while "abc" and
		// every later keystroke each start one.
		if (hasQuickSearch){
			editTextSearch.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					// The text reported here is the raw editor text. Leading spaces count toward
					// the three-character threshold, but they are removed by trimString before
					// searching.
					if (text.length()>=3) {
						SearchManager.getInstance().stopSearchTask();
						searchType = SearchType.SearchTypeQuick;
						updateSearchForList();
						searchOnClick();
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					// Whitespace-only input is emptied, for example "   " becomes "". The text
					// changes again with length 0, so no search starts.
					if (editable.toString().trim().length()==0) {
						editable.clear();
					}
				}
			});
		}
	}
	
	/**
	 * Rebuilds the single "search for <term>" row. Tapping it switches to a full search of the
	 * same text.
	 */
	private void updateSearchForList(){
		String searchTerm = prepareSearchTerm(editTextSearch.getText().toString());
		if (searchTerm.length()!=0) {
			quickSearchDataContainer.setVisibility(View.VISIBLE);
			quickSearchTextLabel.setVisibility(View.VISIBLE);
			quickSearchSearchForContainer.setVisibility(View.VISIBLE);
			quickSearchSearchForTextLabel.setVisibility(View.VISIBLE);
		} else {
			quickSearchSearchForContainer.setVisibility(View.GONE);
			quickSearchSearchForTextLabel.setVisibility(View.GONE);
		}
		// Old rows are removed first, so the container always holds exactly one row.
		quickSearchSearchForContainer.removeAllViews();
		
		LayoutInflater inf = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			View view = inf.inflate(R.layout.lancher_search_search_for_item, null);
			((TextView)view.findViewById(R.id.tv_term)).setText(searchTerm);
			
			// The row does not store the term. searchOnClick rereads the editor, so a click
			// searches whatever the editor holds at that moment.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					searchType=SearchType.SearchTypeAll;
					searchOnClick();
				}
			});
			
			quickSearchSearchForContainer.addView(view);
	}
	
	/**
	 * If a search is already running when the activity is created, for example after rotation, the
	 * indicator is shown at once.
	 */
	private void initProgressDialog() {
		activityIndicator = new FMSActivityIndicator(this, null, null); 	
		if (searchManager.getSearchingState() == SearchManager.SearchingState.Searching)
			activityIndicator.show();
	}
	
	/**
	 * Builds a segmented row: an "All" button followed by one button per filter category. It is
	 * only shown in the Rainier container mode with the "search/HasFilterBar" flag set; otherwise
	 * the container stays empty, so no filter is ever applied.
	 */
	private void initSearchFilterContainer(){
		searchFilterContainer = (LinearLayout)findViewById(R.id.searchFilterContainer);
				
		if (MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer && MOBL.config().booleanForKey("search/HasFilterBar", false)) {
			searchFilterContainer.setVisibility(View.VISIBLE);
			
			ArrayList<MOBLComponentCategory> filterCategories = MOBLComponentCategory.searchFilterCategoriesList();
			
			// All buttons share one params object with weight 1, so they split the row width
			// equally at a fixed height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			params.height = getResources().getDimensionPixelSize(R.dimen.searchfilter_height);
						
			Button allButton = new Button(this);
			
			// Background shapes form one segmented control: "All" is left-rounded when categories
			// follow, or fully rounded when it stands alone.
			if(filterCategories.size()!=0)
				allButton.setBackgroundResource(R.drawable.rainier_left_rounded_button_selector);
			else
				allButton.setBackgroundResource(R.drawable.rainier_single_rounded_button_selector);
			
			allButton.setLayoutParams(params);
			allButton.setText(getResources().getString(R.string.search_screen_all));
			allButton.setAllCaps(false);
			// "All" starts disabled, which marks it as the selected filter. Its null tag makes
			// applyFilter pass a null constraint, which shows every result.
			allButton.setId(R.id.searchFilterContainer+101);
			allButton.setEnabled(false);
			allButton.setTypeface(Typeface.SANS_SERIF);
			allButton.setTextColor(getResources().getColor(R.color.rainier_button_light_color));
			allButton.setTag(null);
			allButton.setOnClickListener(searchFilterClickListener);	
			
			searchFilterContainer.addView(allButton);
			
			for (MOBLComponentCategory searchFilterCategory : filterCategories) {
				Button categoryButton = new Button(this);
				// The last category gets the right-rounded shape and the ones between get middle
				// shapes. For three categories: left, middle, middle, right.
				if(filterCategories.indexOf(searchFilterCategory)==filterCategories.size()-1)
					categoryButton.setBackgroundResource(R.drawable.rainier_right_rounded_button_selector);
				else
					categoryButton.setBackgroundResource(R.drawable.rainier_middle_rounded_button_selector);
				
				categoryButton.setLayoutParams(params);
				categoryButton.setText(searchFilterCategory.title());
				categoryButton.setAllCaps(false);
				// Each category button's id is the container id offset by that category's sort
				// value, and the button's tag holds the category for applyFilter.
				categoryButton.setId(R.id.searchFilterContainer + searchFilterCategory.searchFilterSort().intValue());
				categoryButton.setEnabled(true);
				categoryButton.setTextColor(getResources().getColor(R.color.rainier_button_dark_color));
				categoryButton.setTypeface(Typeface.SANS_SERIF);
				categoryButton.setTag(searchFilterCategory);
				categoryButton.setOnClickListener(searchFilterClickListener);
				
				searchFilterContainer.addView(categoryButton);
			}
		} else {
			searchFilterContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clicking a filter button marks it selected and filters the current list by it.
	 */
	OnClickListener searchFilterClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setSearchFilterButtonsState(v);
			applyFilter();
		}
	};

	/**
	 * Selection is shown by disabling: the clicked button is disabled in the light color and every
	 * other child is enabled in the dark color. Each child is cast to Button because only buttons
	 * are added to this container.
	 */
	private void setSearchFilterButtonsState(View currenView){
		for (int i = 0; i<searchFilterContainer.getChildCount(); i++) {
			if (searchFilterContainer.getChildAt(i).equals(currenView)) {
				searchFilterContainer.getChildAt(i).setEnabled(false);
				((Button)searchFilterContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.rainier_button_light_color));
			}else {
				searchFilterContainer.getChildAt(i).setEnabled(true);
				((Button)searchFilterContainer.getChildAt(i)).setTextColor(getResources().getColor(R.color.rainier_button_dark_color));
			}
		}
	}
	
	/**
	 * Returns the first disabled child, which is the selected filter, or null when the container
	 * has no buttons.
	 */
	private View getFilterView(){
		for (int i = 0; i<searchFilterContainer.getChildCount(); i++) {
			if (searchFilterContainer.getChildAt(i).isEnabled()==false) {
				return searchFilterContainer.getChildAt(i);
			}
		}
		return null;
	}
	
	/**
	 * Does nothing without an adapter or without a filter bar. A null tag ("All") filters with
	 * null; otherwise the category identifier is used as the constraint.
	 */
	private void applyFilter(){
		if(listView.getAdapter()!=null){
			View filterView = getFilterView();
			if (filterView!=null){
				Filter filter = ((ComponentsSearchAdapter)listView.getAdapter()).getFilter();
				MOBLComponentCategory tag = (MOBLComponentCategory) filterView.getTag();
				// Checking the tag before calling identifier() keeps the "All" button's null tag
				// from being dereferenced.
				if (filterView.getTag()==null)
					filter.filter( null);
				else
					filter.filter( tag.identifier());
			}
		}
	}

	
	/**
	 * List adapter for search results. It draws each row as icon, title and subtitle, and it
	 * filters by category through a Filter that rebuilds its contents from the SearchManager.
	 */
	private class ComponentsSearchAdapter extends ArrayAdapter<MOBLSearchResult> {
		
		private LayoutInflater mInflater;
		
		public ComponentsSearchAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		

		/**
		 * ArrayAdapter.addAll only exists from Honeycomb on, so older platforms add the items one
		 * by one.
		 */
		@Override
		public void addAll(Collection<? extends MOBLSearchResult> collection) {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.addAll(collection);
			} else {	
				for (MOBLSearchResult result:collection) {
					super.add(result);
				}
			}
			
		}
		
		/**
		 * Each call returns a new filter instance, so no filter state carries over between
		 * applyFilter calls.
		 */
		@Override
		public Filter getFilter() {
			return new SearchResultFilter();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// The inflater is created once from the parent's context and reused for later
				// rows.
				if (mInflater==null)
					mInflater = LayoutInflater.from(parent.getContext());
				convertView = mInflater.inflate(R.layout.rainier_launcher_search_result, null);
				
				// Creates a ViewHolder and stores references to the child views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				holder.subtitle.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			final MOBLSearchResult searchResult = getItem(position);
			final MOBLComponent component = searchResult.component();

			holder.icon.setVisibility(View.VISIBLE);
			// Asks the component icon for the image that best fits a 29-pixel size for search
			// results. When none matches, the app icon is shown instead.
			Bitmap bitmap = component.icon().imageWithBestMatchForSize(29,MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeSearchResult,MOBL.product());

			if (bitmap != null) {
				holder.icon.setImageBitmap(ApplicationPDB
						.getRoundedCornerBitmap(bitmap));
			} else {
				holder.icon.setImageBitmap(BitmapFactory.decodeResource(
						convertView.getContext().getResources(), R.drawable.icon));
			}
			
			// Any run of whitespace in the result text, newlines included, becomes one space, so
			// "Foo\n  Bar" displays as "Foo Bar".
			String search_result_text = searchResult.text().replaceAll("\\s+", " ");
			holder.title.setText(search_result_text);
			
			// The subtitle shows the result's category and falls back to the component name when
			// the result has none.
			if (searchResult.category()!=null)
				holder.subtitle.setText(searchResult.category());
			else
				holder.subtitle.setText(component.name());
			holder.component = component;
			holder.searchResult = searchResult;
			
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView subtitle;
			ImageView icon;
			MOBLComponent component;
			MOBLSearchResult searchResult;
		}
		
		/**
		 * Filters the manager's current results, not the adapter's rows, so switching categories
		 * can bring back items that an earlier filter removed.
		 */
		private class SearchResultFilter extends Filter {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Android calls this on the UI thread. It replaces all rows with the filtered list
				// through the adapter's own addAll.
				clear();
				addAll((ArrayList<MOBLSearchResult>)results.values);
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				
				List<MOBLSearchResult> results = new ArrayList<MOBLSearchResult>();
				// The grouped map serves only as a presence check. When it is null, the filter
				// publishes an empty list.
				LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> orig = SearchScreenActivity.this.searchManager.getSearchResultGroupedComponent();
				
				if(orig==null)
				{
					oReturn.count = 0;
					oReturn.values = new ArrayList<MOBLSearchResult>();
					return oReturn;
				}
				
				// A sorted copy, so the filtered order matches the order that displaySearchResult
				// uses.
				List<MOBLSearchResult> searchItemList = new ArrayList<MOBLSearchResult>(SearchScreenActivity.this.searchManager.getSearchResultItems());
				Collections.sort(searchItemList);
				
				// A null or empty constraint passes every item. Otherwise an item is kept when its
				// component's categories contain the category looked up by the lowercased
				// identifier.
				if (constraint != null && constraint.length() != 0) {
					CharSequence query = constraint.toString().toLowerCase();
					for(int i=0; i<searchItemList.size();i++){
						MOBLSearchResult searchItem = searchItemList.get(i);
												
						// The category is looked up again for each item. Items whose component
						// lacks it are dropped.
						if(searchItem.component().categories().contains(MOBLComponentCategory.fetchComponentCategoryWithIdentifier(query.toString())))
							results.add(searchItem);
					}
				
					oReturn.count = results.size(); 
					oReturn.values = results;
				} else {
					oReturn.count = searchItemList.size(); 
					oReturn.values = searchItemList;
				}
				return oReturn;
			}
		}
	}

	/**
	 * Per-component and restart notifications are accepted but have no effect on this screen.
	 */
	@Override
	public void onSearchComponentFinished(List<MOBLSearchResult> finalResultList) {}
	
	@Override
	public void onSearchRestat() {}
}
