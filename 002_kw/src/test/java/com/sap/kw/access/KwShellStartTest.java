/*
 * Starts one KwShell for all tests against backend-start.xml and checks what it and a new session
 * read from the backend. The system property naming the data file is saved, replaced and restored
 * around the class, with Backend.reset after each change. Tests that borrow a client from the
 * default pool hand it back in finally, because that pool serves every test in the class. The
 * logon test also builds a second shell and removes the pool it leaves behind.
 */
package com.sap.kw.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.mw.jco.JCO;

import java.io.File;
import java.util.List;
import java.util.Properties;

import kwbackend.Backend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up of the shell and the calls of a new session against the backend stand-in, with a data
 * file of its own (backend-start.xml): areas, their texts and logon need, context infos, classes,
 * logon, the user's context, the entry structure and the authority check.
 */
public class KwShellStartTest {

  /**
   * Name of the pool the shell creates for language EN; a shell for DE gets KwConnPool-DE, which
   * the logon test removes.
   */
  private static final String POOL = "KwConnPool-EN";
  /**
   * Id of a topic present in the data file; authority checks use it with class TSTTOPIC.
   */
  private static final String TOPIC = "C0000000000000000000000000000001";
  /**
   * Value of the data file property before the class ran, null when it was unset.
   */
  private static String oldData;
  private static KwShell shell;

  @BeforeClass
  public static void setUpShell() throws Exception {
    oldData = System.getProperty(Backend.DATA_PROPERTY);
    File data = new File(KwShellStartTest.class.getResource("backend-start.xml").toURI());
    // The path of the test resource replaces any data file set before; reset follows so the
    // backend keeps no state from another file.
    System.setProperty(Backend.DATA_PROPERTY, data.getPath());
    Backend.reset();
    // Builds the shell with the pool user; a wrong pool password here would throw, as the logon
    // test shows.
    shell = new KwShell(logonProps("pool", "pool", "EN"), 20, false, "Knowledge");
  }

  @AfterClass
  public static void restoreBackend() {
    // Clears the property when it was unset, since System.setProperty rejects a null value.
    if (oldData == null) {
      System.clearProperty(Backend.DATA_PROPERTY);
    } else {
      System.setProperty(Backend.DATA_PROPERTY, oldData);
    }
    // Reset again so classes run later do not see this data.
    Backend.reset();
  }

  /** Connection properties as ApplConfig builds them. */
  private static Properties logonProps(String user, String passwd, String lang) {
    Properties defConProps = new Properties();
    defConProps.setProperty("client", "000");
    defConProps.setProperty("lang", lang);
    defConProps.setProperty("sysnr", "00");
    defConProps.setProperty("ashost", "localhost");
    // The values serve as defaults and are also copied as own entries, because Hashtable methods
    // such as get, keySet or entrySet ignore the defaults of a Properties object.
    Properties loginProps = new Properties(defConProps);
    for (String name : defConProps.stringPropertyNames()) {
      loginProps.setProperty(name, defConProps.getProperty(name));
    }
    loginProps.setProperty("user", user);
    loginProps.setProperty("passwd", passwd);
    return loginProps;
  }

  @Test
  public void knowsAreasTheirTextsAndWhichNeedNoLogon() throws Exception {
    assertTrue(shell.isObjId("open"));
    assertTrue(shell.isObjId("closed"));
    assertFalse(shell.isObjId("elsewhere"));

    // Area open needs no logon, closed does.
    assertTrue(shell.isAreaWithoutLogin("open"));
    assertFalse(shell.isAreaWithoutLogin("closed"));

    // Each element pairs an area id with its text in the language; both languages list closed
    // first.
    String[][] en = shell.getAreasDescriptions("EN");
    assertEquals(2, en.length);
    assertEquals("closed", en[0][0]);
    assertEquals("Closed area", en[0][1]);
    assertEquals("open", en[1][0]);
    assertEquals("Open area", en[1][1]);
    String[][] de = shell.getAreasDescriptions("DE");
    assertEquals("Geschlossener Bereich", de[0][1]);
    assertEquals("Offener Bereich", de[1][1]);
  }

  @Test
  public void knowsContextInfosAndClasses() throws Exception {
    // Entries are KwCtxtInfoElem with a name such as EN and a text such as English.
    List languages = shell.getCtxtInfo("EN", KwStatics.LANGUAGES);
    assertEquals(2, languages.size());
    assertEquals("EN", ((KwCtxtInfoElem) languages.get(0)).getName());
    assertEquals("English", ((KwCtxtInfoElem) languages.get(0)).getValue());
    List releases = shell.getCtxtInfo("EN", KwStatics.EXTENSIONS);
    // The release name keeps its leading blanks, thirteen characters in all.
    assertEquals("          620", ((KwCtxtInfoElem) releases.get(0)).getName());
    // Loaded on demand and sorted by text.
    languages = shell.getCtxtInfo("DE", KwStatics.LANGUAGES);
    assertEquals("Deutsch", ((KwCtxtInfoElem) languages.get(0)).getValue());

    // getClassType is static and gives 0 for a class it does not know.
    assertEquals(5, KwShell.getClassType(KwStatics.IWB0NOD));
    // Class TSTTOPIC belongs to area closed in the data file.
    assertEquals("closed", shell.getAreaName("TSTTOPIC"));
    assertEquals(0, KwShell.getClassType("UNKNOWN"));
  }

