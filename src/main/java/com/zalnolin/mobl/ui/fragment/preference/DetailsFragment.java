/*
 * Base fragment for preference detail screens: it carries an "index" argument and a title string
 * that subclasses and their controller read and write.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class DetailsFragment extends Fragment {

    private String fragmentTitle = "";


    /**
     * Creates the subclass through its public no-argument constructor and attaches a fresh
     * arguments Bundle holding only "index"; reflection errors are logged.
     */
    public static DetailsFragment newInstance(Class<? extends DetailsFragment> name, int index) {
        DetailsFragment f = null;
        try {
            f = name.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Supply the index as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Falls back to 0 when the arguments hold no "index".
        return getArguments().getInt("index", 0);
    }

    public String getFragmentTitle() {
        return fragmentTitle;
    }

    public void setFragmentTitle(String fragmentTitle) {
        this.fragmentTitle = fragmentTitle;
    }
}
