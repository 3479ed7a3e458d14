// Stand-in for the outside user-management library: sign-in by HTTP Basic credentials checked
// against a users file named by the system property kw.users.file (see BasicLogonAuthenticator).
package com.sap.security.api;

/**
 * Hands out the authenticators.
 */
public class UMFactory {
  private static final BasicLogonAuthenticator LOGON = new BasicLogonAuthenticator();
  private static final BasicAuthenticator AUTH = new BasicAuthenticator();

  private UMFactory() {
  }

  public static BasicLogonAuthenticator getLogonAuthenticator() {
    return LOGON;
  }

  public static BasicAuthenticator getAuthenticator() {
    return AUTH;
  }
}
