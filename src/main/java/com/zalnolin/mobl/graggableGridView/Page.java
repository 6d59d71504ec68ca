/*
 * An ordered list of the components on one grid page, worked on by index. getItems returns the
 * live list and setItems keeps the list it is given, so the adapter reads sizes and changes items
 * through the same list. Index methods throw on out-of-range positions. toString lists the item
 * names followed by the object's default string.
 */
package com.zalnolin.mobl.graggableGridView;

import com.zalnolin.mobl.MOBLComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Page {
    private List<MOBLComponent> items = new ArrayList<MOBLComponent>();

    public List<MOBLComponent> getItems() {
        return items;
    }

    public void setItems(List<MOBLComponent> items) {
        this.items = items;
    }

    public void addItem(MOBLComponent item) {
        items.add(item);
    }

    public void swapItems(int itemFrom, int itemTo) {
        Collections.swap(items, itemFrom, itemTo);
    }

    /**
     * Reads the item before removing it so the caller can add it to another page.
     */
    public MOBLComponent removeItem(int itemFrom) {
        MOBLComponent item = items.get(itemFrom);
        items.remove(itemFrom);
        return item;
    }

    public void deleteItem(int itemFrom) {
        items.remove(itemFrom);
    }

    public MOBLComponent getItem(int position) {
        return items.get(position);
    }

    @Override
    public String toString() {
        String output = "";
        for (int i = 0; i < items.size(); i++) {
            output += items.get(i).name() + " \n";
        }
        return output + super.toString();
    }
}
