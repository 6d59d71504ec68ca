/*
 * Models one web service from the plist "webservices" section, which has several alternative
 * servers, of which one is normally active. The choice is stored per service and server as a
 * boolean in the default preferences under a "webservice_<name>_<key>" key. The constructor
 * restores these flags. When none is true, it picks "qa" for DEBUG builds or "production" for
 * RELEASE builds and saves that choice. setServerActiveState moves the selection and updates the
 * stored flags.
 */
package com.zalnolin.mobl.target.config;

import android.content.Context;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.xml.plist.domain.Dict;

import java.util.Set;
import java.util.Vector;

public class WebServer {

	private Vector<Server> serversVector;
	private String name;
	private String displayName;
	private String description;
	private Context mContext;

	public WebServer(Context context, String name, Dict d, BuildMode buildModeState) {
		mContext = context;
		this.name = name;
		displayName = d.getConfiguration("displayName").getValue().toString();
		description = d.getConfiguration("description").getValue().toString();
		
		serversVector = new Vector<WebServer.Server>();
		Dict serversDict = (Dict) d.getConfigurationObject("servers"); 
		boolean isActivate = false;
		Set<String> keySet = serversDict.getConfigMap().keySet();
		for (String key : keySet) {
			Server server = new Server(key, (Dict) serversDict.getConfigurationObject(key));
			// For example, service "search" with server key "qa" reads the preference
			// "webservice_search_qa".
			boolean isActive = FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "webservice_" + name + "_" + key);
			if (isActive) {
				// If several stored flags are true, all of those servers stay active, and
				// getActiveServer returns the first one.
				isActivate = isActive;
			}
			server.setActive(isActive);
			serversVector.add(server);
		}

		if(!isActivate){
			initStartServerstate(buildModeState);
		}
	}
	
	public void setServerActiveState(Server server){
		for (Server serv : serversVector) {
			if(serv.isActive()) {
				FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "webservice_" + name + "_" + serv.getDisplayName(), false);
				serv.setActive(false);
			}
		}
		server.setActive(true);
		FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "webservice_" + name + "_" + server.getDisplayName(), true);
	}

	/**
	 * Only the chosen server's flag is written to preferences. If no server is named exactly "qa"
	 * or "production" for the current mode, no server becomes active.
	 */
	public void initStartServerstate(BuildMode buildModeState) {
		for (Server server : serversVector) {
			switch (buildModeState) {
			case DEBUG:
				if(server.getDisplayName().equals("qa")) {
					server.setActive(true);
					FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "webservice_" + name + "_" + server.getDisplayName(), true);
				} else {
					server.setActive(false);
				}
				break;
			case RELEASE:
				if(server.getDisplayName().equals("production")) {
					server.setActive(true);
					FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "webservice_" + name + "_" + server.getDisplayName(), true);
				} else {
					server.setActive(false);
				}
				break;
			default:
				break;
			}
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public Vector<Server> getServersVector() {
		return serversVector;
	}

	public Server getActiveServer() {
		for (Server server : serversVector) {
			if (server.isActive()) {
				return server;
			}
		}
		return null;
	}

	/**
	 * A non-static inner class, so each instance belongs to its WebServer; the "url" and
	 * "description" keys are both required.
	 */
	public class Server {
		String displayName;
		String description;
		String url;
		boolean isActive;

		public Server(String displayName, Dict d) {
			this.displayName = displayName;
			url = d.getConfiguration("url").getValue().toString();
			description = d.getConfiguration("description").getValue().toString();
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean isActive() {
			return isActive;
		}
		
		public void setActive(boolean isActive){
			this.isActive = isActive;
		}

		public String getUrl() {
			return url;
		}

		public String getDescription() {
			return description;
		}
		
	}

}
