package com.sap.kw.basics;

import com.sap.kw.jco.JcoXml;
import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One call of a function module, kept as one XML document: the inputs, the exports and all
 * tables. Every table is present from the start, so input rows can be appended before execFunc;
 * after execFunc the exports and the table rows of the answer are in the same document. The
 * layout and the work are those of JcoXml, to which every method delegates.
 */
public class XmlR3Func {

  /**
   * Kept because execFunc looks the template up again by pool and function name.
   */
  private final String poolName;
  private final Document funcDom;

  /**
   * Builds the document of a call of functionName from the function template of the pool; an
   * unknown function throws JCO.Exception.
   */
  public XmlR3Func(String poolName, JCO.Client client, String functionName) {
    this.poolName = poolName;
    // getImport fetches the template first, so an unknown function fails before any document
    // exists. getTables then adds one empty TABLE per table parameter.
    funcDom = JcoXml.getImport(poolName, client, functionName);
    JcoXml.getTables(poolName, client, funcDom);
  }

  /** Empties the cache of function templates. */
  public static void clearJcoFunctionTemplates() {
    // This affects all pools and all instances; templates are fetched again on their next use.
    JcoXml.clearFunctionTemplates();
  }

  public void setValueInInput(String paramName, String value) {
    JcoXml.setFieldInInput(funcDom, paramName, value);
  }

  public void setValueInInput(String structureName, String fieldName, String value) {
    JcoXml.setFieldInInput(funcDom, structureName, fieldName, value);
  }

  /** The element of a table, or null if the function has no such table. */
  public Element getTableElement(String tableName) {
    // The elements returned here and by the item getters are live nodes of the call document.
    // Changing them changes what execFunc sends.
    return JcoXml.getTableElement(funcDom, tableName);
  }

  public void appendItem(Element table, Properties fields) {
    JcoXml.appendItem(table, fields);
  }

  /**
   * Runs the function with the client, which is connected first if it is not; an exception of
   * the call reaches the caller unchanged (see JcoXml.execFunc).
   */
  public void execFunc(JCO.Client client) throws GeneralSecurityException {
    // A second call sends the current document again, answer rows included, and replaces the
    // exports.
    JcoXml.execFunc(poolName, client, funcDom);
  }

  /** The text of a field of a table item, or null if the item has no such field. */
  public String getValueAsString(Element item, String fieldName) {
    return JcoXml.getFieldValueFromItem(item, fieldName);
  }

  /** A field of a table item: byte[] for a binary field such as LINE, else String. */
  public Object getValueAsObject(Element item, String fieldName) {
    return JcoXml.getFieldObjectFromItem(item, fieldName);
  }

  /** A field of an export structure, or null if absent. */
  public String getValueFromOutput(String structureName, String fieldName) {
    return JcoXml.getFieldFromOutput(funcDom, structureName, fieldName);
  }

  /** A scalar export parameter as text, or null if absent. */
  public String getValueFromOutputAsString(String paramName) {
    return JcoXml.getFieldFromOutput(funcDom, paramName);
  }

  /** A scalar export parameter: byte[] for a binary value, else String; null if absent. */
  public Object getValueFromOutputAsObject(String paramName) {
    return JcoXml.getFieldObjectFromOutput(funcDom, paramName);
  }

  /** The first item of the table whose field has the value, or null. */
  public Element getItemOfTable(String tableName, String fieldName, String value) {
    // A null value throws NullPointerException; an item without the field never matches.
    return JcoXml.getItem(funcDom, tableName, fieldName, value);
  }

  /** Item number index (0-based) of the table, or null. */
  public Element getItemOfTable(String tableName, int index) {
    return JcoXml.getItem(funcDom, tableName, index);
  }

  /** The items of the table in order. */
  public List getTableItems(String tableName) {
    return JcoXml.getItems(funcDom, tableName);
  }

  public Document getFuncAsDom() {
    // Returns the same live document as getFuncDom.
    return funcDom;
  }

  public Document getFuncDom() {
    return funcDom;
  }
}
