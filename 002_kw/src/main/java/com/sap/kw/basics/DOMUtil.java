package com.sap.kw.basics;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for DOM documents whose values are held in child elements named by tag.
 */
public final class DOMUtil {

  private DOMUtil() {
  }

  /** The first direct child element of parent with the tag name, or null. */
  public static Element getFirstChildElement(Element parent, String tagName) {
    // A null parent throws NullPointerException here, unlike getChildElements.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
        return (Element) n;
      }
    }
    return null;
  }

  /**
   * All direct child elements of parent with the tag name, in document order; empty for a null
   * parent.
   */
  public static List getChildElements(Element parent, String tagName) {
    // A raw list of the matching Element nodes; callers cast the entries.
    List children = new ArrayList();
    if (parent != null) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
          children.add(n);
        }
      }
    }
    return children;
  }

  /** The text of the first direct child element childTagName, or null if there is none. */
  public static String getFirstText(Element parent, String childTagName) {
    Element child = getFirstChildElement(parent, childTagName);
    // null means there is no such child; "" means the child exists but has no text.
    return child == null ? null : getFirstText(child);
  }

  /** The first text (or CDATA) child of the element, "" if it has none. */
  public static String getFirstText(Element element) {
    // Only the first text node counts. Text split by a comment or a CDATA section yields just its
    // first piece.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        return n.getNodeValue();
      }
    }
    return "";
  }

  /** The document as XML text without declaration and indentation. */
  public static String XMLDocToString(Document doc) {
    StringWriter out = new StringWriter();
    transform(doc, new StreamResult(out), false);
    return out.toString();
  }

  /** Writes the document as indented XML (UTF-8) to the stream, e.g. for a trace. */
  public static void printXMLDoc(Document doc, ByteArrayOutputStream out) {
    transform(doc, new StreamResult(out), true);
  }

  private static void transform(Document doc, Result result, boolean readable) {
    try {
      // A new factory and transformer per call, because a Transformer is not meant to be shared
      // between threads.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The declaration is written only in the readable form.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, readable ? "no" : "yes");
      // This sets the bytes written to a stream. A StringWriter takes characters, so here it has
      // no effect beyond the omitted declaration.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      if (readable) {
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      }
      transformer.transform(new DOMSource(doc), result);
    } catch (TransformerException ex) {
      // Wrapped unchecked so callers need no throws clause.
      throw new IllegalStateException(ex);
    }
  }
}
