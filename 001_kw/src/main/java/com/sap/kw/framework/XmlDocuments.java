/*
 * Caches parsed XML documents by name, each paired with the class name of an ActionDocument
 * subtype. loadXmlDocument parses a stream into both tables. getDocument and getConfigDocument
 * then hand out a fresh deep copy of the cached document wrapped in a new instance of that class,
 * so callers never change the cached tree. The tables and the parser are static and shared across
 * instances, and the constructor must run before either lookup.
 */
package com.sap.kw.framework;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocuments {
    /**
     * Both tables use the same document name as key and are replaced by a new empty Hashtable each
     * time the constructor runs, which drops every document loaded before.
     */
    private static Hashtable xmlDocs = null;                                   // key is name of document and 
                                                                               // value is the xml document
    private static Hashtable xmlDocClasses = null;                             // key is document name and
                                                                               // value is name of corresponding
                                                                               // action document class
    private static DocumentBuilder db  = null;
    private static DocumentBuilderFactory dbf  = null;
  
    private static final  Location trc = Location.getLocation(XmlDocuments.class.getName());
    private static final  Category log = Category.getCategory(Category.APPLICATIONS,
                                                            Logging.CATEGORY); 

    public XmlDocuments() {
	    String thisMethod = "constructor";

	    // The factory and the builder are created only on the first construction and reused after
	    // that.
	    if (dbf == null) dbf = DocumentBuilderFactory.newInstance();
	    trc.debugT(thisMethod, "DocumentBuilderFactory:"+dbf.getClass().getName());
        xmlDocs = new Hashtable(); 
        xmlDocClasses = new Hashtable(); 

  	    try {
            // If no builder can be created, db stays null; the error is only logged, and later
            // parse or newDocument calls then fail on the null reference.
            if (db == null) db = dbf.newDocumentBuilder();
	    } 
	      catch (Exception ex) { 
                  trc.catching(thisMethod, ex);
	          log.errorT(trc, "Unable to get a DocumentBuilder");
          }
     
    }
    
    public boolean loadXmlDocument (String name, String className, InputStream in) {
         String thisMethod = "loadXmlDocument";
         Document      doc = null; 
         boolean       ret = true;
           
	 trc.debugT(thisMethod, "name: "+name);

         try {
               // On a parse error neither table is changed and false is returned; loading an
               // existing name again replaces both its document and its class name.
               doc = db.parse(in);
   	       xmlDocs.put(name,doc);
               xmlDocClasses.put(name,className);
         } 
           catch (Exception ex) {
                     trc.catching(thisMethod, ex);
                     log.errorT(trc, "problem loading xml document");
                     ret = false;
               }
         return ret;
    }
   
    public static ActionDocument getConfigDocument() {
        ActionDocument actionDoc = null;
        String accessKey = "config";
        String className = null;
        Document doc = null;
        Document userDoc = null;

        // This check only logs; the method goes on, so without a prior constructor call the table
        // lookups below still fail on the null reference.
        if ((xmlDocClasses == null)||(xmlDocs == null)||(db == null))
          log.errorT(trc, "No init call to XmlDocument ");
        className = (String)xmlDocClasses.get(accessKey);
        doc = (Document)xmlDocs.get(accessKey);
        // A new empty document is built for each call and becomes the target of the copy made in
        // getNewDocument.
        userDoc = db.newDocument();
        if (doc == null)
            log.errorT(trc, "getConfigDocument, No xml document with access key "+ accessKey +" found");
        else if (className == null)
                 log.errorT(trc, "getConfigDocument, No class for xml document with access key "+ accessKey +" found");
             else {
                 trc.debugT("static getConfigDocument find a doc with key "+ accessKey);
                 actionDoc = getNewDocument (userDoc, doc, className);
             }
        return actionDoc;
    }
    
    public ActionDocument getDocument(String accessKey) {
        ActionDocument actionDoc = null;
        String className = (String)xmlDocClasses.get(accessKey);
        Document doc = (Document)xmlDocs.get(accessKey);
        Document userDoc = db.newDocument();
        
        if (doc == null)
            log.errorT(trc, "No xml document with access key "+ accessKey +" found");
	else if (className == null)
                 log.errorT(trc, "No class for xml document with access key "+ accessKey +" found");
             else {
                 trc.debugT("find a doc with key "+ accessKey);
                 actionDoc = getNewDocument (userDoc, doc, className);
                 }
        return actionDoc;
    }
    
    /**
     * Rebuilds oldDocument inside newDocument: a new root with the same tag name, then a deep
     * import of each child node. Attributes of the old root element itself are not carried over.
     * Returns null when className cannot be loaded or instantiated or is not an ActionDocument.
     */
    private static ActionDocument getNewDocument (Document newDocument, 
                                                  Document oldDocument, 
                                                  String   className) {
  	  String      thisMethod = "getNewDocument";
	  ActionDocument actionDoc = null;
	  Element             rootElem = null;
	  Element             userDocRootElem = null;
	  
	  rootElem = oldDocument.getDocumentElement();
	  userDocRootElem = newDocument.createElement(rootElem.getTagName());
	  newDocument.appendChild(userDocRootElem);
	  NodeList nl = rootElem.getChildNodes();
	  int length = nl.getLength();
	  for (int i=0;i<length;i++) {
	    Node docNode = nl.item(i);
            // importNode with deep set to true copies the whole subtree into newDocument, leaving
            // the cached document untouched.
            Node userDocNode = newDocument.importNode(docNode, true);
            userDocRootElem.appendChild(userDocNode);
	  }
	  try {
              // The class needs a public no-argument constructor; any failure here is caught below
              // and yields null.
              actionDoc = (ActionDocument)Class.forName(className).newInstance();
              actionDoc.setXmlDocument(newDocument);
          } catch (Exception ex) {
                      trc.catching(thisMethod, ex);
                      log.fatalT(trc, "unable to instantiate class "+ className);
                      actionDoc = null;
          }
          return actionDoc;
    }
}
