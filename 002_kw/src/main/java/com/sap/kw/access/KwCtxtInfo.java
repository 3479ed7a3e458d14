package com.sap.kw.access;

import java.util.List;

/**
 *
 * The KwCtxtInfo object contain the values for the properties of context information
 * of a KwContext object for one language
 *
 */
public class KwCtxtInfo extends KwStatics {

// properties
	private List exts = null;
	private List langs = null;
	private List cntrs = null;

/**
 * Lists are stored by reference, not copied.
 */
public KwCtxtInfo(List exts, List langs, List cntrs) {

	this.exts = exts;
	this.langs = langs;
	this.cntrs = cntrs;
}


/**
 * An unknown name throws NullPointerException rather than returning null; a null name also throws.
 */
public List get(String listName) {

	List list = null;
	
	if (listName.equals(COUNTRIES)) {
		list = cntrs;
	}
	else if (listName.equals(LANGUAGES)) {
		list = langs;
	}
	else if (listName.equals(EXTENSIONS)) {
		list = exts;
	}
	else {
		throw new NullPointerException
			("prop name " + listName + " unknown");
	}
				
	return list;
}

}//class KwCtxtInfo
