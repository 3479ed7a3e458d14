/*
 * Holds the logging category path used by this package.
 */
package com.sap.kw.jco;

final class Logging {
     
	public final static String CATEGORY = "/Applications/KW/JavaAPI/JCo";

}
