/*
 * Runs TestPhioAccess.main with the backend reading phio-data.xml and compares everything it
 * prints to standard output with the expected text. Output is captured as UTF-8, and the old
 * stream and data file property are restored in finally even when main throws.
 */
package com.sap.kw.kpro;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import kwbackend.Backend;

import org.junit.Test;

/** The command-line reader of one document, run as written against test data of its own. */
public class TestPhioAccessTest {

  @Test
  public void mainPrintsComponentsPropertiesAndTheFirstComponent() throws Exception {
    String data = getClass().getResource("phio-data.xml").getPath();
    // setProperty returns the previous value, kept to restore it afterwards.
    String before = System.setProperty(Backend.DATA_PROPERTY, data);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Backend.reset();
    try {
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      TestPhioAccess.main(new String[0]);
    } finally {
      System.setOut(out);
      if (before == null) {
        System.clearProperty(Backend.DATA_PROPERTY);
      } else {
        System.setProperty(Backend.DATA_PROPERTY, before);
      }
      Backend.reset();
    }
    // Two component lines with name, a prim mark on the first and MIME type, then the properties,
    // then the text of the first component.
    assertEquals("index.htm prim text/html\nnote.htm  text/html\nPhioProperties:\nIWB_TECH_NAME = LEKTION1\n"
        + "<html><body>Lektion eins\nZweite Zeile</body></html>\n", printed.toString("UTF-8"));
  }
}
