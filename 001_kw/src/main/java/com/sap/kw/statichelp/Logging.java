/*
 * Holds the logging category path under which static help redirect failures are recorded.
 */
package com.sap.kw.statichelp;

final class Logging {

  public static final String CATEGORY = "/Applications/KW/HttpAccess/Statichelp";

}
