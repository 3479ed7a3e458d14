package com.sap.kw.jco;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Keeps one call of a function module as an XML document and runs it through the connector. XmlR3Func
 * works on the same document through these methods. The document of function F:
 * 
 * <pre>
 * &lt;FUNCTION NAME="F"&gt;
 *   &lt;INPUT&gt;
 *     &lt;FIELD NAME="RAW_MODE"&gt;X&lt;/FIELD&gt;
 *     &lt;STRUCTURE NAME="LOIO_OBJECT_ID"&gt;&lt;FIELD NAME="CLASS"&gt;..&lt;/FIELD&gt;&lt;/STRUCTURE&gt;
 *   &lt;/INPUT&gt;
 *   &lt;OUTPUT&gt; the exports in the same form, written by execFunc &lt;/OUTPUT&gt;
 *   &lt;TABLES&gt;
 *     &lt;TABLE NAME="CONTEXT"&gt;&lt;item&gt;&lt;FIELD NAME="NAME"&gt;LANGUAGE&lt;/FIELD&gt;..&lt;/item&gt;&lt;/TABLE&gt;
 *   &lt;/TABLES&gt;
 * &lt;/FUNCTION&gt;
 * </pre>
 * 
 * No whitespace text nodes are written. A binary value is held as Base64 text in a FIELD with
 * TYPE="RAW", so that it survives a deep copy of the nodes; the ...Object getters return it as
 * byte[]. Item indexes are 0-based.
 */
public class JcoXml {

  private static final String FUNCTION = "FUNCTION";
  private static final String INPUT = "INPUT";
  private static final String OUTPUT = "OUTPUT";
  private static final String TABLES = "TABLES";
  private static final String TABLE = "TABLE";
  private static final String STRUCTURE = "STRUCTURE";
  private static final String FIELD = "FIELD";
  private static final String ITEM = "item";
  private static final String NAME = "NAME";
  private static final String TYPE = "TYPE";
  private static final String RAW = "RAW";

  /** The pool manager that holds the pools of the application. */
  private static final String POOL_MANAGER = "com.sap.kw.iks2";

  /**
   * Shared factory; newDocumentBuilder is synchronized on it because a DocumentBuilderFactory is
   * not required to be thread-safe.
   */
  private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

  /** Function templates by pool name and function name. */
  private static final Map templates = new Hashtable();

  /**
   * Creates the document of a call of functionName with an empty import section. An unknown
   * function throws JCO.Exception.
   */
  public static Document getImport(String poolName, JCO.Client client, String functionName) {
    // Called first so that an unknown function throws before a document is built. The template is
    // also cached for getTables and execFunc.
    getTemplate(poolName, functionName);
    Document doc;
    try {
      synchronized (factory) {
        doc = factory.newDocumentBuilder().newDocument();
      }
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException(ex);
    }
    Element root = doc.createElement(FUNCTION);
    root.setAttribute(NAME, functionName);
    doc.appendChild(root);
    // INPUT is created first so that execFunc can insert OUTPUT before TABLES, keeping the order
    // INPUT, OUTPUT, TABLES.
    root.appendChild(doc.createElement(INPUT));
    return doc;
  }

  /** Adds an empty element for every table of the function. */
  public static void getTables(String poolName, JCO.Client client, Document doc) {
    // Tables are added in template order; a table already in the document keeps its items.
    JCO.ParameterList tables = getTemplate(poolName, getFunctionName(doc)).getFunction().getTableParameterList();
    for (int i = 0; i < tables.getFieldCount(); i++) {
      getOrAddTable(doc, tables.getName(i));
    }
  }

  /** Sets a scalar import parameter. */
  public static void setFieldInInput(Document doc, String paramName, String value) {
    setField(getSection(doc, INPUT, true), paramName, value);
  }

  /** Sets a field of an import structure. */
  public static void setFieldInInput(Document doc, String structureName, String fieldName, String value) {
    setField(getNamedChild(getSection(doc, INPUT, true), STRUCTURE, structureName, true), fieldName, value);
  }

