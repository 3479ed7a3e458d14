package com.sap.kw.access;

/** Logging class for constants.
 */
final class Logging {
   /** The location category of the KW Java API access classes.
    */
   public static final String CATEGORY = "/Applications/KW/JavaAPI/Access";
}
