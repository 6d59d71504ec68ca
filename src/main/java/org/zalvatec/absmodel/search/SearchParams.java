/*
 * Holds a search type and query string, and splits the query into terms at construction so that
 * description can rebuild it, joining terms with | for any-term searches or & for all-term
 * searches. There are two comparisons: equals matches the type and the trimmed, lower-cased query
 * text, while isEqual matches the type and the exact, case-sensitive term list.
 */
package org.zalvatec.absmodel.search;

import java.util.Vector;

public class SearchParams {

	public enum SearchType {
		SearchTypeAll, SearchTypeAny, SearchTypeExact, SearchTypeQuick
	}

	private SearchType searchType;
	private String searchString;
	/**
	 * The constructor always adds at least one term, because split returns one element even for an
	 * empty string.
	 */
	public Vector<String> terms = new Vector<String>();

	/**
	 * Exact and quick searches keep the whole string as a single term,
	 * other search types split it on spaces.
	 */
	public SearchParams(SearchType st, String str) {

		searchType = st;
		searchString = str;

		if (searchType != SearchType.SearchTypeExact
				&& searchType != SearchType.SearchTypeQuick) {

			// Splitting on a single space keeps empty terms, so "a  b" gives a, an empty string,
			// then b; str must be non-null on this branch.
			String[] strSplit = str.split(" ");
			for (String s : strSplit) {
				terms.add(s);
			}
		} else {
			terms.add(str);

		}
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public SearchType getSearchType() {
		return searchType;
	}

	public String description() {

		String terms = null;

		switch (searchType) {
		case SearchTypeQuick:
			terms = this.terms.get(0);
			break;
		case SearchTypeAny:
			terms = componentsJoinedByString("|");
			break;
		case SearchTypeAll:
			terms = componentsJoinedByString("&");
			break;
		case SearchTypeExact:
			terms = this.terms.get(0);
			break;
		}

		return terms;
	}

	public String componentsJoinedByString(String separator) {
		String result = "";
		for (String v : terms) {
			result += v;
			result += separator;
		}
		// Only the final character is cut, which removes the trailing separator only when it is
		// one character long; for terms a and b with "|", "a|b|" becomes "a|b".
		return result.substring(0, result.length() - 1);
	}

	public boolean isEqual(SearchParams searchParams) {

		if (searchParams.getSearchType() == getSearchType()
				&& searchParams.terms.equals(terms)) {

			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {

		if (!(o instanceof SearchParams)) {
			return false;
		}
		if (searchType != ((SearchParams) o).searchType) {
			return false;
		}
		String s = searchString.trim().toLowerCase();
		String s2 = ((SearchParams) o).searchString.trim().toLowerCase();
		if (!s.equals(s2)) {
			return false;
		}
		return true;
	}
}
