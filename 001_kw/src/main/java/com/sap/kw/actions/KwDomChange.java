/*
 * Declares an empty class with no fields or methods.
 */
package com.sap.kw.actions;

public class KwDomChange {
}
