package com.sap.kw.basics;

import com.sap.mw.jco.JCO;

/**
 * Error reported by a function module in its answer: carries the connector exception that describes it
 * and the function document of the call as XML text.
 */
public class XmlR3FuncException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final JCO.Exception jcoException;
  /**
   * The call document is kept as text, so the exception holds no live nodes.
   */
  private final String domFunc;

  public XmlR3FuncException(JCO.Exception jcoException, String domFunc) {
    // Message and cause both come from the connector exception; a null one throws
    // NullPointerException here.
    super(jcoException.getMessage(), jcoException);
    this.jcoException = jcoException;
    this.domFunc = domFunc;
  }

  public JCO.Exception getJcoException() {
    return jcoException;
  }

  /** The function document of the failed call as XML text. */
  public String getDomFunc() {
    return domFunc;
  }
}
