/*
 * Shows the details of one server and lets the user switch the app to it. The "serverPosition"
 * argument is an index into the config's server vector; the chosen server's catalog URL, updater
 * URL and description fill the text views, and the Server object is stored as the Use button's
 * tag. Clicking Use asks for confirmation through DialogHelper. On confirm, the config changes
 * server mode, the application database is destroyed and the app exits through the parent tab
 * activity.
 */
package com.zalnolin.mobl.ui.fragment.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.target.config.Server;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;

public class ServerDetailFragment extends DetailsFragment{

    private View contentView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	contentView = inflater.inflate( R.layout.lancher_server_description_layout, null, false); 
        
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        
        Bundle argument = getArguments();

        Button buttonUseServer = (Button) contentView.findViewById(R.id.ButtonUseServer);
        Button buttonDismiss = (Button) contentView.findViewById(R.id.ButtonDismiss);
        // Stays null when there are no arguments or no "serverPosition" key; the text views then
        // keep their layout text, and the Use button's tag is null, so its click does nothing.
        Server server = null;
        if(argument != null) {
        	if(argument.containsKey("serverPosition")) {
	        	int serverPosition = argument.getInt("serverPosition");
	        	// ServerSwitchFragment fills the position from the tapped list row, so it must be
	        	// a valid index into this vector.
	        	server= (Server) ConfigFactory.getInstance(getActivity()).getServerVector().get(serverPosition);
	
	        	((FragmentActivityPreference) getActivity()).preferenceViewController.setFragmentTitle(this, server.getDisplayName());
	        	
	        	// When the shown server is already current, only the label changes; clicking still
	        	// opens the same change-server prompt.
	        	if(server.equals(ConfigFactory.getInstance(getActivity()).getCurrentServer())) {
	        		buttonUseServer.setText("Reset to Defaults");
	        	}
        	}
        }
        
        TextView textViewUpdateUrl = (TextView)contentView.findViewById(R.id.TextViewUpdateUrl);
        TextView textViewCatalogUrl = (TextView)contentView.findViewById(R.id.TextViewCatalogUrl);
        TextView textViewDescription = (TextView)contentView.findViewById(R.id.TextViewDescriptionServer);
        if(server!=null) {
        	textViewCatalogUrl.setText(server.getCatalogUrl());
        	textViewUpdateUrl.setText(server.getUpdaterUrl());
        	textViewDescription.setText(server.getDescription());
        	
        }
        
        // The click listener reads the server back from this tag rather than from the local
        // variable.
        buttonUseServer.setTag(server);
        buttonUseServer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getTag() !=null ) {
					// Kept final so the confirm listener, which runs later when the dialog is
					// answered, can still reach it.
					final Server selectedServer = (Server)v.getTag();
					DialogHelper.showPromptChangeServer(getActivity(), 
							ConfigFactory.getInstance(v.getContext()).getCurrentServer().getDisplayName(),
							((Server)v.getTag()).getDisplayName(),
							new View.OnClickListener() { 
								
							@Override
								public void onClick(View v) {
									// Runs only after the user confirms: the config switches to
									// the chosen server, then ApplicationPDB is destroyed, then
									// the app exits through the parent activity, which must be a
									// BaseTabActivity or the cast fails.
									ConfigFactory.getInstance(v.getContext()).chengeServerMode(selectedServer);
									ApplicationPDB.destroy();
									((BaseTabActivity)getActivity().getParent()).exitApplication();
								}
					});
				}
			}
		});
        
        buttonDismiss.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismiss behaves exactly like the back key.
				getActivity().onBackPressed();
				
			}
		});
        
    	return contentView;
    }
}
