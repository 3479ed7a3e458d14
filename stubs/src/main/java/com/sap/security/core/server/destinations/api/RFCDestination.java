// Stand-in for the outside destination service of the application server: a destination for
// remote function calls to the backend. Only the shape called is given.
package com.sap.security.core.server.destinations.api;

import java.util.Properties;

/**
 * A remote-function-call destination.
 */
public interface RFCDestination {
  /**
   * Returns the connector logon properties (keys "jco.client.*").
   */
  Properties getJCoProperties();
}
