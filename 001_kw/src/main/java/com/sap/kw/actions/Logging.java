package com.sap.kw.actions;

/**
 * This class provides the logging category of the actions.
 *
 */
final class Logging {

    /**
     * The category for the KW HttpAccess Actions.
     */
    public static final String CATEGORY = "/Applications/KW/HttpAccess/Actions";
}
