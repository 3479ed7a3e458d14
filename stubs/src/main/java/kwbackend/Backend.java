/*
 * Stand-in for the backend system that the project calls through com.sap.mw.jco. It holds the
 * function modules that the project calls and answers each call in process, computed from the
 * call's inputs and from a data file: the file that the system property kw.backend.data names,
 * else the sample shipped in this module (kwbackend/sample/data.xml). Changes made by calls are
 * kept in memory for the life of the process. Nothing goes over a network.
 */
package kwbackend;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Backend {

  /** System property that names the data file. */
  public static final String DATA_PROPERTY = "kw.backend.data";

  private static Backend instance;

  private final Map functions = new HashMap();
  private final URL base;
  private final Document data;
  private final XPath xpath = XPathFactory.newInstance().newXPath();

  /** A function module: its parameters and what it does. */
  public interface Handler {
    void call(Call call) throws Exception;
  }

  /** The backend of this process, loaded on first use. */
  public static synchronized Backend get() {
    if (instance == null) {
      instance = new Backend(dataUrl());
    }
    return instance;
  }

  /** Forgets the loaded data, so that the next call loads the data file again. */
  public static synchronized void reset() {
    instance = null;
  }

  private static URL dataUrl() {
    try {
      String file = System.getProperty(DATA_PROPERTY);
      if (file != null && file.length() > 0) {
        return new java.io.File(file).getAbsoluteFile().toURI().toURL();
      }
      return Backend.class.getResource("sample/data.xml");
    } catch (java.net.MalformedURLException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  private Backend(URL base) {
    this.base = base;
    try (InputStream in = base.openStream()) {
      data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot read the backend data file " + base, ex);
    }
    Functions.register(this);
  }

  /**
   * Holds a function module. The spec lists its parameters: "I:" imports, "E:" exports, "T:"
   * tables; a name with (FIELD,FIELD) is a structure, or a table with those fields only, and
   * FIELD:n declares a field length, e.g. "I: RAW_MODE OBJECT_ID(CLASS,OBJID) T: LINES(LINE:80)".
   */
  public void register(String name, String spec, Handler handler) {
    functions.put(name, new Object[] { spec, handler });
  }

  /** The template of a function module that this backend holds. */
  public IFunctionTemplate getFunctionTemplate(final String name) {
    final Object[] function = lookup(name);
    return new IFunctionTemplate() {
      public JCO.Function getFunction() {
        return newFunction(name, (String) function[0]);
      }
    };
  }

  private Object[] lookup(String name) {
    Object[] function = (Object[]) functions.get(name);
    if (function == null) {
      throw new JCO.Exception(0, "FU_NOT_FOUND", "Function module " + name + " not found");
    }
    return function;
  }

  private static JCO.Function newFunction(String name, String spec) {
    JCO.ParameterList[] lists = { new JCO.ParameterList(), new JCO.ParameterList(), new JCO.ParameterList() };
    int side = 0;
    for (String token : spec.trim().split("\\s+")) {
      if (token.endsWith(":") && "I:E:T:".contains(token)) {
        side = "IET".indexOf(token.charAt(0));
        continue;
      }
      int open = token.indexOf('(');
      String param = open < 0 ? token : token.substring(0, open);
      String[] fields = open < 0 ? null : token.substring(open + 1, token.length() - 1).split(",");
      if (side == 2) {
        lists[2].setValue(new JCO.Table(param, fields), param);
      } else if (fields != null) {
        lists[side].setValue(new JCO.Structure(param, fields), param);
      } else {
        // Plain imports and exports start as an empty string with no type or length. In a real
        // function module, these parameters carry their dictionary types.
        lists[side].setValue("", param);
      }
    }
    return new JCO.Function(name, lists[0], lists[1], lists[2]);
  }

  /**
   * Checks a logon against the users of the data; a refused logon throws group 103. No ticket
   * issuer exists here, so a ticket logon (user $MYSAPSSO2$) is refused the same way.
   */
  public synchronized void logon(String user, String password, String language) {
    Element entry = user == null ? null : element("/backend/user[@name=$v1]", user.toUpperCase());
    if (entry == null || !entry.getAttribute("password").equals(password)) {
      throw new JCO.Exception(JCO.LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE", "Name or password is incorrect");
    }
  }

  /** Runs a function module for the client's user. */
  public synchronized void execute(JCO.Client client, JCO.Function function) {
    Handler handler = (Handler) lookup(function.getName())[1];
    Call call = new Call(this, client, function);
    try {
      handler.call(call);
    } catch (JCO.Exception ex) {
      throw ex;
    } catch (Exception ex) {
      throw new JCO.Exception(0, "SYSTEM_FAILURE", function.getName() + ": " + ex);
    }
  }

  /** The data file, as a document that calls may change. */
  public Document getData() {
    return data;
  }

  /** A file named relative to the data file. */
  public URL resolve(String href) throws java.net.MalformedURLException {
    return new URL(base, href);
  }

  /**
   * The elements of the data that an XPath expression selects, in document order; $v1, $v2, ...
   * in the expression stand for the values given.
   */
  public synchronized List elements(String expression, final String... values) {
    xpath.setXPathVariableResolver(new XPathVariableResolver() {
      public Object resolveVariable(QName name) {
        return values[Integer.parseInt(name.getLocalPart().substring(1)) - 1];
      }
    });
    try {
      NodeList nodes = (NodeList) xpath.evaluate(expression, data, XPathConstants.NODESET);
      List result = new ArrayList();
      for (int i = 0; i < nodes.getLength(); i++) {
        result.add(nodes.item(i));
      }
      return result;
    } catch (javax.xml.xpath.XPathExpressionException ex) {
      throw new IllegalArgumentException(expression, ex);
    }
  }

  /**
   * The text of an element's &lt;text lang="..."&gt; children in a language; else the English
   * one, else the first, else "".
   */
  public static String text(Element owner, String language) {
    String fallback = null;
    for (Node node = owner.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && "text".equals(node.getNodeName())) {
        String lang = ((Element) node).getAttribute("lang");
        if (lang.equalsIgnoreCase(language)) {
          return node.getTextContent().trim();
        }
        if (fallback == null || lang.equalsIgnoreCase("EN")) {
          fallback = node.getTextContent().trim();
        }
      }
    }
    return fallback == null ? "" : fallback;
  }

  /** The first element that an XPath expression selects, or null. */
  public Element element(String expression, String... values) {
    List result = elements(expression, values);
    return result.isEmpty() ? null : (Element) result.get(0);
  }
}
