package com.zalnolin.mobl.catalog;

/**
 * One product row of the catalog list: its name and the url of its icon. Rows sort by title.
 */
public class RowItem implements Comparable<RowItem> {

    private String title;
    private String icon;

    public RowItem(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int compareTo(RowItem another) {
        return title.compareToIgnoreCase(another.title);
    }
}
