/*
 * Lists the supported languages with the current one checked, and switches the app between French
 * and US English when an item is tapped. It rebuilds the preference activity's fragments, stores
 * the new locale, updates the component manager's content language, logs a telemetry entry, then
 * notifies the parent activity or broadcasts UPDATE_CONFIGURATION.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.Locale;

public class LocaleSwitchFragment extends DetailsFragment {
    View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when there is no container to attach it to.
        if (container == null) {
            return null;
        }

        contentView = inflater.inflate(R.layout.lancher_server_list_layout, null, false);

        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
               
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When opened through a redirect, the arguments are the intent extras, so keyEntry is set
        // only if that intent carries it.
        String keyName = getArguments().getString("keyEntry");
        ((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this, keyName);

        final ListView lv = (ListView) contentView.findViewById(R.id.list);
        final String[] servers = getResources().getStringArray(R.array.supportLanguagesArray);

        lv.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.lancher_server_list_item, servers));
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Row 0 is taken to be French: a French locale checks row 0, and every other language
        // checks row 1.
        if (BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage().equals("fr")) {
            lv.setItemChecked(0, true);
        }
        else {
            lv.setItemChecked(1, true);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.v(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG
                        + ": Locale" + position);
                final Configuration config=new Configuration();

                // Position 0 picks French and any other position picks US English; for example, a
                // third row at position 2 also gives US.
                if (position == 0) {
                    Locale.setDefault(Locale.FRENCH);
                    config.locale= Locale.FRENCH;
                }
                else {
                    Locale.setDefault(Locale.US);
                    config.locale= Locale.US;
                }
               
                // Rebuild the preference screens before the stored locale is updated
                getActivity().onConfigurationChanged(config);

                // Stored only after the activity call above, because that activity rebuilds only
                // when config.locale differs from this stored value.
                BaseTargetFactory.getInstance().localeManager.setNewLocale(getActivity(), config.locale);
                BaseTargetFactory.getInstance().componentManager().setContentLanguage(config.locale.getLanguage());
                BaseTargetFactory.getInstance().refreshComponentManagerComponents();
                
                FMSTelemetry.addEntry("Change Locale", "new_locale", config.locale.toString());
                
                // Notify the parent activity, or broadcast the change when there is none
                if (getActivity().getParent() != null) {
                    getActivity().getParent().onConfigurationChanged(config);
                }
                else {
                  // The broadcast uses the activity's UPDATE_CONFIGURATION action and is sent from
                  // the application context.
                  Intent intent = new Intent (FragmentActivityPreference.UPDATE_CONFIGURATION);
                  FMSApplication.appContext().sendBroadcast(intent);
                } 
            }
        });

    }

}
