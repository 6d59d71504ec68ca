package com.zalnolin.mobl.ui.fragment.preference;

import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.mobl.R;

import java.util.List;

/**
 * Settings look of the Baker tab launcher. The screen is a tab's content, so its parent is the
 * tab activity, and the tab bar is the way out of it.
 */
public class MOBLPreferenceBakerViewController extends MOBLPreferenceViewController {

    private static MOBLPreferenceBakerViewController instance;

    private MOBLPreferenceBakerViewController() {
    }

    public static MOBLPreferenceBakerViewController getInstance() {
        if (instance == null) {
            instance = new MOBLPreferenceBakerViewController();
        }
        return instance;
    }

    /**
     * Leaving the tab is done with the tab bar, so there is no Done button.
     */
    @Override
    public void initButtonDone(FragmentPreference fragment, ViewGroup container, boolean dualPane) {
        fragment.getActivity().findViewById(R.id.ImageTitleButtonDone).setVisibility(View.GONE);
    }

    @Override
    public void setPreferenceButtonsStyle(FragmentPreference fragment, List<View> buttons, View containerLayout) {
        styleButtons(buttons, containerLayout, R.color.lancherPreferencesBackground,
                R.drawable.lancher_preference_button_bg);
    }

    /**
     * The activity writes the details header and hides its tab activity's title bar.
     */
    @Override
    protected void showDetailsTitle(FragmentActivityPreference activity, String title) {
        activity.setTitle(title);
    }
}
