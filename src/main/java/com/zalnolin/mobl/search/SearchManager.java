/*
 * Runs a search across the visible searchable components on a background AsyncTask and keeps the
 * latest results both as one flat list, sorted by text ignoring case, and grouped by component in
 * visit order. A shared instance comes from getInstance and is discarded by destroy, which cancels
 * any running task. startSearchTask records telemetry, resets the result holders and starts a new
 * task. The task reports progress to an optional listener and moves searchingState to Searching,
 * then SearchCompleate, or back to NotSearching when cancelled. The task hands its results to the
 * manager only in onPostExecute, on the UI thread.
 */
package com.zalnolin.mobl.search;

import android.os.AsyncTask;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLSearchResult;
import com.zalnolin.mobl.MOBLSearchTerm;
import com.zalnolin.mobl.MOBLSearchableComponentInterface;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchManager {

	private static SearchManager instance;

	private List<MOBLSearchResult> searchResultItems;
	private LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> searchResultGroupedComponent;
	private MOBLSearchTerm searchTerm;
	private SearchAsyncTask searchAsyncTask;
	private OnSearchInComponentListner onSearchInComponentListner;

	public enum SearchingState {
		NotSearching, Searching, SearchCompleate
	}

	/**
	 * Searching is set in onPreExecute rather than when the task is created.
	 */
	private SearchingState searchingState = SearchingState.NotSearching;

	public SearchManager() {

	}

	public static SearchManager getInstance() {

		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}

	public static void destroy() {
		if (instance != null) {
			instance.stopSearchTask();
		}
		// Cleared after stopping, so the next getInstance builds a fresh manager with no term or
		// results.
		instance = null;
	}

	public List<MOBLSearchResult> getSearchResultItems() {
		return searchResultItems;
	}

	public void setSearchResultItems(List<MOBLSearchResult> searchResultItems) {
		this.searchResultItems = searchResultItems;
	}

	public OnSearchInComponentListner getOnSearchInComponentListner() {
		return onSearchInComponentListner;
	}

	public void setOnSearchInComponentListner(OnSearchInComponentListner onSearchInComponentListner) {
		this.onSearchInComponentListner = onSearchInComponentListner;
	}

	public SearchingState getSearchingState() {
		return searchingState;
	}

	public LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> getSearchResultGroupedComponent() {
		return searchResultGroupedComponent;
	}

	public MOBLSearchTerm searchTerm() {
		return this.searchTerm;
	}

	/**
	 * A null term is ignored. A term equal to the current one starts nothing and keeps the
	 * existing results, even when that search already finished, unless the search was stopped.
	 */
	public void startSearchTask(MOBLSearchTerm searchTerm) {
		if (searchTerm == null) {
			return;
		}

		if (!searchTerm.equals(this.searchTerm) || searchingState == SearchingState.NotSearching) {
			// Cancelling makes the old task's doInBackground return null at its next isCancelled
			// check, and AsyncTask then skips its onPostExecute, so it cannot overwrite the new
			// results.
			if (searchAsyncTask != null) {
				searchAsyncTask.cancel(true);
				searchingState = SearchingState.NotSearching;
			}
			this.searchTerm = searchTerm;

			// Parameters keep insertion order: searchType first, then searchTerm0, searchTerm1 and
			// so on, one per term; terms ["a","b"] give three entries.
			final Map<String,String> params = new LinkedHashMap<String, String>();
			params.put("searchType", getSearchTypeStringTerm(searchTerm.searchType()));
			final String[] searchList = searchTerm.terms();
			for (int i=0;i<searchList.length;i++) {
				params.put("searchTerm"+i,searchList[i]);
			}
			FMSTelemetry.addEntry("executed search", params);

			// Fresh empty holders are installed at once so readers see no stale results while the
			// new task runs; the task fills its own lists and swaps them in when it finishes.
			searchResultItems = new ArrayList<MOBLSearchResult>();
			searchResultGroupedComponent = new LinkedHashMap<MOBLComponent, List<MOBLSearchResult>>();
			searchAsyncTask = new SearchAsyncTask(searchTerm);
			searchAsyncTask.execute();
		}

	}

	private String getSearchTypeStringTerm(final MOBLSearchTerm.SearchType searchType) {
		String[] searchTermStringArray = BaseTargetFactory.getInstance().getTargetConfig().getArrayString(R.array.SearchTypes);
		// The SearchTypes array is indexed by the enum ordinal, so its order must follow
		// SearchType's declaration order; a null array gives an empty string.
		return searchTermStringArray != null ? searchTermStringArray[searchType.ordinal()] : "";
	}

	public void stopSearchTask() {

		if (searchAsyncTask != null) {
			searchAsyncTask.cancel(true);
		}
		// The state is reset even when no task exists.
		searchingState = SearchingState.NotSearching;

	}

	public interface OnSearchInComponentListner {

		public void onSearchRestat();

		public void onSearchStart();

		public void onSearchComponentFinished(List<MOBLSearchResult> results);

		public void onSearchFinished(List<MOBLSearchResult> results);
	}

	public class SearchAsyncTask extends AsyncTask<Void, Void, List<MOBLSearchResult>> {

		private MOBLSearchTerm searchTerm;
		/**
		 * Per-task lists, so a cancelled task never touches the manager's current results.
		 */
		private final List<MOBLSearchResult> results = new ArrayList<MOBLSearchResult>();
		private final LinkedHashMap<MOBLComponent, List<MOBLSearchResult>> grouped = new LinkedHashMap<MOBLComponent, List<MOBLSearchResult>>();

		public SearchAsyncTask(MOBLSearchTerm searchTerm) {
			super();
			this.searchTerm = searchTerm;

		}

		@Override
		protected void onPreExecute() {
			if (onSearchInComponentListner != null) {
				onSearchInComponentListner.onSearchStart();
			}
			searchingState = SearchingState.Searching;
			super.onPreExecute();
		}

		@Override
		protected List<MOBLSearchResult> doInBackground(Void... params) {
			// Components are visited in visibleComponents order, which also sets the order of the
			// grouped map.
			ArrayList<MOBLComponent> c = BaseTargetFactory.getInstance().componentManager().visibleComponents();

			if (c != null)
				for (MOBLComponent component : c) {
					if (isCancelled()) {
						return null;
					}

					// Only components flagged searchable that also implement the searchable
					// interface are queried.
					if (component.isSearchable() && component instanceof MOBLSearchableComponentInterface) {

						Log.v(FMSApplication.APP_LOG_TAG, "Component path: " + component.name() + ": " + component.bundle().bundleURL().toString());

						MOBLSearchableComponentInterface searchInterface = ((MOBLSearchableComponentInterface) component);
						// Each component is driven by begin, then pump until null, then endSearch;
						// endSearch still runs when the loop stops on cancellation.
						searchInterface.beginSearchWithSearchTerm(searchTerm);

						ArrayList<MOBLSearchResult> searchResultListComponent = new ArrayList<MOBLSearchResult>();

						while (!isCancelled()) {

							MOBLSearchResult searchResult = searchInterface.pumpSearchResult();
							if (searchResult != null) {
								searchResultListComponent.add(searchResult);
							} else {
								break;
							}
						}
						searchInterface.endSearch();

						// A cancellation during pumping discards this component's partial results.
						if (isCancelled()) {
							return null;
						}

						results.addAll(searchResultListComponent);

						// Components with no hits are left out of the grouped map but are still
						// reported to the listener with an empty list.
						if (searchResultListComponent.size() > 0) {
							grouped.put(component, searchResultListComponent);
						}

						// This callback runs on the background thread, not the UI thread.
						if (onSearchInComponentListner != null) {
							onSearchInComponentListner.onSearchComponentFinished(searchResultListComponent);
						}
					}
				}

			return results;
		}

		@Override
		protected void onPostExecute(List<MOBLSearchResult> searchResultItems) {
			if (isCancelled()) {
				searchingState = SearchingState.NotSearching;
				return;
			}
			SearchManager.this.searchResultItems = searchResultItems;
			SearchManager.this.searchResultGroupedComponent = grouped;

			// Only the flat list is sorted; each grouped list keeps its component's pump order.
			Collections.sort(SearchManager.this.searchResultItems, new Comparator<MOBLSearchResult>() {
				@Override
				public int compare(MOBLSearchResult lhs, MOBLSearchResult rhs) {
					return lhs.text().compareToIgnoreCase(rhs.text());
				}
			});

			if (onSearchInComponentListner != null) {
				onSearchInComponentListner.onSearchFinished(SearchManager.this.searchResultItems);
			}
			// The state changes only after the listener returns, so during onSearchFinished it
			// still reads Searching.
			searchingState = SearchingState.SearchCompleate;
			super.onPostExecute(null);
		}

	}

}
