// Stand-in for the outside user-management library: signs users in by HTTP Basic credentials
// checked against a users file. The file is named by the system property kw.users.file and holds
// one user a line, "name=password,role,role", with '#' comment lines (read as java.util.Properties).
// Without a readable file nobody can sign in.
package com.sap.security.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logon authenticator handed out by UMFactory.getLogonAuthenticator().
 */
public class BasicLogonAuthenticator {
  /** System property naming the users file. */
  public static final String USERS_FILE = "kw.users.file";

  BasicLogonAuthenticator() {
  }

  /**
   * Returns the user whose Basic credentials in the request match the users file. Otherwise sets
   * status 401 with a Basic challenge (the response is not committed) and returns null.
   */
  public IUser forceLoggedInUser(HttpServletRequest req, HttpServletResponse resp) {
    String header = req.getHeader("Authorization");
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      String cred;
      try {
        cred = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException ex) {
        cred = "";
      }
      int colon = cred.indexOf(':');
      if (colon > 0) {
        IUser user = check(cred.substring(0, colon), cred.substring(colon + 1));
        if (user != null) {
          return user;
        }
      }
    }
    resp.setHeader("WWW-Authenticate", "Basic realm=\"KW\"");
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    return null;
  }

  private static IUser check(String name, String password) {
    String fileName = System.getProperty(USERS_FILE);
    if (fileName == null) {
      return null;
    }
    Properties users = new Properties();
    try (InputStream in = new FileInputStream(fileName)) {
      users.load(in);
    } catch (IOException ex) {
      return null;
    }
    String entry = users.getProperty(name);
    if (entry == null) {
      return null;
    }
    String[] parts = entry.split(",");
    if (!parts[0].trim().equals(password)) {
      return null;
    }
    List<String> roles = new ArrayList<String>();
    for (int i = 1; i < parts.length; i++) {
      if (parts[i].trim().length() != 0) {
        roles.add(parts[i].trim());
      }
    }
    return new FileUser(name, roles);
  }

  /** A user read from the users file. */
  private static class FileUser implements IUser {
    private final String name;
    private final List<String> roles;

    FileUser(String name, List<String> roles) {
      this.name = name;
      this.roles = roles;
    }

    public String getUniqueName() {
      return name;
    }

    /**
     * recursive is ignored: a file user belongs to no groups, so both values give the roles in its
     * line, where the library adds group roles for true.
     */
    public Iterator<String> getRoles(boolean recursive) {
      return roles.iterator();
    }
  }
}
