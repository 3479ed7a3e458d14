// Stand-in for the outside availability-monitoring (GRMG) library: thrown when a posted scenario
// cannot be read.
package com.sap.util.monitor.grmg;

/**
 * The posted scenario could not be read.
 */
public class GrmgRequestException extends Exception {
  private static final long serialVersionUID = 1L;

  public GrmgRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
