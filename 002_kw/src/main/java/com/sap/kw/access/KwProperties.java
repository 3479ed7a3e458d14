package com.sap.kw.access;

import com.sap.kw.basics.DOMUtil;
import com.sap.kw.basics.XmlR3Func;
import com.sap.kw.jco.JcoXml;
import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *      This Class provides the functionality of getting back a set of K'Node proper-
 *      ties from SAP R/3. It does R/3 requests and formats R/3 responses to
 *      a form the K'Node recognizes.
 */

public class KwProperties extends KwStatics {

    /**
     *  TechName:        IWB_TECH_NAME
     *  CreationTime:    CREATED_AT
     *  CreatedBy:       CREATED_BY
     *  LastChangeTime:  LAST_CHANGED_AT
     *  ChangedBy:       LAST_CHANGED_BY
     */
    private List propList;

    /**
     *      Default values in case at least some of the properties are not present in SAP R/3.
     */
    protected Properties defProperties;

    /**
     *  Constructor. Build a property list and default Props includes all supported R/3 properties.
     */
    public KwProperties() {
        // Only these five names are ever requested from R/3, and every node receives a value for
        // each of them.
        List proplist = new ArrayList(10);
        proplist.add(KwStatics.IWB_TECH_NAME);
        proplist.add(KwStatics.CREATED_AT);
        proplist.add(KwStatics.CREATED_BY);
        proplist.add(KwStatics.LAST_CHANGED_AT);
        proplist.add(KwStatics.LAST_CHANGED_BY);
        propList = proplist;
        defProperties = new Properties();
        // Every name in propList receives a default: the creator and changer fields default to
        // "SAP", the other three to NIL. A name added to propList without a branch here gets no
        // default.
        for (int i = 0, size = propList.size(); i < size; i++) {
            if (KwStatics.IWB_TECH_NAME.equals(propList.get(i)))
                defProperties.setProperty((String) propList.get(i), KwStatics.NIL);
            else if (KwStatics.CREATED_AT.equals(propList.get(i)))
                defProperties.setProperty((String) propList.get(i), KwStatics.NIL);
            else if (KwStatics.CREATED_BY.equals(propList.get(i)))
                defProperties.setProperty((String) propList.get(i), "SAP");
            else if (KwStatics.LAST_CHANGED_AT.equals(propList.get(i)))
                defProperties.setProperty((String) propList.get(i), KwStatics.NIL);
            else if (KwStatics.LAST_CHANGED_BY.equals(propList.get(i)))
                defProperties.setProperty((String) propList.get(i), "SAP");
        }
    }

    /**
     *  This Method gives back a list of strings that represent property names, that can be obtained from R/3.
     *
     *  @return a list of R/3 property names
     */
    public List getReqProperties() { return propList; }

    /**
     *  Add properties to one KwNode.
     *
     *  @param KwNode node to add the properties, including context, objectId and objectClass
     *  @param JCO.Client connection to the R/3
     *  @param KwContext context object containing language and r/3 release
     *  @param poolName name of the connection pool
     */
    public void addProperties(KwNode node, JCO.Client jco, KwContext context, String poolName) throws GeneralSecurityException {
        // A single node is wrapped in a list, so one node costs the same single R/3 call as a
        // batch.
        List nodes = new ArrayList(1);
        nodes.add(node);
        addProperties(nodes, jco, context, poolName);
    }

