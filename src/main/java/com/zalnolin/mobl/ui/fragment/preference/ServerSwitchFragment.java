/*
 * Lists the configured server names in a single-choice list, with the active server's row checked,
 * and opens ServerDetailFragment for a tapped row. The view is built in onCreateView and filled in
 * onActivityCreated, so onActivityCreated relies on contentView already being set. The tapped
 * position travels as "serverPosition", which ServerDetailFragment uses to index the server
 * vector.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;

public class ServerSwitchFragment extends DetailsFragment  {
    private View contentView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// If the view is not built here, contentView stays null and the lookup in
    	// onActivityCreated would fail.
    	if (container == null) {
            // No containing frame, so there is no view hierarchy to build.
            return null;
        }
    	 
    	contentView = inflater.inflate( R.layout.lancher_server_list_layout, null, false); 
        
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();

        return contentView;
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Bundle argument = getArguments();
    	// The arguments must be present; "keyEntry" becomes the fragment title.
    	String keyEntry = argument.getString("keyEntry");
    	((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this, keyEntry);
    	
    	ListView listView = (ListView) contentView.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.lancher_server_list_item, ConfigFactory.getInstance(getActivity()).getServerNameVector()));
        listView.setItemsCanFocus(false);
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
    	int activePosition = ConfigFactory.getInstance(getActivity()).getActivePosition();
    	// Checking by position assumes the name vector and the active position use the same
    	// indexing as the server vector.
    	listView.setItemChecked(activePosition, true);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	Bundle bundle = new Bundle();
            	bundle.putInt("serverPosition", position);
            	// The tag carries the fragment class into showDetails together with the bundle.
            	view.setTag(ServerDetailFragment.class);
            	 ((FragmentActivityPreference) getActivity()).showDetails(view, bundle, false);
            }
       });
       
    }
}
