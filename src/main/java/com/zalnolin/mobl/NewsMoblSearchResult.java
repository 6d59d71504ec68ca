package com.zalnolin.mobl;

/**
 * Specific Search Result for News part. We must always know sectionId and articleIdentifier obtain instance.
 */
public class NewsMoblSearchResult extends MOBLSearchResult {

    /**
     * Section identifier in edition
     */
    private int sectionID;
    /**
     * Article identifier in edition
     */
    private String articleIdentifier;

    public NewsMoblSearchResult(MOBLComponent component, String text, int sectionId, String articleId) {
        // Weight is 0 and category is null, so news results all tie on weight and sort by text
        // alone.
        super(component, null, text, 0);
        sectionID = sectionId;
        articleIdentifier = articleId;
    }

    public int getSectionID() {
        return sectionID;
    }

    public String getArticleIdentifier() {
        return articleIdentifier;
    }

}
