/*
 * Stand-in for the outside connector library com.sap.mw.jco: the metadata of one function module.
 */
package com.sap.mw.jco;

public interface IFunctionTemplate {

  /** A new call of the function, with empty parameters. */
  JCO.Function getFunction();
}
