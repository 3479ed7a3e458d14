/*
 * Part of the backend stand-in (see Backend): one running call of a function module, with its
 * inputs, its outputs and the user and language of the calling client.
 */
package kwbackend;

import com.sap.mw.jco.JCO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Call {

  /** The code of field NO in ERROR_MSG when a call succeeds. */
  public static final String OK = "000";

  private final Backend backend;
  private final JCO.Client client;
  private final JCO.Function function;

  Call(Backend backend, JCO.Client client, JCO.Function function) {
    this.backend = backend;
    this.client = client;
    this.function = function;
    for (String name : new String[] { "ERROR_MSG", "ERR_MSG" }) {
      if (function.getExportParameterList().getValue(name) instanceof JCO.Structure) {
        out(name, "NO", OK);
      }
    }
  }

  public Backend backend() {
    return backend;
  }

  /** The logon user of the client, upper case. */
  public String user() {
    return client.getUser();
  }

  /** The logon language of the client, upper case. */
  public String language() {
    String language = client.getProperty("lang");
    return language == null ? "EN" : language.toUpperCase();
  }

  /** An import value as text, "" when not set. */
  public String in(String name) {
    return function.getImportParameterList().getString(name).trim();
  }

  /** A field of an import structure as text. */
  public String in(String structure, String field) {
    return function.getImportParameterList().getStructure(structure).getString(field).trim();
  }

  /** True when an import flag is X. */
  public boolean flag(String name) {
    return "X".equalsIgnoreCase(in(name));
  }

  public void out(String name, Object value) {
    function.getExportParameterList().setValue(value, name);
  }

  public void out(String structure, String field, Object value) {
    function.getExportParameterList().getStructure(structure).setValue(value, field);
  }

  /** The rows of a table as maps from field name to value. */
  public List rows(String table) {
    JCO.Table t = function.getTableParameterList().getTable(table);
    List rows = new ArrayList();
    for (int i = 0; i < t.getNumRows(); i++) {
      t.setRow(i);
      Map row = new LinkedHashMap();
      for (int f = 0; f < t.getFieldCount(); f++) {
        Object value = t.getValue(f);
        row.put(t.getName(f), value instanceof String ? ((String) value).trim() : value);
      }
      rows.add(row);
    }
    return rows;
  }

  /** The NAME/VALUE rows of a table such as CONTEXT, as a map. */
  public Map pairs(String table) {
    Map pairs = new LinkedHashMap();
    for (Object row : rows(table)) {
      Map r = (Map) row;
      pairs.put(r.get("NAME"), r.get("VALUE") == null ? "" : r.get("VALUE"));
    }
    return pairs;
  }

  /** Appends a row to a table: field names and values alternate. */
  public void add(String table, Object... fieldsAndValues) {
    JCO.Table t = function.getTableParameterList().getTable(table);
    t.appendRow();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      t.setValue(fieldsAndValues[i + 1], (String) fieldsAndValues[i]);
    }
  }

  /** Empties a table, e.g. one that is both input and output. */
  public void clear(String table) {
    function.getTableParameterList().getTable(table).deleteAllRows();
  }

  /** Reports an error in the export structure ERROR_MSG (ERR_MSG where the function has that). */
  public void error(String no, String id, String... values) {
    String structure = function.getExportParameterList().getValue("ERR_MSG") != null ? "ERR_MSG" : "ERROR_MSG";
    out(structure, "NO", no);
    out(structure, "ID", id);
    out(structure, "TYPE", "E");
    for (int i = 0; i < values.length && i < 4; i++) {
      out(structure, "V" + (i + 1), values[i]);
    }
  }

  /** Raises an exception of the function module, which the caller sees as its key. */
  public JCO.Exception exception(String key, String message) {
    return new JCO.Exception(0, key, function.getName() + ": " + message);
  }
}
