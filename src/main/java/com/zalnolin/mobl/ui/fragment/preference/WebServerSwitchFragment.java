/*
 * Builds one section for each configured web server group, with a header, a description and one
 * row for each of that group's servers. Each row's radio button shows whether that server is
 * active. Tapping a row makes it the active server of its group and unchecks the other rows in
 * that group. The group object is stored as the tag of its rows' container, and the server as the
 * tag of each row. The click handler relies on these two tags to update the model.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.target.config.WebServer;

import java.util.Vector;

public class WebServerSwitchFragment extends DetailsFragment  {
	
	private View contentView;
	    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Without a built view, contentView stays null and onActivityCreated would fail on it.
    	if (container == null) {
            // No containing frame, so there is no view hierarchy to build.
            return null;
        }
    	 
    	contentView = inflater.inflate( R.layout.lancher_webservice_layout, null, false); 
        
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();

        return contentView;
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Bundle argument = getArguments();
    	String keyEntry = argument.getString("keyEntry");
    	((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this, keyEntry);
    	
    	LinearLayout linearLayoutContainer = (LinearLayout)contentView.findViewById(R.id.ContainerWebServices);
    	Vector<WebServer> vWebservers = ConfigFactory.getInstance(getActivity()).getWebServerVector();
    	for (WebServer webServer : vWebservers) {
    		ViewGroup contentViewItem = (ViewGroup)LayoutInflater.from(getActivity()).inflate( R.layout.lancher_webservice_item, null);
    		// Capitalises only the first character, so "mail service" becomes "Mail service"; the
    		// rest is kept as is.
    		String displayName = webServer.getDisplayName().substring(0, 1).toUpperCase()+webServer.getDisplayName().substring(1);
    		((TextView)contentViewItem.findViewById(R.id.TextViewWeServiceHeader)).setText(displayName);
    		
    		((TextView)contentViewItem.findViewById(R.id.TextViewWeServiceDescription)).setText(webServer.getDescription());
    		
    		ViewGroup containerServerItems = ((ViewGroup)contentViewItem.findViewById(R.id.ContainerWebServicesServices));
    		for(WebServer.Server server: webServer.getServersVector()) {
    			View contentViewServerItem = LayoutInflater.from(getActivity()).inflate( R.layout.lancher_webservice_service_item, null);
    			((TextView)contentViewServerItem.findViewById(R.id.TextViewServiceTtile)).setText(server.getDisplayName());
    			((TextView)contentViewServerItem.findViewById(R.id.TextViewServiceDescription)).setText(server.getDescription());
    			((RadioButton)contentViewServerItem.findViewById(R.id.RadioButtonServise)).setClickable(false);
    			if(server.isActive()) {
    				((RadioButton)contentViewServerItem.findViewById(R.id.RadioButtonServise)).setChecked(true);
    			} else {
    				((RadioButton)contentViewServerItem.findViewById(R.id.RadioButtonServise)).setChecked(false);
    			}
    			// The click handler reads the row's server back from this tag.
    			contentViewServerItem.setTag(server);
    			contentViewServerItem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((WebServer)((View)v.getParent()).getTag()).setServerActiveState((WebServer.Server)v.getTag());
						ViewGroup vg = ((ViewGroup)v.getParent());
						// Walks every sibling row in this group only, so a selection in one group
						// never changes another group's buttons.
						for(int i=0; i<vg.getChildCount(); i++) {
							View childV = vg.getChildAt(i);
							RadioButton rb = (RadioButton)childV.findViewById(R.id.RadioButtonServise);
							if(childV.equals(v)) {
								rb.setChecked(true);
							} else {
								rb.setChecked(false);
							}
						}
						
					}
				});
    			containerServerItems.addView(contentViewServerItem);
    		}
    		// Set here so each row's click handler can reach the owning group through its parent.
    		containerServerItems.setTag(webServer);
    		
    		linearLayoutContainer.addView(contentViewItem);
    	}
       
    }
}
