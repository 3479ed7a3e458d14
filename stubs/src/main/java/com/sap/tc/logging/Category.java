// Stand-in for the outside logging library: a Category (log area such as
// "/Applications/KW/JavaAPI/Access") hands on to the java.util.logging.Logger of the same name.
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log category. Every method takes the caller's Location first; the record goes to the category's
 * logger with the location name as source class and the sub-location as source method. infoT logs
 * at INFO, warningT at WARNING, errorT and fatalT at SEVERE. Messages with an Object[] have their
 * {0}, {1} ... placeholders filled (java.text.MessageFormat).
 */
public class Category {
  /** Root category of the application logs. */
  public static final Category APPLICATIONS = new Category("/Applications");

  private final Logger logger;

  private Category(String name) {
    this.logger = Logger.getLogger(name);
  }

  /**
   * Returns the category of the given name; a name not starting with "/" is taken relative to
   * parent.
   */
  public static Category getCategory(Category parent, String name) {
    if (name.startsWith("/") || parent == null) {
      return new Category(name);
    }
    return new Category(parent.logger.getName() + "/" + name);
  }

  public void infoT(Location loc, String msg) {
    loc.log(logger, Level.INFO, null, msg, null, null);
  }

  public void warningT(Location loc, String msg) {
    loc.log(logger, Level.WARNING, null, msg, null, null);
  }

  public void warningT(Location loc, String subloc, String msg) {
    loc.log(logger, Level.WARNING, subloc, msg, null, null);
  }

  public void warningT(Location loc, String msg, Object[] args) {
    loc.log(logger, Level.WARNING, null, msg, args, null);
  }

  public void warningT(Location loc, String subloc, String msg, Object[] args) {
    loc.log(logger, Level.WARNING, subloc, msg, args, null);
  }

  public void errorT(Location loc, String msg) {
    loc.log(logger, Level.SEVERE, null, msg, null, null);
  }

  public void errorT(Location loc, String subloc, String msg) {
    loc.log(logger, Level.SEVERE, subloc, msg, null, null);
  }

  public void errorT(Location loc, String msg, Object[] args) {
    loc.log(logger, Level.SEVERE, null, msg, args, null);
  }

  public void errorT(Location loc, String subloc, String msg, Object[] args) {
    loc.log(logger, Level.SEVERE, subloc, msg, args, null);
  }

  /**
   * Logs at SEVERE like errorT, so fatal and error records share one level; the library keeps
   * fatal as a separate, higher severity.
   */
  public void fatalT(Location loc, String msg) {
    loc.log(logger, Level.SEVERE, null, msg, null, null);
  }

  public void fatalT(Location loc, String subloc, String msg) {
    loc.log(logger, Level.SEVERE, subloc, msg, null, null);
  }
}
