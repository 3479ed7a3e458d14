// Stand-in for the outside user-management library: the authenticator whose logout ends a
// sign-in. HTTP Basic credentials live in the browser, so there is nothing to end on the server.
package com.sap.security.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticator handed out by UMFactory.getAuthenticator().
 */
public class BasicAuthenticator {
  BasicAuthenticator() {
  }

  /**
   * Does nothing: the caller invalidates its own session.
   */
  public void logout(HttpServletRequest req, HttpServletResponse resp) {
  }
}