    /**
     *  Add properties to a list of K'Node objects.
     *
     *  @param List list of KwNode objects to add the properties, including context, objectId and objectClass
     *  @param JCO.Client connection to the R/3
     *  @param KwContext  object containing language and r/3 release
     *  @param poolName name of the connection pool
     */
    public void addProperties(List nodes, JCO.Client jco, KwContext context, String poolName) throws GeneralSecurityException {
        Iterator itr = nodes.iterator();
        KwNode node = null;
        Document doc = null;
        Element  nodesTab = null;
        Element reqPropertiesTab = null;
        Element propertiesTab = null;
        Element receivedProperty = null;

        // One Properties object is reused for every table row and cleared between rows; appendItem
        // has to take the values before the next clear.
        Properties props = new Properties();
        Properties reqProperties = null;
        String val = null;
        int size = propList.size();

        // get structures
        doc = JcoXml.getImport(poolName, jco, KwStatics.IWB_IF_INFO_OBJECTS_PROPS_GET);
        // The tables have to be fetched into the document before any table element is looked up or
        // filled.
        JcoXml.getTables(poolName, jco, doc);

        // set the addressed context
        context.setContextAsXmlSrcObj(JcoXml.getTableElement(doc, KwStatics.CONTEXT));

        // input tables
        nodesTab = JcoXml.getTableElement(doc, KwStatics.INFO_OBJECTS);

        // One INFO_OBJECTS row is written per node, in list order; an empty list sends the call
        // with no objects.
        while (itr.hasNext()) {
            node = (KwNode) itr.next();
            props.setProperty(KwStatics.CLASS,  node.getObjClass());
            props.setProperty(KwStatics.OBJID,  node.getObjId());
            JcoXml.appendItem(nodesTab, props);
            props.clear();
        }
        reqPropertiesTab = JcoXml.getTableElement(doc, KwStatics.REQUESTED_PROPERTIES);
        // One REQUESTED_PROPERTIES row is written per name in propList.
        for (int i = 0; i < size; i++) {
            props.clear();
            props.setProperty("NAME", (String) propList.get(i));
            JcoXml.appendItem(reqPropertiesTab, props);
        }

        // call the function
        JcoXml.execFunc(poolName, jco, doc);

        // The PROPERTIES table is only read after execFunc has filled the document with the
        // response.
        propertiesTab = JcoXml.getTableElement(doc, KwStatics.PROPERTIES);

        // A new iterator walks the same nodes a second time to hand out the answers.
        itr = nodes.iterator(); // reset this iterator
        while (itr.hasNext()) {
            node = (KwNode) itr.next();
            // This DESCRIPTION lookup is overwritten inside the loop before its result is used.
            receivedProperty = getItem(propertiesTab, node.getObjId(), KwStatics.DESCRIPTION);
            reqProperties = new Properties();

            // getItem scans the whole PROPERTIES table each time, so the cost grows as nodes ×
            // names × table rows.
            for (int i = 0; i < size; i++) {
                // DESCRIPTION is skipped here; descriptions come in through getDescription
                // instead.
                if (!KwStatics.DESCRIPTION.equals(propList.get(i))) {
                    receivedProperty = getItem(propertiesTab, node.getObjId(), (String)propList.get(i));
                    // A missing row and a row without VALUE are both stored as NIL, so every
                    // requested name is always set on the node.
                    if (receivedProperty == null)
                        val = KwStatics.NIL;
                    else {
                        val = JcoXml.getFieldValueFromItem(receivedProperty, "VALUE");
                        if (val == null)
                            val = KwStatics.NIL;
                    }
                    reqProperties.setProperty((String) propList.get(i), val);
                }
            }
            node.addProperties(reqProperties);
        }
    }

    /**
     *  Searches for a item element with a specific objectid and a specific property name in the table.
     *
     *  @param Element table with properties
     *  @param String object id
     *  @param String property name
     *  @return Element item matching both, or null when not present
     */

    public Element getItem(Element propertiesTab, String objId, String name) {
        Iterator tabItr = DOMUtil.getChildElements(propertiesTab, "item").iterator();
        Element item = null;
        Element retVal = null;

        // The first item whose OBJID and NAME both match is returned; later duplicates are
        // ignored.
        while (tabItr.hasNext() && retVal == null) {
            item = (Element) tabItr.next();
            // objId and name must not be null, otherwise equals throws a NullPointerException.
            if (objId.equals(JcoXml.getFieldValueFromItem(item, KwStatics.OBJID)))
                if (name.equals(JcoXml.getFieldValueFromItem(item, KwStatics.NAME)))
                    retVal = item;
        }
        return retVal;
    }
    /**
     *  Hook for subclasses; does nothing here.
     */
    public void addDefaultProperties(KwNavigation node) { }

