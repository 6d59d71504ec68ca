package com.zalnolin.mobl.ui.fragment.preference;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.mobl.R;

import java.util.List;

/**
 * Settings look of the Rainier launcher. The screen is a plain activity above the launcher, with
 * no parent activity, so FragmentActivityPreference.setTitle (which uses getParent()) is never
 * called here, and the Done button closes the screen.
 */
public class MOBLPreferenceRainierViewController extends MOBLPreferenceViewController {

    private static MOBLPreferenceRainierViewController instance;

    private MOBLPreferenceRainierViewController() {
    }

    public static MOBLPreferenceRainierViewController getInstance() {
        if (instance == null) {
            instance = new MOBLPreferenceRainierViewController();
        }
        return instance;
    }

    /**
     * On phones back only pops the details and never finishes the activity, so Done is the way
     * back to the launcher.
     */
    @Override
    public void initButtonDone(FragmentPreference fragment, ViewGroup container, boolean dualPane) {
        final Activity activity = fragment.getActivity();
        View done = activity.findViewById(R.id.ImageTitleButtonDone);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    public void setPreferenceButtonsStyle(FragmentPreference fragment, List<View> buttons, View containerLayout) {
        styleButtons(buttons, containerLayout, R.color.rainierPreferencesBackground,
                R.drawable.rainier_preference_button_bg);
    }

    @Override
    protected void showDetailsTitle(FragmentActivityPreference activity, String title) {
        ((TextView) activity.findViewById(R.id.TextViewdDetailsTitle)).setText(title);
    }
}
