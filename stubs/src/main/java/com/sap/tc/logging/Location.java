// Stand-in for the outside logging library: a Location (trace location, usually a class name)
// hands on to the java.util.logging.Logger of the same name.
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace location. Messages go to the java.util.logging logger named like the location, with the
 * location name as source class and the sub-location (usually a method name) as source method.
 * debugT logs at FINE; entering, exiting, catching and throwing at FINER; a failed assertion at
 * SEVERE.
 */
public class Location {
  final String name;
  private final Logger logger;

  private Location(String name) {
    this.name = name;
    this.logger = Logger.getLogger(name);
  }

  /**
   * Returns the location of the given name.
   */
  public static Location getLocation(String name) {
    return new Location(name);
  }

  public void debugT(String msg) {
    log(logger, Level.FINE, null, msg, null, null);
  }

  public void debugT(String subloc, String msg) {
    log(logger, Level.FINE, subloc, msg, null, null);
  }

  /**
   * Logs msg with its {0}, {1} ... placeholders filled from args (java.text.MessageFormat).
   */
  public void debugT(String subloc, String msg, Object[] args) {
    log(logger, Level.FINE, subloc, msg, args, null);
  }

  public void entering(String subloc) {
    logger.entering(name, subloc);
  }

  public void exiting() {
    logger.exiting(name, null);
  }

  public void catching(String subloc, Throwable ex) {
    log(logger, Level.FINER, subloc, "CATCH", null, ex);
  }

  public void throwing(String subloc, Throwable ex) {
    logger.throwing(name, subloc, ex);
  }

  /**
   * Logs msg when condition is false; never throws.
   */
  public void assertion(String subloc, boolean condition, String msg) {
    if (!condition) {
      log(logger, Level.SEVERE, subloc, "Assertion failed: " + msg, null, null);
    }
  }

  /**
   * Logs the throwable. The severity is read on the java.util.logging scale (400 = FINER,
   * 500 = FINE, 800 = INFO, 900 = WARNING, 1000 = SEVERE); the highest standard level not above it
   * is used.
   */
  public void traceThrowableT(int severity, String subloc, Throwable ex) {
    // The library's own Severity constants use another scale, so passing one here unchanged lands
    // at a lower java.util.logging level than meant.
    Level[] levels = { Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER };
    Level level = Level.FINEST;
    for (Level l : levels) {
      if (severity >= l.intValue()) {
        level = l;
        break;
      }
    }
    log(logger, level, subloc, ex == null ? null : ex.toString(), null, ex);
  }

  /**
   * Writes one record to logger with this location as source; used by Category too.
   */
  void log(Logger target, Level level, String subloc, String msg, Object[] args, Throwable ex) {
    if (!target.isLoggable(level)) {
      return;
    }
    String text = (args == null || msg == null) ? msg : MessageFormat.format(msg, args);
    if (ex == null) {
      target.logp(level, name, subloc, text);
    } else {
      target.logp(level, name, subloc, text, ex);
    }
  }
}
