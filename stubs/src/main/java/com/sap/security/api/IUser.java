// Stand-in for the outside user-management library: a signed-in user.
package com.sap.security.api;

import java.util.Iterator;

/**
 * A signed-in user.
 */
public interface IUser {
  /**
   * Returns the logon name.
   */
  String getUniqueName();

  /**
   * Returns a fresh iterator over the user's role names (String).
   */
  Iterator<String> getRoles(boolean recursive);
}
