/*
 * Runs XmlR3Func against function modules that setUpBackend registers with the backend: an echo
 * module, one that always raises an exception, and load and store modules for document content.
 * The handlers write what they receive into the static lists seen and stored, and each test reads
 * the entries its own call left there. The data file property is set for the class and restored
 * afterwards, and the function templates are cleared at the end.
 */
package com.sap.kw.basics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwGetData;
import com.sap.kw.access.KwStatics;
import com.sap.mw.jco.JCO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kwbackend.Backend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The function document as the jobs use it: row shape and order, binary values through a call and
 * a deep copy, and the key of an exception of the call. The backend stand-in runs functions that
 * the test registers, with a data file of its own.
 */
public class XmlR3FuncTest {

  /**
   * Pool name passed to XmlR3Func and KwGetData; the clients themselves come from newClient and
   * belong to no pool.
   */
  private static final String POOL = "XmlR3FuncTest";
  private static String oldData;
  /**
   * One map of CONTEXT names to values per call of Z_TEST_ECHO, appended by its handler.
   */
  private static final List seen = new ArrayList();
  /**
   * The store handler appends two lists per call: the access info rows, then the content rows.
   */
  private static final List stored = new ArrayList();
  /**
   * setUpBackend fills LINE_1 with 0 to 254 and LINE_2 with 255 down to 1, together 510 bytes, the
   * FILE_SIZE the load module reports. The cast wraps values above 127, so LINE_2[0], (byte) 255,
   * is -1.
   */
  private static final byte[] LINE_1 = new byte[255];
  private static final byte[] LINE_2 = new byte[255];

  @BeforeClass
  public static void setUpBackend() throws Exception {
    for (int i = 0; i < 255; i++) {
      LINE_1[i] = (byte) i;
      LINE_2[i] = (byte) (255 - i);
    }
    oldData = System.getProperty(Backend.DATA_PROPERTY);
    File data = new File(XmlR3FuncTest.class.getResource("backend-data.xml").toURI());
    System.setProperty(Backend.DATA_PROPERTY, data.getPath());
    Backend.reset();
    Backend backend = Backend.get();
    // The spec names import parameters after I:, export parameters after E: and tables after T:,
    // with structure or row fields in parentheses. The handler echoes MODE and the OBJID of OBJ
    // back on the export side.
    backend.register("Z_TEST_ECHO", "I: MODE OBJ(CLASS,OBJID) E: MODE_OUT ECHO(CLASS,OBJID) T: CONTEXT(NAME,VALUE)",
        call -> {
          seen.add(call.pairs("CONTEXT"));
          call.out("MODE_OUT", call.in("MODE"));
          call.out("ECHO", "OBJID", call.in("OBJ", "OBJID"));
        });
    backend.register("Z_TEST_FAIL", "I: MODE", call -> {
      throw call.exception("NOT_EXISTING", "no such object");
    });
    // One spec serves both load and store; LINE:255 declares the field length, which a Record
    // reports through getLength.
    String spec = "I: RAW_MODE OBJECT_ID(CLASS,OBJID) T: FILE_ACCESS_INFO FILE_CONTENT_BINARY(LINE:255)";
    // Load returns one access info row and the two lines in order.
    backend.register(KwStatics.SDOK_PHIO_LOAD_CONTENT, spec, call -> {
      call.add(KwStatics.FILE_ACCESS_INFO, "FILE_NAME", "a.bin", "FILE_SIZE", "510");
      call.add(KwStatics.FILE_CONTENT_BINARY, "LINE", LINE_1);
      call.add(KwStatics.FILE_CONTENT_BINARY, "LINE", LINE_2);
    });
    backend.register(KwStatics.SDOK_PHIO_STORE_CONTENT, spec, call -> {
      // Store keeps the rows it received for the copy test to read.
      stored.add(call.rows(KwStatics.FILE_ACCESS_INFO));
      stored.add(call.rows(KwStatics.FILE_CONTENT_BINARY));
    });
  }

  @AfterClass
  public static void resetBackend() {
    if (oldData == null) {
      System.clearProperty(Backend.DATA_PROPERTY);
    } else {
      System.setProperty(Backend.DATA_PROPERTY, oldData);
    }
    Backend.reset();
    // The function templates held by XmlR3Func are cleared too, since they came from the functions
    // registered here.
    XmlR3Func.clearJcoFunctionTemplates();
  }

  /**
   * The client is created but not connected here.
   */
  private static JCO.Client newClient() {
    Properties props = new Properties();
    props.setProperty("user", "tester");
    props.setProperty("passwd", "secret");
    props.setProperty("lang", "EN");
    return JCO.createClient(props);
  }

