/*
 * Stand-in for the outside connector library com.sap.mw.jco: the function metadata of a system.
 */
package com.sap.mw.jco;

public interface IRepository {

  /** The template of a function module; a function that the system does not hold throws JCO.Exception. */
  IFunctionTemplate getFunctionTemplate(String functionName);
}