  /**
   * Runs the function: the inputs and table rows of the document go into a new connector function, the
   * client is connected if it is not yet, and after the call the exports and all tables (also
   * tables the document did not hold yet) are written back into the document. An exception of
   * the call reaches the caller unchanged; a refused logon throws LoginException.
   */
  public static void execFunc(String poolName, JCO.Client client, Document doc) throws GeneralSecurityException {
    // A new function per call, so the values of an earlier run are not sent again.
    JCO.Function function = getTemplate(poolName, getFunctionName(doc)).getFunction();

    JCO.ParameterList imports = function.getImportParameterList();
    for (Node n = getSection(doc, INPUT, true).getFirstChild(); n != null; n = n.getNextSibling()) {
      // The cast relies on INPUT holding only elements; any text node there throws
      // ClassCastException.
      Element param = (Element) n;
      if (STRUCTURE.equals(param.getTagName())) {
        setRecord(imports.getStructure(param.getAttribute(NAME)), param);
      } else {
        imports.setValue(getObject(param), param.getAttribute(NAME));
      }
    }
    Element tablesElem = getSection(doc, TABLES, false);
    if (tablesElem != null) {
      JCO.ParameterList tables = function.getTableParameterList();
      for (Node n = tablesElem.getFirstChild(); n != null; n = n.getNextSibling()) {
        Element table = (Element) n;
        JCO.Table jcoTable = tables.getTable(table.getAttribute(NAME));
        for (Node item = table.getFirstChild(); item != null; item = item.getNextSibling()) {
          // appendRow makes the new row current, so setRecord fills that row.
          jcoTable.appendRow();
          setRecord(jcoTable, (Element) item);
        }
      }
    }

    // Connects only when needed; the client is never disconnected here.
    if (!client.isAlive()) {
      try {
        client.connect();
      } catch (JCO.Exception ex) {
        if (ex.getGroup() == JCO.LOGON_FAILURE) {
          // LoginException is a GeneralSecurityException, which is why the method declares it.
          // Other connector errors pass unchanged.
          throw new LoginException(ex.getMessage());
        }
        throw ex;
      }
    }
    client.execute(function);

    Element root = doc.getDocumentElement();
    Element output = getSection(doc, OUTPUT, false);
    // Dropping the old OUTPUT keeps exports of an earlier run from mixing with this one.
    if (output != null) {
      root.removeChild(output);
    }
    output = doc.createElement(OUTPUT);
    // With no TABLES element, insertBefore with null appends OUTPUT at the end.
    root.insertBefore(output, getSection(doc, TABLES, false));
    JCO.ParameterList exports = function.getExportParameterList();
    for (int i = 0; i < exports.getFieldCount(); i++) {
      Object value = exports.getValue(i);
      if (value instanceof JCO.Structure) {
        JCO.Structure structure = (JCO.Structure) value;
        Element structElem = getNamedChild(output, STRUCTURE, exports.getName(i), true);
        for (int f = 0; f < structure.getFieldCount(); f++) {
          setField(structElem, structure.getName(f), structure.getValue(f));
        }
      } else {
        setField(output, exports.getName(i), value);
      }
    }
    JCO.ParameterList tables = function.getTableParameterList();
    for (int i = 0; i < tables.getFieldCount(); i++) {
      Element table = getOrAddTable(doc, tables.getName(i));
      // Input rows are dropped. Afterwards every table of the function, including ones the
      // document lacked, holds exactly the returned rows.
      while (table.getFirstChild() != null) {
        table.removeChild(table.getFirstChild());
      }
      JCO.Table jcoTable = (JCO.Table) tables.getValue(i);
      for (int r = 0; r < jcoTable.getNumRows(); r++) {
        // getValue reads the current row, so setRow must come first.
        jcoTable.setRow(r);
        Element item = doc.createElement(ITEM);
        table.appendChild(item);
        for (int f = 0; f < jcoTable.getFieldCount(); f++) {
          setField(item, jcoTable.getName(f), jcoTable.getValue(f));
        }
      }
    }
  }

  /** The element of a table, or null if the document has no such table. */
  public static Element getTableElement(Document doc, String tableName) {
    Element tables = getSection(doc, TABLES, false);
    return tables == null ? null : getNamedChild(tables, TABLE, tableName, false);
  }

  /** Appends an item with one FIELD per property; the values are copied at once. */
  public static void appendItem(Element table, Properties fields) {
    Element item = table.getOwnerDocument().createElement(ITEM);
    for (Enumeration names = fields.propertyNames(); names.hasMoreElements();) {
      String name = (String) names.nextElement();
      // Properties values are strings, so no field appended here gets TYPE="RAW". propertyNames
      // also lists default properties.
      setField(item, name, fields.getProperty(name));
    }
    table.appendChild(item);
  }

  /** The text of a field of an item, or null if the item has no such field. */
  public static String getFieldValueFromItem(Element item, String fieldName) {
    Element field = getNamedChild(item, FIELD, fieldName, false);
    return field == null ? null : field.getTextContent();
  }

  /** The value of a field of an item: byte[] for a binary field, else String; null if absent. */
  public static Object getFieldObjectFromItem(Element item, String fieldName) {
    return getObject(getNamedChild(item, FIELD, fieldName, false));
  }

  /** The first item of the table whose field has the value, or null. */
  public static Element getItem(Document doc, String tableName, String fieldName, String value) {
    List items = getItems(doc, tableName);
    for (int i = 0; i < items.size(); i++) {
      Element item = (Element) items.get(i);
      // A null value throws NullPointerException; an item missing the field gives null and never
      // matches.
      if (value.equals(getFieldValueFromItem(item, fieldName))) {
        return item;
      }
    }
    return null;
  }

  /** Item number index (0-based) of the table, or null if there is none. */
  public static Element getItem(Document doc, String tableName, int index) {
    List items = getItems(doc, tableName);
    // An index out of range, negative included, gives null rather than an exception.
    return index >= 0 && index < items.size() ? (Element) items.get(index) : null;
  }

