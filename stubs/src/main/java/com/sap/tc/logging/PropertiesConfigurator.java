// Stand-in for the outside logging library: the properties configurator hands the named file on to
// java.util.logging (LogManager.readConfiguration), so the file uses the java.util.logging format.
package com.sap.tc.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.LogManager;

/**
 * Loads a logging properties file into java.util.logging. With a periodicity set, configure() also
 * starts a daemon timer that reloads the file every that many seconds when it has changed.
 */
public class PropertiesConfigurator {
  private final File file;
  private long periodicity = 0;
  private long lastLoaded = 0;

  public PropertiesConfigurator(File file) {
    this.file = file;
  }

  /**
   * Sets the reload period in seconds; 0 means the file is read once.
   */
  public void setPeriodicity(long periodicity) {
    this.periodicity = periodicity;
  }

  /**
   * Reads the file into the LogManager.
   */
  public void configure() throws IOException {
    load();
    if (periodicity > 0) {
      new Timer("logging-configurator", true).schedule(new TimerTask() {
        public void run() {
          if (file.lastModified() != lastLoaded) {
            try {
              load();
            } catch (IOException ex) {
              // the previous configuration stays in force
            }
          }
        }
      }, periodicity * 1000, periodicity * 1000);
    }
  }

  private synchronized void load() throws IOException {
    lastLoaded = file.lastModified();
    InputStream in = new FileInputStream(file);
    try {
      LogManager.getLogManager().readConfiguration(in);
    } finally {
      in.close();
    }
  }
}