  @Test
  public void logonChecksUserAndPassword() {
    // User and passwd of these properties are overwritten below to try other logons.
    Properties props = shell.getConnectionProps(true);
    props.setProperty("user", "editor");
    props.setProperty("passwd", "editor");
    // tryJCOClient answers with a boolean rather than throwing: editor with password editor logs
    // on, while a wrong password or an unknown user gives false.
    assertTrue(shell.tryJCOClient(props));
    props.setProperty("passwd", "wrong");
    assertFalse(shell.tryJCOClient(props));
    props.setProperty("user", "nobody");
    assertFalse(shell.tryJCOClient(props));
    // No ticket issuer: a logon ticket fails like a wrong password.
    props.setProperty("user", "$MYSAPSSO2$");
    props.setProperty("passwd", "ticket");
    assertFalse(shell.tryJCOClient(props));

    try {
      // A client of its own reports the refused logon from connect() as JCO.Exception of group
      // LOGON_FAILURE (103).
      JCO.createClient(logonProps("editor", "wrong", "EN")).connect();
      fail("logon with a wrong password");
    } catch (JCO.Exception ex) {
      assertEquals(JCO.LOGON_FAILURE, ex.getGroup());
    }
    // A wrong password of the pool user fails the start-up.
    try {
      // The DE shell fails at logon after adding KwConnPool-DE; were the pool absent, removePool
      // in finally would throw NO_POOL. Removing it lets a later DE shell add the pool again
      // without POOL_EXISTS.
      new KwShell(logonProps("pool", "wrong", "DE"), 20, false, "Knowledge");
      fail("shell with a wrong pool password");
    } catch (JCO.Exception ex) {
      assertEquals(JCO.LOGON_FAILURE, ex.getGroup());
    } finally {
      KwShell.getMyJcoPoolManager().removePool("KwConnPool-DE");
    }
  }

  @Test
  public void sessionReadsUserContextAndEntry() throws Exception {
    // The finally block returns the client so the pool does not run out for later tests, which
    // would throw group RESOURCE.
    JCO.Client client = KwShell.getJcoClientDefPool();
    try {
      // editor is known to the backend and gets its own language DE and release 620.
      KwContext editor = new KwUser("editor", client, POOL, 5L).getContext();
      assertEquals("DE", editor.getLanguage());
      assertEquals("620", editor.getContextAsProp().getProperty(KwStatics.RELEASE));
      assertEquals("DE", editor.getContextAsProp().getProperty(KwStatics.IWB_COUNTRY));
      // Users the backend does not know get the defaults.
      KwContext anonymous = new KwUser("anonym4711", client, POOL, 5L).getContext();
      assertEquals("EN", anonymous.getLanguage());
      assertEquals("46D", anonymous.getContextAsProp().getProperty(KwStatics.RELEASE));

      KwInfoObject entry = KwGetData.getEntryStrucInfoObject(POOL, client);
      assertEquals("TSTENTRY", entry.getObjClass());
      assertEquals("E0000000000000000000000000000001", entry.getObjId());
    } finally {
      KwShell.releaseJcoClient(client);
    }
  }

  @Test
  public void authorityPerUserAreaAndActivity() throws Exception {
    JCO.Client client = KwShell.getJcoClientDefPool();
    try {
      KwUser editor = new KwUser("editor", client, POOL, 5L);
      KwUser anonymous = new KwUser("anonym4711", client, POOL, 5L);
      // editor passes activity 02 on the topic, while anonymous passes 03 but fails 02.
      assertTrue(shell.hasAuthority(POOL, client, "TSTTOPIC", TOPIC, "02", editor));
      // An anonymous user has the pool user's authorities: display only.
      assertTrue(shell.hasAuthority(POOL, client, "TSTTOPIC", TOPIC, "03", anonymous));
      assertFalse(shell.hasAuthority(POOL, client, "TSTTOPIC", TOPIC, "02", anonymous));
      // Objects of an area without logon are not checked.
      assertTrue(shell.hasAuthority(POOL, client, "TSTENTRY", "E0000000000000000000000000000001", "06", anonymous));
      try {
        // An id absent from the data file makes hasAuthority throw IllegalArgumentException
        // instead of returning false.
        shell.hasAuthority(POOL, client, "TSTTOPIC", "C0000000000000000000000000000099", "03", editor);
        fail("object that does not exist");
      } catch (IllegalArgumentException ex) {
        assertEquals("Object does not exist.", ex.getMessage());
      }
    } finally {
      KwShell.releaseJcoClient(client);
    }
  }
}
