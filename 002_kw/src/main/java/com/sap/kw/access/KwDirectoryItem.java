package com.sap.kw.access;

import java.util.Properties;

/**
 * Attributes are stored in a Properties object, so a later value for the same name replaces the
 * earlier one.
 */
public class KwDirectoryItem {

	/**
	 * A directory item with loio, its class and all the reqeuested attributes
	 */
	private String loio;
	private String loioClass;
	private boolean viewed;
	private Properties attributes;

	/**
	 * @param loio
	 * @param loioClass
	 */
	public KwDirectoryItem(String loio, String loioClass) {
		super();
		this.loio = loio;
		this.loioClass = loioClass;
		this.attributes = new Properties();
		// Stays false unless a read-flag row is found for this item.
		this.viewed = false;
	}

	/**
	 * @return String
	 */
	public String getLoio() {
		return loio;
	}

	/**
	 * @return String
	 */
	public String getLoioClass() {
		return loioClass;
	}

	/**
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, String value) {
		this.attributes.setProperty(name, value);
	}

	/**
	 * @param name
	 * @return String
	 */
	public String getAttribute(String name) {
		// Returns null for an attribute that was never set.
		return this.attributes.getProperty(name);
	}

	/**
	 * @return boolean
	 */
	public boolean isViewed() {
		return viewed;
	}

	/**
	 * @param b
	 */
	public void setViewed(boolean b) {
		viewed = b;
	}

}