  /** The items of the table in order; empty if the document has no such table. */
  public static List getItems(Document doc, String tableName) {
    List items = new ArrayList();
    Element table = getTableElement(doc, tableName);
    if (table != null) {
      for (Node n = table.getFirstChild(); n != null; n = n.getNextSibling()) {
        // Every child is taken as an item; this relies on TABLE holding only item elements.
        items.add(n);
      }
    }
    return items;
  }

  /** A field of an export structure as text, or null before the call or if absent. */
  public static String getFieldFromOutput(Document doc, String structureName, String fieldName) {
    Element output = getSection(doc, OUTPUT, false);
    Element structure = output == null ? null : getNamedChild(output, STRUCTURE, structureName, false);
    return structure == null ? null : getFieldValueFromItem(structure, fieldName);
  }

  /** A scalar export parameter as text, or null before the call or if absent. */
  public static String getFieldFromOutput(Document doc, String paramName) {
    Element output = getSection(doc, OUTPUT, false);
    return output == null ? null : getFieldValueFromItem(output, paramName);
  }

  /** A scalar export parameter: byte[] for a binary value, else String; null if absent. */
  public static Object getFieldObjectFromOutput(Document doc, String paramName) {
    Element output = getSection(doc, OUTPUT, false);
    return output == null ? null : getFieldObjectFromItem(output, paramName);
  }

  /** Forgets the cached function templates. */
  public static void clearFunctionTemplates() {
    templates.clear();
  }

  private static IFunctionTemplate getTemplate(String poolName, String functionName) {
    // For example, pool "P" and function "F" give the key "P/F". An entry stays until
    // clearFunctionTemplates.
    String key = poolName + "/" + functionName;
    IFunctionTemplate template = (IFunctionTemplate) templates.get(key);
    if (template == null) {
      template = JCO.createRepository("default", poolName, JCO.createPoolManager(POOL_MANAGER)).getFunctionTemplate(functionName);
      templates.put(key, template);
    }
    return template;
  }

  private static String getFunctionName(Document doc) {
    return doc.getDocumentElement().getAttribute(NAME);
  }

  /** The INPUT, OUTPUT or TABLES element; appended if asked for and missing. */
  private static Element getSection(Document doc, String tagName, boolean create) {
    Element root = doc.getDocumentElement();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Matched by tag name only; the first match wins.
      if (tagName.equals(n.getNodeName())) {
        return (Element) n;
      }
    }
    if (!create) {
      return null;
    }
    Element section = doc.createElement(tagName);
    // A new section goes to the end, so the section order follows the creation order.
    root.appendChild(section);
    return section;
  }

  private static Element getOrAddTable(Document doc, String tableName) {
    return getNamedChild(getSection(doc, TABLES, true), TABLE, tableName, true);
  }

  /** The first child element with the tag and the NAME attribute; appended if asked for. */
  private static Element getNamedChild(Element parent, String tagName, String name, boolean create) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // A null name throws NullPointerException. The instanceof check skips text nodes.
      if (n instanceof Element && tagName.equals(n.getNodeName()) && name.equals(((Element) n).getAttribute(NAME))) {
        return (Element) n;
      }
    }
    if (!create) {
      return null;
    }
    Element child = parent.getOwnerDocument().createElement(tagName);
    child.setAttribute(NAME, name);
    parent.appendChild(child);
    return child;
  }

  /** Sets the FIELD of that name in parent to the value: byte[] as Base64 with TYPE="RAW". */
  private static void setField(Element parent, String name, Object value) {
    Element field = getNamedChild(parent, FIELD, name, true);
    // Clearing first makes a second set replace the text rather than add to it.
    while (field.getFirstChild() != null) {
      field.removeChild(field.getFirstChild());
    }
    String text;
    if (value instanceof byte[]) {
      // For example, the bytes 1, 2, 3 become "AQID".
      field.setAttribute(TYPE, RAW);
      text = Base64.getEncoder().encodeToString((byte[]) value);
    } else {
      // A field that was binary loses TYPE when set to another value, so getObject will not decode
      // its text.
      field.removeAttribute(TYPE);
      // null is stored as "", so it reads back as "" rather than null.
      text = value == null ? "" : value.toString();
    }
    field.appendChild(parent.getOwnerDocument().createTextNode(text));
  }

  /** The value of a FIELD element: byte[] if it is binary, else its text; null for no element. */
  private static Object getObject(Element field) {
    if (field == null) {
      return null;
    }
    if (RAW.equals(field.getAttribute(TYPE))) {
      // Text that is not Base64 throws IllegalArgumentException.
      return Base64.getDecoder().decode(field.getTextContent());
    }
    return field.getTextContent();
  }

  /** Copies the FIELD children of an element into the record (for a table: its current row). */
  private static void setRecord(JCO.Record record, Element fields) {
    for (Node n = fields.getFirstChild(); n != null; n = n.getNextSibling()) {
      // The cast relies on the record element holding only FIELD elements.
      Element field = (Element) n;
      // For a table, this writes to the current row.
      record.setValue(getObject(field), field.getAttribute(NAME));
    }
  }
}
