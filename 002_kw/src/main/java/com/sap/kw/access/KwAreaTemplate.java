package com.sap.kw.access;

/**
 *
 * The KwAreaTemplate object contains one row of an area template
 * attribute table after the concatenation of the properties is 
 * complete.
 * Its methods provide access to the properties of the area template PLM-Objects.
 *
 */

public class KwAreaTemplate {

	private String loioClass = null, loioId = null, phioClass = null, phioId = null;
	private String propName = null, propValue = null;


/**
 * Holds one attribute row as given: the constructor stores each value unchanged, and null is kept
 * as null, so every getter may return null.
 */
public KwAreaTemplate(String loioClass, String loioId, String phioClass, 
						String phioId, String propName, String propValue) {
	this.loioClass = loioClass;
	this.loioId = loioId;
	this.phioClass = phioClass;
	this.phioId = phioId;
	this.propName = propName;
	this.propValue = propValue;
}


public String getLoioClass() {
	return loioClass;
}

public String getLoioId() {
	return loioId;
}

public String getPhioClass() {
	return phioClass;
}

public String getPhioId() {
	return phioId;
}

public String getPropName() {
	return propName;
}

public String getPropValue() {
	return propValue;
}


}//class KwAreaTemplate
