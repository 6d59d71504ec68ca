package com.zalnolin.fmslib.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Bar contents for one fragment. All fields start non-null (empty lists, empty title), so the
 * getters never return null.
 */
public class FMSNavigationItem
{
    ArrayList<View> leftItems;
    ArrayList<View> rightItems;
    String title;

    public FMSNavigationItem() {
        leftItems = new ArrayList<>();
        rightItems = new ArrayList<>();
        title = "";
    }

    /**
     * Sets the views that will be displayed on left side of the navigation bar.
     */
    public void setLeftItems(@NotNull List<View> items) {
        // Stores a copy of the list. The getters return the stored list itself, so changes made
        // through a getter alter this item.
        leftItems = new ArrayList<>(items);
    }

    /**
     * Returns the views that will be displayed on the left side of the navigation bar.
     */
    @NotNull
    public ArrayList<View> getLeftItems() {
        return leftItems;
    }

    /**
     * Sets the views that will be displayed on the right side of the navigation bar.
     */
    public void setRightItems(@NotNull List<View> items)
    {
        rightItems = new ArrayList<>(items);
    }

    /**
     * Returns the views that will be displayed on the right side of the navigation bar.
     */
    @NotNull
    public ArrayList<View> getRightItems()
    {
        return rightItems;
    }

    /**
     * Sets the title that is displayed in the navigation bar.
     */
    public void setTitle(@NotNull String title) {
        // Stores a copy of the given string.
        this.title = new String(title);
    }

    /**
     * Returns the title that is displayed in the navigation bar.
     */
    @NotNull
    public String getTitle() {
        return title;
    }
}
