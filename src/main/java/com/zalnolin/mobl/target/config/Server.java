/*
 * Holds one content server entry from the plist: its key as display name, the required catalog and
 * update URLs, an optional description, and an active flag that ConfigFactory sets.
 */
package com.zalnolin.mobl.target.config;

import com.zalnolin.fmslib.xml.plist.domain.Dict;

public class Server {
	
	private String displayName;
	private String description;
	private String catalogUrl;
	private String updaterUrl;
	/**
	 * Public, so it can be read directly; ConfigFactory.getActivePosition reads this field instead
	 * of calling isActive().
	 */
	public boolean isActive;
	
	/**
	 * "catalog" and "update" are read without a null check, so both keys are required;
	 * "description" is optional and stays null when it is absent.
	 */
	public Server(String displayName, Dict d){
		this.displayName = displayName;
		
		com.zalnolin.fmslib.xml.plist.domain.String dict = d.getConfiguration("description");
		if(dict != null) {
			description = dict.getValue().toString();
		}
		catalogUrl = d.getConfiguration("catalog").getValue().toString();
		updaterUrl = d.getConfiguration("update").getValue().toString();
	}

	public String getUpdaterUrl() {
		return updaterUrl;
	}

	public void setUpdaterUrl(String updaterUrl) {
		this.updaterUrl = updaterUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}
	
	public String getCatalogUrl(){
		return catalogUrl;
	}

	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive){
		this.isActive = isActive;
	}
	
	
}
