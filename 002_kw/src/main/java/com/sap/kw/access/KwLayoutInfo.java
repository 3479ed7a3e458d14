/*
 * Holds four strings naming a frameset (class and object id) and a stylesheet (class and object
 * id) for a class or area. KwLayout.getEffectiveLayout builds a new instance from them: it takes
 * each field from the class layout and fills any null or empty field from the area layout.
 */
package com.sap.kw.access;

/**
 * Simple class to store layout information
 * for class and area specific layouts
 */
public class KwLayoutInfo {
	/**
	 * All four start null and stay null under the no-argument constructor. During the merge a null
	 * field and an empty field are treated alike and replaced.
	 */
	private String iwb_frameset_class = null;
	private String iwb_frameset_objid = null;
	private String iwb_stylesheet_class = null;
	private String iwb_stylesheet_objid = null;
	
	/** Empty Constructor
	 */
	public KwLayoutInfo() {

	}
	/** Constructor
	 * @param iwb_frameset_class guid
	 * @param iwb_frameset_objid guid
	 * @param iwb_stylesheet_class guid
	 * @param iwb_stylesheet_objid guid
	 */
	public KwLayoutInfo(String iwb_frameset_class, String iwb_frameset_objid,
	                    String iwb_stylesheet_class, String iwb_stylesheet_objid) {
		this.iwb_frameset_class = iwb_frameset_class;
		this.iwb_frameset_objid = iwb_frameset_objid;
		this.iwb_stylesheet_class = iwb_stylesheet_class;
		this.iwb_stylesheet_objid = iwb_stylesheet_objid;
	} 

	public String getIwb_frameset_class() {
		return iwb_frameset_class;
	}

	public String getIwb_frameset_objid() {
		return iwb_frameset_objid;
	}

	public String getIwb_stylesheet_class() {
		return iwb_stylesheet_class;
	}

	public String getIwb_stylesheet_objid() {
		return iwb_stylesheet_objid;
	}
	
	/**
	 * Each setter replaces one field with no check, so a null or empty value is stored as given.
	 */
	public void setIwb_frameset_class(String string) {
		iwb_frameset_class = string;
	}

	public void setIwb_frameset_objid(String string) {
		iwb_frameset_objid = string;
	}

	public void setIwb_stylesheet_class(String string) {
		iwb_stylesheet_class = string;
	}

	public void setIwb_stylesheet_objid(String string) {
		iwb_stylesheet_objid = string;
	}

}
