package com.zalnolin.mobl;

/**
 * A class that encapsulates a MOBL Search Result
 */
public class MOBLSearchResult implements MOBLSearchResultInterface, Comparable<MOBLSearchResult> {

	/**
	 * When weights tie, compareTo orders by text with String.compareTo, so text must then be
	 * non-null.
	 */
	private String text;
	private double weight;
	private MOBLComponent component;
	private String category;

	@Override
	public String text() {
		return text;
	}

	@Override
	public double weight() {
		return weight;
	}

	public MOBLComponent component() {
		return component;
	}

	public String category() {
		return category;
	}

	public MOBLSearchResult(MOBLComponent component, String category, String text, double weight) {
		this.text = text;
		this.weight = weight;
		this.component = component;
		this.category = category;
	}

	// Results are sorted in descending order by weight, then ascending order
	// by text
	@Override
	public int compareTo(MOBLSearchResult ur) {
		if (ur.weight < weight) {
			return -1;
		}
		else if (ur.weight > weight) {
			return 1;
		}
		else {
			return this.text().compareTo(ur.text());
		}

	}

}
