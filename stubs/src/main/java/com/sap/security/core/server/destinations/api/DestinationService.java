// Stand-in for the outside destination service of the application server, which callers look up
// by JNDI. Under a plain servlet container nothing is bound, so only the shape called is given.
package com.sap.security.core.server.destinations.api;

/**
 * Looks up named destinations.
 */
public interface DestinationService {
  /**
   * Returns the destination of the given type (e.g. "RFC") and name.
   */
  Object getDestination(String type, String name) throws Exception;
}
