package com.zalnolin.mobl.ui.fragment.preference;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.mobl.R;

import java.util.List;

/**
 * Look of the settings screens for one launcher UI: the titles, the Done button, the style of the
 * menu buttons and the rows of the device information page. DelegatLauncherConfig picks the Baker
 * (tab launcher) or the Rainier (action bar launcher) controller.
 *
 * The screen's layouts hold a title bar (TextView01_TitleBar, with ImageTitleButtonDone in the
 * same parent). On tablets the menu column keeps that bar and the details column has its own
 * header, TextViewdDetailsTitle.
 */
public abstract class MOBLPreferenceViewController {

    /**
     * Screen title, shown until the menu and the details set their own.
     */
    public void setTitle(FragmentActivityPreference activity, boolean dualPane) {
        String title = activity.getString(R.string.lancher_tab_Settings);
        setTitleBarText(activity, title);
        if (dualPane) {
            showDetailsTitle(activity, title);
        }
    }

    /**
     * Stores the title in the fragment, where the back stack listener reads it again, and shows
     * it. On tablets the menu's title goes to the menu column's bar and a detail's title to the
     * details header; on phones both go to the one title bar.
     */
    public void setFragmentTitle(DetailsFragment fragment, String title) {
        fragment.setFragmentTitle(title);
        FragmentActivityPreference activity = (FragmentActivityPreference) fragment.getActivity();
        if (activity.mDualPane && !(fragment instanceof FragmentPreference)) {
            showDetailsTitle(activity, title);
        } else {
            setTitleBarText(activity, title);
        }
    }

    /**
     * The Done button in the title bar, the way out of the settings screen.
     */
    public abstract void initButtonDone(FragmentPreference fragment, ViewGroup container, boolean dualPane);

    /**
     * Styles the menu buttons (buttonList of the menu) and the menu's layout.
     */
    public abstract void setPreferenceButtonsStyle(FragmentPreference fragment, List<View> buttons,
            View containerLayout);

    /**
     * The what's-new row; it is hidden when gone is true.
     */
    public void initDeviceInfoWhatsNewContainer(DeviceInformationFragment fragment, View contentView,
            View.OnClickListener listener, boolean gone) {
        View row = contentView.findViewById(R.id.ContainerWhatsNew);
        row.setOnClickListener(listener);
        row.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    public void initDeviceInfoTermsOfUseContainer(DeviceInformationFragment fragment, View contentView,
            View.OnClickListener listener) {
        contentView.findViewById(R.id.ContainerTermsOfUse).setOnClickListener(listener);
    }

    public void initDeviceInfoContactUsContainer(DeviceInformationFragment fragment, View contentView,
            View.OnClickListener listener) {
        contentView.findViewById(R.id.ContainerContactUs).setOnClickListener(listener);
    }

    /**
     * Shows a detail's title in the details header of the tablet layout.
     */
    protected abstract void showDetailsTitle(FragmentActivityPreference activity, String title);

    protected void setTitleBarText(FragmentActivityPreference activity, String title) {
        ((TextView) activity.findViewById(R.id.TextView01_TitleBar)).setText(title);
    }

    /**
     * Gives every button the background and the text colours, and the menu its background
     * colour. A disabled button is the selected entry (see FragmentPreference.setStatePress).
     */
    protected void styleButtons(List<View> buttons, View containerLayout, int backgroundColor,
            int buttonBackground) {
        Resources res = containerLayout.getResources();
        containerLayout.setBackgroundColor(res.getColor(backgroundColor));
        for (View button : buttons) {
            button.setBackgroundResource(buttonBackground);
            if (button instanceof Button) {
                ((Button) button).setTextColor(res.getColorStateList(R.color.preference_button_text_color));
            }
        }
    }
}
