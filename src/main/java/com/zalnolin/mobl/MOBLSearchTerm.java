package com.zalnolin.mobl;

// A class describing a search term. 
public class MOBLSearchTerm implements Comparable<MOBLSearchTerm> {

    /**
     * compareTo orders by declaration position (ordinal), so reordering these constants changes
     * the sort order.
     */
    public enum SearchType {
        SearchTypeAny,        // "Any of the words"
        SearchTypeAll,        // "All of the words"
        SearchTypeExact,    // "An exact phrase"
        SearchTypeQuick,    // For reponse to the overall partial-entry "meta-prompt"
        SearchTypeUnknown    // For strategies that don't support search types.
    }

    public enum SearchStrategy {
        SearchStrategyUnknown,
        SearchStrategyDefault,
        SearchStrategyIndexesOnly,
        SearchStrategyLast
    }

    private String[] terms;
    private String searchString;
    private SearchType searchType;
    private SearchStrategy searchStrategy;

    public MOBLSearchTerm(String searchString, SearchType searchType,
                          SearchStrategy searchStrategy) {
        this.searchStrategy = searchStrategy;
        this.searchType = searchType;

        // Replace punctuation with spaces
        String s = searchString.replaceAll("[<>=+\\-?\\/*%.,()\\[\\]{}_$:;'#\"]", " ");
        // Runs of whitespace are collapsed, e.g. "a.b, c" becomes "a b  c" and then "a b c".
        s = s.replaceAll("\\s+", " ");
        this.searchString = s.trim();

        // An exact search keeps the whole normalized phrase as its only term.
        if (searchType != SearchType.SearchTypeExact) {
            terms = this.searchString.split("\\s+");
        }
        else {
            terms = new String[1];
            terms[0] = this.searchString;
        }
    }

    public String[] terms() {
        return terms;
    }

    public String searchString() {
        return searchString;
    }

    public SearchType searchType() {
        return searchType;
    }

    public SearchStrategy searchStrategy() {
        return searchStrategy;
    }

    // Sort by search type, then strategy, then number of terms, and finally content.
    // Search strategies with lower values have higher priorities.
    public int compareTo(MOBLSearchTerm t) {
        if (searchType.ordinal() < t.searchType.ordinal()) {
            return -1;
        }
        else if (searchType.ordinal() > t.searchType.ordinal()) {
            return 1;
        }

        if (searchStrategy.ordinal() < t.searchStrategy.ordinal()) {
            return -1;
        }
        else if (searchStrategy.ordinal() > t.searchStrategy.ordinal()) {
            return 1;
        }

        // Fewer terms sort first whatever their content, so "zebra" comes before "a b".
        if (terms.length < t.terms.length) {
            return -1;
        }
        else if (terms.length > t.terms.length) {
            return 1;
        }

        // Terms of equal count are compared pairwise, e.g. "a b" before "a c".
        for (int i = 0; i < terms.length; i++) {
            int result = terms[i].compareTo(t.terms[i]);
            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

}