  /** Hand-made context rows and appendItem rows reach the backend and come back in order. */
  @Test
  public void rowsKeepShapeAndOrder() throws Exception {
    JCO.Client client = newClient();
    XmlR3Func func = new XmlR3Func(POOL, client, "Z_TEST_ECHO");
    // KwContext writes the rows LANGUAGE, RELEASE and TMP_IWB_TASK into the CONTEXT table;
    // appendItem then adds TMP_USER after them.
    new KwContext("EN", "46D", "", "", KwContext.DISPLAY).setContextAsXml(func.getTableElement(KwStatics.CONTEXT));
    Properties row = new Properties();
    row.setProperty("NAME", "TMP_USER");
    row.setProperty("VALUE", "TESTER");
    func.appendItem(func.getTableElement(KwStatics.CONTEXT), row);
    func.setValueInInput("MODE", "X");
    func.setValueInInput("OBJ", "OBJID", "0815");

    func.execFunc(client);

    String[] names = { "LANGUAGE", "RELEASE", "TMP_IWB_TASK", "TMP_USER" };
    // The last entry of seen comes from this call; its key order shows the rows reached the
    // backend in table order.
    Map sent = (Map) seen.get(seen.size() - 1);
    assertEquals(java.util.Arrays.asList(names), new ArrayList(sent.keySet()));
    Element table = func.getTableElement(KwStatics.CONTEXT);
    // After the call the table still holds exactly four item elements, so the call neither dropped
    // nor duplicated rows.
    assertEquals(names.length, table.getChildNodes().getLength());
    int i = 0;
    for (Node item = table.getFirstChild(); item != null; item = item.getNextSibling(), i++) {
      assertEquals("item", item.getNodeName());
      for (Node field = item.getFirstChild(); field != null; field = field.getNextSibling()) {
        assertEquals("FIELD", field.getNodeName());
      }
      assertEquals(names[i], func.getValueAsString(func.getItemOfTable(KwStatics.CONTEXT, i), "NAME"));
    }
    // Rows of one text field are read this way by the structure readers of KwGetData.
    assertEquals("LANGUAGE", func.getItemOfTable(KwStatics.CONTEXT, 0).getFirstChild().getFirstChild().getNodeValue());
    // An index equal to the row count gives null rather than throwing.
    assertNull(func.getItemOfTable(KwStatics.CONTEXT, names.length));
    // A row can also be found by the value of one of its fields.
    assertEquals("TESTER", func.getValueAsString(func.getItemOfTable(KwStatics.CONTEXT, "NAME", "TMP_USER"), "VALUE"));
    assertEquals("X", func.getValueFromOutputAsString("MODE_OUT"));
    assertEquals("0815", func.getValueFromOutput("ECHO", "OBJID"));
  }

  /** Binary lines come back as byte[] and survive the deep copy of KwGetData.copyPhioContent. */
  @Test
  public void binaryLinesSurviveCallAndCopy() throws Exception {
    JCO.Client client = newClient();
    XmlR3Func load = new XmlR3Func(POOL, client, KwStatics.SDOK_PHIO_LOAD_CONTENT);
    load.execFunc(client);
    // The second row, index 1, comes back as a byte array equal to LINE_2.
    assertArrayEquals(LINE_2, (byte[]) load.getValueAsObject(load.getItemOfTable(KwStatics.FILE_CONTENT_BINARY, 1), "LINE"));

    // Emptied first so that indexes 0 and 1 hold what the copy stored.
    stored.clear();
    // copyPhioContent runs the load module for SRC and the store module for DST, whose handler
    // fills stored.
    KwGetData.copyPhioContent(POOL, client, "CLS", "SRC", "CLS", "DST");

    List accessInfo = (List) stored.get(0);
    List lines = (List) stored.get(1);
    // 510 is the size the load handler gave, two lines of 255 bytes.
    assertEquals("510", ((Map) accessInfo.get(0)).get("FILE_SIZE"));
    assertEquals(2, lines.size());
    assertArrayEquals(LINE_1, (byte[]) ((Map) lines.get(0)).get("LINE"));
    assertArrayEquals(LINE_2, (byte[]) ((Map) lines.get(1)).get("LINE"));
  }

  /** An exception of the function reaches the caller with its key (KwShell.getStructure tests NOT_EXISTING). */
  @Test
  public void exceptionKeyReachesCaller() throws Exception {
    JCO.Client client = newClient();
    XmlR3Func func = new XmlR3Func(POOL, client, "Z_TEST_FAIL");
    try {
      func.execFunc(client);
      fail("the exception of the function was lost");
    } catch (JCO.Exception ex) {
      // The key thrown by the handler arrives unchanged as JCO.Exception.getKey.
      assertEquals("NOT_EXISTING", ex.getKey());
    }
  }
}
