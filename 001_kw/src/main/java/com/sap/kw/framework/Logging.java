/*
 * Holds the category path under which FrontController writes its application log.
 */
package com.sap.kw.framework;

final class Logging {

    public static final String CATEGORY=
        "/Applications/KW/HttpAccess/Framework";
}