    /**
     *     This Method provides all properties in one R/3 call.
     *      @param loioTable table containing all loio's and objclass's
     *      @param JCO.Client Jco client
     *      @param KwContext KnowledgeWorkbench context
     *  @param poolName name of the connection pool
     *      @return the function's result as DOM
     */
    public Document getProperties(Element loioTable, JCO.Client jco, KwContext context, String poolName) throws GeneralSecurityException{
        // This runs the same function as addProperties but returns the raw response DOM rather
        // than filling nodes.
        XmlR3Func rfc = new XmlR3Func(poolName, jco, KwStatics.IWB_IF_INFO_OBJECTS_PROPS_GET);
        Element nodesTab = null;
        NodeList  items = null;
        int itemListLen = 0;
        Element item = null;
        Element reqPropertiesTab = null;

        Properties props = new Properties();

        int size = propList.size();

        // set the needed context
        context.setContextAsXmlSrcObj(rfc.getTableElement(KwStatics.CONTEXT));

        // rfc input
        nodesTab = rfc.getTableElement(KwStatics.INFO_OBJECTS);
        // getElementsByTagName finds "item" elements at any depth below loioTable, not only direct
        // children.
        items = loioTable.getElementsByTagName("item");
        itemListLen = items.getLength();
        for (int i = 0; i < itemListLen; i++) {
            item = (Element) items.item(i);
            props.clear();
            props.setProperty(KwStatics.CLASS, rfc.getValueAsString(item, KwStatics.CLASS));
            props.setProperty(KwStatics.OBJID, rfc.getValueAsString(item, KwStatics.OBJID));
            rfc.appendItem(nodesTab, props);
        }
        reqPropertiesTab = rfc.getTableElement(KwStatics.REQUESTED_PROPERTIES);
        for (int i = 0; i < size; i++) {
            props.clear();
            props.setProperty("NAME", (String) propList.get(i));
            rfc.appendItem(reqPropertiesTab, props);
        }

        // The call is made once for all items; no ABAP error check is done here, unlike
        // getDescription.
        rfc.execFunc(jco);

        return rfc.getFuncAsDom();
    }

    /**
     *  this function calls R/3 to get the description of the nodes in each of the given languages
     *      @param List list containing all node objects
     *      @param langs list of language keys
     *      @param JCO.Client instance
     *      @param KwContext knowledgeworkbench context object
     *  @param poolName name of the connection pool
     */
    public void getDescription(List nodes, List langs, JCO.Client jco, KwContext context, String poolName) throws GeneralSecurityException {
        Iterator itr = null;
        Iterator langItr = langs.iterator();
        KwNode node = null;
        XmlR3Func rfc = null;

        Properties props = new Properties();
        Element reqPropertiesTab = null;
        Element propertiesTab = null;
        Element item = null;
        NodeList nl = null;
        String desc = null;
        String lang = null;

        // The context is copied into a new KwContext, so setLanguage below leaves the caller's
        // context unchanged.
        Properties cProp = context.getContextAsProp();
        context = new KwContext(cProp.getProperty(KwStatics.LANGUAGE),
                         cProp.getProperty(KwStatics.RELEASE),
                         cProp.getProperty(KwStatics.IWB_INDUSTRY),
                         cProp.getProperty(KwStatics.IWB_COUNTRY),
                         cProp.getProperty(KwStatics.TMP_IWB_TASK));

        // One R/3 call is made for each language and node pair. For example, 3 languages and 4
        // nodes make 12 calls.
        while (langItr.hasNext()) {
            lang = (String) langItr.next();
            context.setLanguage(lang);
            itr = nodes.iterator();
            while (itr.hasNext()) {
                node = (KwNode) itr.next();
                // A new XmlR3Func is created for every call, so no table rows carry over from one
                // call to the next.
                rfc = new XmlR3Func (poolName, jco, KwStatics.SIW_INFO_OBJECT_PROPS_GET);
                context.setContextAsXmlSrcObj(rfc.getTableElement(KwStatics.CONTEXT));
                rfc.setValueInInput(KwStatics.INFO_OBJECT,  KwStatics.CLASS, node.getObjClass());
                rfc.setValueInInput(KwStatics.INFO_OBJECT,  KwStatics.OBJID, node.getObjId());
                rfc.setValueInInput(KwStatics.RETURN_STR_DESCR, KwStatics.FLAG_ON);
                reqPropertiesTab = rfc.getTableElement(KwStatics.REQUESTED_PROPERTIES);
                props.clear();
                props.setProperty("NAME", KwStatics.DESCRIPTION);
                rfc.appendItem(reqPropertiesTab, props);

                rfc.execFunc(jco);
                // An ABAP error reported by the call is checked before the result is read.
                KwGetData.checkAbapErrorMsg(rfc);

                desc = null;
                item = null;
                propertiesTab = rfc.getTableElement(KwStatics.PROPERTIES);
                if (propertiesTab != null) {
                    nl = propertiesTab.getElementsByTagName("item");
                    // Only the first item is read; any further items are ignored.
                    if (nl.getLength() > 0) { // only 1 Element expected
                        item = (Element) nl.item(0);
                    }
                }
                if (item != null)
                    desc =  rfc.getValueAsString(item, "VALUE");
                // When no description is returned, a placeholder text naming the language is
                // stored, so the node always gets an entry.
                if (desc == null) // something is wrong
                    desc = "No description in language " + lang;
                node.addDescription(lang, context.getContextKey(), desc);
                desc = null;
            } // end nodes
        }     // end lang
    }
}
