/*
 * Parses a sponsor banner description from a JSON string and holds its fields, with the background
 * turned into a color int on request. A parse failure is only logged and keeps whatever was set
 * before it. Absent optional keys keep the defaults of white and heights of 15 and 10.
 */
package com.zalnolin.mobl.ui.controls.sponsorBanner;

import android.graphics.Color;

import org.json.JSONObject;

public class SponsorBanner {

	private String identifier;
	private String url;
	private String bannerBackground = "#ffffff";
	private double bannerHeightPortrait = 15.0;
	private double bannerHeightLandscape = 10.0;
	
	public SponsorBanner(String data) {
		try {
			JSONObject jsonObj = new JSONObject(data);
			
			identifier = jsonObj.getString("identifier");
			url = jsonObj.getString("url");
			if (jsonObj.has("banner-background")) {
				bannerBackground = jsonObj.getString("banner-background");
			}
			// Portrait is read before landscape, so if only "landscape" is missing, portrait still
			// changes and landscape keeps its default.
			if (jsonObj.has("banner-height")) {
				JSONObject heightJsonObj = jsonObj.getJSONObject("banner-height");
				bannerHeightPortrait = heightJsonObj.getDouble("portrait");
				bannerHeightLandscape = heightJsonObj.getDouble("landscape");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Parsed on each call, so an unrecognized color string makes Color.parseColor throw here
	 * rather than in the constructor.
	 */
	public int getBannerBackground() {
		return Color.parseColor(bannerBackground);
	}
	
	public double getBannerHeightPortret() {
		return bannerHeightPortrait;
	}
	
	public double getBannerHeightLandscape() {
		return bannerHeightLandscape;
	}
	
	
}
