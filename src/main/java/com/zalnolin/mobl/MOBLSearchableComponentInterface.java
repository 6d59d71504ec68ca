/*
 * Extends launchable components with a search cycle: begin with a term, pump results, then end.
 */
package com.zalnolin.mobl;

/**
 * An interface for searchable components
 *
 */
public interface MOBLSearchableComponentInterface extends MOBLLaunchableComponentInterface {
    MOBLSearchResult pumpSearchResult();

    void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm);

    void endSearch();
}
