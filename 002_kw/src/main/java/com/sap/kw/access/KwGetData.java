/*
 * Provides static calls that fetch and change data in a remote knowledge-warehouse backend through
 * JCO function calls. Each method builds an XmlR3Func request, filling scalar inputs, structure
 * fields and table rows as DOM items, then runs it on the caller's JCO client. Most methods then
 * check the returned error structure with checkAbapErrorMsg before turning output tables into
 * navigation trees, property arrays, search results or plain lists. Structures are read from
 * getEntryStructure through getStructure into getStructureKWNET, which builds a KwNavigation tree
 * from tab-separated rows with addChildrenKWNET, registers every node in the caller's
 * KwNodeManager and attaches folder membership through getParentFolders. Only the two static
 * logging handles are shared; all other data lives in per-call request objects, and
 * storePhioContent alone fills a JCO function directly instead of using XmlR3Func.
 */
package com.sap.kw.access;

import com.sap.kw.basics.DOMUtil;
import com.sap.kw.basics.XmlR3Func;
import com.sap.kw.basics.XmlR3FuncException;
import com.sap.kw.jco.JcoXml;
import com.sap.kw.kpro.PhioAccess;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class is a wrapper around the function modules used to get data from the KnowledgeWarehouse into the Java world. All connections to the
 * KW repository are established via the parameters <code>poolName</code> and <code>jcoClient</code>. For example you can set up a new pool with
 * a size of 3 connections and use it:
 * <ul>
 * <li><code>JCO.addClientPool("KW", 3, "KW system", user, password, "KW");</code></li>
 * <li><code>JCO.Client jcoClient = JCO.getClient("KW");</code></li>
 * </ul>
 */
public class KwGetData extends com.sap.kw.access.KwStatics {
  /**
   * Trace location for this class. It receives the DOM dump of an empty folder result, the call
   * timing of storePhioContent, entry and exit of getWhereUsedList and exceptions from malformed
   * download URIs.
   */
  private static final Location trc = Location.getLocation(KwGetData.class.getName());
  /**
   * Application log category. Only getAreasWithoutLogin writes to it, as a warning when a property
   * lookup returns more than one row for an area.
   */
  private static final Category log = Category.getCategory(Category.APPLICATIONS, Logging.CATEGORY);

  /**
   * Returns the navigation structure for the given entry info object. Internally calls getStructure.
   * 
   * @param poolName
   *          KW jco pool name
   * @param jcoClient
   *          JCO client to be used for the call, set up outside of this class.
   */
  public static KwNavigation getEntryStructure(String poolName, JCO.Client jcoClient, KwUser kwUser, KwNodeManager nodeMan,
      KwObjectClass objectClass, KwInfoObject entryInfoObj) throws GeneralSecurityException {
    // The entry node has no parent and sequence number 0. It is only the starting point handed to
    // getStructure, which builds and returns a new wrapper node, so the returned tree does not
    // contain this object.
    KwNavigation rootNode = null;
    rootNode = new KwNavigation(entryInfoObj.getObjClass(), entryInfoObj.getObjId(), null, 0);

    // Registers the entry object with the node manager before its structure is read, so the
    // manager holds the entry as well as every node that getStructure inserts.
    nodeMan.insert(entryInfoObj.getObjClass(), entryInfoObj.getObjId());

    // rootNode is replaced by the wrapper that getStructure returns: a copy of the entry with
    // sequence number -1 whose only child is the structure root.
    rootNode = getStructure(poolName, jcoClient, kwUser, rootNode, nodeMan, objectClass);
    return rootNode;
  }

  /**
   * Returns the entry structure info object.
   */
  public static KwInfoObject getEntryStrucInfoObject(String poolName, JCO.Client jcoClient) throws GeneralSecurityException {
    XmlR3Func entryGetFunc = null;
    String objClass = null;
    String objId = null;
    KwInfoObject entryInfoObject = null;

    // A null client fails fast with a NullPointerException before any request object is built.
    if (jcoClient == null) {
      throw new java.lang.NullPointerException("Class KwGetData, getEntryStructure: JCO client is null!");
    }
    entryGetFunc = new XmlR3Func(poolName, jcoClient, IWB_ENTRY_GET);
    // No error-structure check follows this call; class and id are read straight from the ENTRY
    // output structure and wrapped in a new KwInfoObject.
    entryGetFunc.execFunc(jcoClient);

    objClass = entryGetFunc.getValueFromOutput(ENTRY, CLASS);
    objId = entryGetFunc.getValueFromOutput(ENTRY, OBJID);

    entryInfoObject = new KwInfoObject(objClass, objId);
    return entryInfoObject;
  }

  /**
   * Helper method that adds properties to nodes. propList holds the names of the requested properties; DESCRIPTION is skipped. Found items
   * are removed from propDoc, missing values are set to NIL.
   */
  private static void addProperties(KwNode node, Document propDoc, List propList) {
    // Works on the PROPERTIES table of a response that holds rows for many objects. Each row
    // matched here is removed from the DOM, so later calls for other nodes search a shorter table
    // and a row is never handed to two nodes.
    Element receivedProps = JcoXml.getTableElement(propDoc, PROPERTIES);
    Element itemElem = getItem(receivedProps, node.getObjId(), DESCRIPTION);
    String propValue = null;
    Node parent = null;
    Properties reqProperties = new Properties();
    int size = propList.size();
    // Every requested name except DESCRIPTION yields one entry in reqProperties: the row's VALUE,
    // or NIL when the row or its VALUE is missing. Example: propList [DESCRIPTION, AUTHOR] with no
    // AUTHOR row for this object gives {AUTHOR=NIL}.
    for (int i = 0; i < size; i++) {
      if (DESCRIPTION.equals(propList.get(i))) {
        continue;
      }
      itemElem = getItem(receivedProps, node.getObjId(), (String) propList.get(i));
      if (itemElem == null) {
        propValue = NIL;
      } else {
        propValue = JcoXml.getFieldValueFromItem(itemElem, "VALUE");
        if (propValue == null) {
          propValue = NIL;
        }
        // Only rows that supplied a value are detached; when no row matched there is nothing to
        // remove.
        parent = itemElem.getParentNode();
        parent.removeChild(itemElem);
      }
      reqProperties.setProperty((String) propList.get(i), propValue);
    }
    // All collected values are handed to the node in a single call after the loop.
    node.addProperties(reqProperties);
  }

  /**
   * getItem returns that item of the Table Properties which contains a specific InfoObject (objId) and a specific Property name (e.g.
   * DESCRIPTION)
   * 
   * Used only by addProperties.
   */
  private static Element getItem(Element table, String objId, String name) {
    // Linear scan over the table's children that stops at the first item whose OBJID and NAME both
    // match, returning null when none does. Every child is cast to Element, so the table must hold
    // only element children.
    NodeList nl = table.getChildNodes();
    int nlLength = nl.getLength();
    Element retElem = null;
    int i = 0;
    while (i < nlLength && retElem == null) {
      Element itemElem = (Element) nl.item(i);
      i++;
      if (itemElem.getTagName().equals("item") && objId.equals(JcoXml.getFieldValueFromItem(itemElem, OBJID))
          && name.equals(JcoXml.getFieldValueFromItem(itemElem, NAME)))
        retElem = itemElem;
    }
    return retElem;
  }

  /**
   * addChildrenToRoot adds all children of a given root node, found in the CONTENTS table of entryStructure, to the root node. nodeMan is the
   * node manager the new nodes are registered at.
   */
  private static void addChildrenToRoot(JCO.Client jcoClient, KwNavigation rootNode, int seqNum, Document entryStructure,
      KwNodeManager nodeMan, KwObjectClass objectClass, String language, String context) {
    Element itemElement = null;
    Element tableContents = null;
    List itemList = null;
    String nodeLevel = null;
    String objId = rootNode.getObjId();
    // The root's own CONTENTS row supplies its level; its children are the rows exactly one level
    // deeper.
    itemElement = JcoXml.getItem(entryStructure, CONTENTS, OBJID, objId);
    // A root id missing from CONTENTS is reported as a NullPointerException that names the id.
    if (itemElement == null)
      throw new java.lang.NullPointerException("KwGetData, getChildNodes: Unkown object id: " + objId);
    nodeLevel = JcoXml.getFieldValueFromItem(itemElement, NODE_LEVEL);
    // NODE_LEVEL is parsed as an integer, so leading zeros are accepted. Example: root level "01"
    // gives childLevel 2.
    int childLevel = Integer.parseInt(nodeLevel) + 1;
    tableContents = JcoXml.getTableElement(entryStructure, CONTENTS);
    itemList = DOMUtil.getChildElements(tableContents, "item");
    // The child scan starts at list position 1, so position 0 is never taken as a child.
    addChildren(itemList, 1, rootNode, childLevel, nodeMan, objectClass, language, context);
  }

  /**
   * addChildren looks in the given item list for children of the node given in parent depending on childLevel. nextItem is the position in
   * the item list at which the search should begin. Returns the position of the first item not processed.
   */
  private static int addChildren(List itemList, int nextItem, KwNavigation parent, int childLevel, KwNodeManager nodeMan,
      KwObjectClass objectClass, String language, String context) {
    Element itemElement = null;
    KwNavigation kwChildNode = null;
    int itemLevel;
    String objIdOfItem;
    String objClassOfItem;
    String description;
    int size = itemList.size();
    boolean levelDone = false;

    // Descriptions are stored per language, so a null language falls back to EN before any row is
    // read.
    if (language == null) {
      language = "EN";
    }
    // Rows form a depth-first listing in which each row carries its depth. Example from nextItem 1
    // and childLevel 2 with rows [1:L2 A, 2:L3 A1, 3:L2 B, 4:L1 C]: A is added (next 2); row 2 is
    // deeper, so recursion adds A1 under A and stops at row 3 because 2 < 3, returning 3; B is
    // added (next 4); row 4 at level 1 ends this level and 4 is returned.
    while (nextItem < size && !levelDone) {
      itemElement = (Element) itemList.get(nextItem);
      // A non-numeric NODE_LEVEL throws NumberFormatException and aborts the whole tree build.
      itemLevel = Integer.parseInt(JcoXml.getFieldValueFromItem(itemElement, NODE_LEVEL));
      // A row at exactly childLevel is a direct child of parent and is consumed here.
      if (childLevel == itemLevel) {
        objIdOfItem = JcoXml.getFieldValueFromItem(itemElement, OBJID);
        objClassOfItem = JcoXml.getFieldValueFromItem(itemElement, CLASS);
        description = JcoXml.getFieldValueFromItem(itemElement, TEXT);

        // The row's list position becomes the node's sequence number, so siblings are numbered by
        // where they occur in the table, not from zero.
        kwChildNode = new KwNavigation(objClassOfItem, objIdOfItem, parent, nextItem);

        parent.addChild(kwChildNode);
        nextItem++;

        nodeMan.insert(objClassOfItem, objIdOfItem);

        // A null TEXT sets no description; the node is still created and registered.
        if (description != null) {
          nodeMan.setDescription(objIdOfItem, language, context, description);
        }
      } else {
        // A shallower row ends this level. The loop stops without consuming it, and the returned
        // position lets the caller examine the same row at its own level.
        if (childLevel > itemLevel) {
          levelDone = true;
        } else {
          // A deeper row belongs to the child added last, so recursion descends into
          // parent.getLastChild() and this loop resumes at the position it returns. Because the
          // row's own level, not childLevel + 1, is passed, a row two levels deeper still attaches
          // to the last child.
          nextItem = addChildren(itemList, nextItem, parent.getLastChild(), itemLevel, nodeMan, objectClass, language, context);
        }
      }
    }

    // The first unconsumed position; it equals size when the list is exhausted.
    return nextItem;
  }

  /**
   * addChildrenKWNET looks in the given tab separated item list for children of the node given in parent depending on childLevel. nextItem
   * is the position in the item list at which the search should begin. Returns the position of the first item not processed.
   */
  private static int addChildrenKWNET(List itemList, int nextItem, KwNavigation parent, int childLevel, KwNodeManager nodeMan,
      KwObjectClass objectClass, String language, String context) {
    Element itemElement = null;
    KwNavigation kwChildNode = null;
    String item;
    String[] fields;
    int itemLevel;
    String objIdOfItem;
    String objClassOfItem;
    String description;
    int size = itemList.size();
    boolean levelDone = false;

    // Same depth-first walk as addChildren, but level, class, id and description come from the
    // tab-separated text of each row instead of named fields.
    while (nextItem < size && !levelDone) {
      itemElement = (Element) itemList.get(nextItem);
      // Each item element holds one text line, reached through its first child's first child.
      item = itemElement.getFirstChild().getFirstChild().getNodeValue();
      fields = item.split("\\t"); // fields[0]=nodeLevel, fields[1]=class, fields[2]=objId, fields[6]=description
      // The level is the first tab field and must parse as an integer; otherwise
      // NumberFormatException ends the build.
      itemLevel = Integer.parseInt(fields[0]);
      if (childLevel == itemLevel) {
        objIdOfItem = fields[2];
        objClassOfItem = fields[1];
        // fields[6] is read for every row taken as a child, so such rows need at least seven
        // tab-separated fields or indexing throws ArrayIndexOutOfBoundsException.
        description = fields[6];

        kwChildNode = new KwNavigation(objClassOfItem, objIdOfItem, parent, nextItem);

        parent.addChild(kwChildNode);
        nextItem++;

        nodeMan.insert(objClassOfItem, objIdOfItem);

        // Unlike addChildren, an empty description is skipped and a present one is trimmed. The
        // language is used as given, since getStructureKWNET has already defaulted it to EN.
        if (description != null && description.length() > 0) {
          nodeMan.setDescription(objIdOfItem, language, context, description.trim());
        }
      } else {
        if (childLevel > itemLevel) {
          levelDone = true;
        } else {
          // Deeper rows recurse into the last child exactly as in addChildren, and the scan
          // resumes at the returned position.
          nextItem = addChildrenKWNET(itemList, nextItem, parent.getLastChild(), itemLevel, nodeMan, objectClass, language, context);
        }
      }
    }

    return nextItem;
  }

  /**
   * getFolders reads the structures contained in the given folders (parents) and adds them as children to the parent of the first folder.
   * Throws a NullPointerException if the JCO client is null or a returned info object is not a structure.
   */
  public static void getFolders(String poolName, JCO.Client jcoClient, KwUser kwUser, List parents, int seqNum, KwNodeManager nodeMan,
      KwObjectClass objectClass) throws GeneralSecurityException {
    XmlR3Func folderFunc = null;
    Element reqPropTable = null;
    Element folderTable = null;
    Element tableContents = null;
    Element itemElem = null;
    NodeList nl = null;
    KwNavigation parent = null;
    KwNavigation folderParent = null;
    KwNavigation kwStruc = null;
    Properties newItem = new Properties();
    String objClassOfItem = null;
    String objIdOfItem = null;
    int nlLength = 0;
    // The user context is fetched before the null-client check, so a null kwUser fails before a
    // null client does.
    KwContext userContext = kwUser.getContext();

    if (jcoClient == null) {
      throw new java.lang.NullPointerException("Class KwGetData, contructor: JCO client is null!");
    }
    folderFunc = new XmlR3Func(poolName, jcoClient, IWB_FOLDER_INFO_OBJECTS_GET);
    folderFunc.setValueInInput(ONLY_OBJECTS_FOR_CONTEXT, FLAG_ON);
    folderFunc.setValueInInput(ADD_DESCRIPTION_FOR_STRUCTURES, FLAG_ON);
    folderFunc.setValueInInput(ONLY_STRUCTURES, FLAG_ON);
    // The CONTEXT table is filled from the user's context together with the user name before any
    // folder rows are added.
    userContext.setCtxAsXmlTmpTaskTmpUser(folderFunc.getTableElement(CONTEXT), kwUser.getUserName());
    folderTable = folderFunc.getTableElement(FOLDER);
    int size = parents.size();
    // parents must not be empty, since get(0) throws on an empty list. New structure nodes are
    // attached under the first entry's parent, whatever the parents of the other entries are.
    folderParent = ((KwNavigation) parents.get(0)).getParent();
    int i;
    // One FOLDER row is appended per parent; newItem is cleared after each append so class and id
    // never carry over to the next row.
    for (i = 0; i < size; i++) {
      parent = (KwNavigation) parents.get(i);
      newItem.setProperty(CLASS, parent.getObjClass());
      newItem.setProperty(OBJID, parent.getObjId());
      folderFunc.appendItem(folderTable, newItem);
      newItem.clear();
    }
    reqPropTable = folderFunc.getTableElement(REQUESTED_PROPERTIES);
    // Only the DESCRIPTION property is requested for the returned objects.
    newItem.setProperty(NAME, DESCRIPTION);
    folderFunc.appendItem(reqPropTable, newItem);

    folderFunc.execFunc(jcoClient); // run the R3 function

    // An error structure without the OK code throws XmlR3FuncException here, before the tree or
    // node manager is touched.
    checkAbapErrorMsg(folderFunc);

    tableContents = folderFunc.getTableElement(INFO_OBJECTS);

    // addIwbLevel removes in place every object whose IWB_LEVEL property comes back blank, so the
    // item list read next holds only objects with a level.
    addIwbLevel(poolName, jcoClient, kwUser, tableContents);

    nl = tableContents.getElementsByTagName("item");
    nlLength = nl.getLength();
    // An empty result is not treated as an error: the whole function DOM is serialized into the
    // debug trace and the method goes on to add nothing.
    if (nlLength == 0) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DOMUtil.printXMLDoc(folderFunc.getFuncAsDom(), baos);
      trc.debugT("kwGetData: IWB_FOLDER_INFO_OBJECTS_GET, no structure found for replacing folder ...");
      trc.debugT("kwGetData: IWB_FOLDER_INFO_OBJECTS_GET: \n" + baos.toString());
    }
    // Each remaining object becomes a child of folderParent with consecutive sequence numbers
    // starting at seqNum. Example: seqNum 5 and three objects give 5, 6 and 7.
    for (i = 0; i < nlLength; i++) {
      itemElem = (Element) nl.item(i);
      objClassOfItem = JcoXml.getFieldValueFromItem(itemElem, CLASS);
      // A class that is not a structure aborts with NullPointerException; nodes already added for
      // earlier rows stay attached and registered.
      if (!objectClass.isStruct(objClassOfItem, jcoClient, poolName)) {
        throw new NullPointerException("Return of IWB_FOLDER_INFO_OBJECTS_GET: Found info object which is not a structure");
      }
      objIdOfItem = JcoXml.getFieldValueFromItem(itemElem, OBJID);
      kwStruc = new KwNavigation(objClassOfItem, objIdOfItem, folderParent, seqNum);
      seqNum++;
      folderParent.addChild(kwStruc);
      nodeMan.insert(objClassOfItem, objIdOfItem);
    }
    // Folder membership is then read for folderParent and its whole subtree, including nodes that
    // were attached before this call.
    getParentFolders(poolName, jcoClient, folderParent);
  }

  /**
   * Delegates unconditionally to getStructureKWNET; getStructureNormal is reached only when called
   * directly.
   */
  public static KwNavigation getStructure(String poolName, JCO.Client jcoClient, KwUser kwUser, KwNavigation parent, KwNodeManager nodeMan,
      KwObjectClass objectClass) throws GeneralSecurityException {
    KwNavigation strucNode = null;

    // Uses the KW Net implementation.
    strucNode = getStructureKWNET(poolName, jcoClient, kwUser, parent, nodeMan, objectClass);

    return strucNode;
  }

  /**
   * Reads a structure with IWB_IF_STRUCTURE_EXPORT.
   * 
   * @param parent
   *          is the preset (parent) node of this structure
   */
  public static KwNavigation getStructureNormal(String poolName, JCO.Client jcoClient, KwContext userContext, KwNavigation parent,
      KwNodeManager nodeMan, KwObjectClass objectClass) throws GeneralSecurityException {
    XmlR3Func structureFunc = null;
    KwNavigation rootNode = null;
    KwNavigation strucNode = null;
    Element rootElem = null;
    String objClass = null;
    String objId = null;

    if (jcoClient == null) {
      throw new NullPointerException("Class KwGetData, contructor: JCO client is null!");
    }

    structureFunc = new XmlR3Func(poolName, jcoClient, IWB_IF_STRUCTURE_EXPORT);

    // This path writes only the plain context, while the KW Net path also passes the user name.
    userContext.setContextAsXml(structureFunc.getTableElement(CONTEXT));

    structureFunc.setValueInInput(STRUCTURE_OBJECT, CLASS, parent.getObjClass());
    structureFunc.setValueInInput(STRUCTURE_OBJECT, OBJID, parent.getObjId());

    structureFunc.execFunc(jcoClient);

    checkAbapErrorMsg(structureFunc);

    // The structure's root is the STRUCTURE_INFO row with NODE_LEVEL "01".
    rootElem = structureFunc.getItemOfTable(STRUCTURE_INFO, NODE_LEVEL, "01");
    objId = structureFunc.getValueAsString(rootElem, OBJID);
    objClass = structureFunc.getValueAsString(rootElem, CLASS);
    // Returns a new wrapper node that copies the parent's class and id, with no parent and
    // sequence number -1, whose only child is the structure root at sequence 0. The parent node
    // passed in is not changed.
    strucNode = new KwNavigation(parent.getObjClass(), parent.getObjId(), null, -1);
    rootNode = new KwNavigation(objClass, objId, strucNode, 0);
    strucNode.addChild(rootNode);
    nodeMan.insert(objClass, objId);
    // Children are collected from STRUCTURE_INFO by level under the root, with the scan starting
    // at list position 1.
    addStructureToFolder(jcoClient, rootNode, 2, structureFunc.getFuncAsDom(), nodeMan, objectClass, userContext.getLanguage(), userContext
        .getContextKey());
    // Folder info is attached to the root and its descendants; the wrapper is not included.
    getParentFolders(poolName, jcoClient, rootNode);

    return strucNode;
  }

  /**
   * Reads all information objects which are included in a KW Net structure, using the SDOK_GET_PHIO_ACCESS R/3 function.
   * 
   * @param parent
   *          is the preset (parent) node of this structure
   * 
   * @return parent node
   */
  public static KwNavigation getStructureKWNET(String poolName, JCO.Client jcoClient, KwUser kwUser, KwNavigation parent,
      KwNodeManager nodeMan, KwObjectClass objectClass) throws GeneralSecurityException {
    XmlR3Func structureFunc = null;
    KwNavigation rootNode = null;
    KwNavigation strucNode = null;
    Element rootElem = null;
    String objClass = null;
    String objId = null;
    String description = null;
    String language = null;
    String context = null;

    if (jcoClient == null) {
      throw new NullPointerException("Class KwGetData, contructor: JCO client is null!");
    }

    // isStruct receives the client and pool name; a class it rejects ends the call with
    // IllegalArgumentException before the structure is fetched.
    if (!objectClass.isStruct(parent.getObjClass(), jcoClient, poolName)) {
      throw new IllegalArgumentException("Not a structure class: " + parent.getObjClass());
    }

    // The structure is read as the content of the structure object itself; its text lines arrive
    // tab-separated in FILE_CONTENT_ASCII.
    structureFunc = new XmlR3Func(poolName, jcoClient, SDOK_GET_PHIO_ACCESS);

    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(structureFunc.getTableElement(CONTEXT), kwUser.getUserName());

    structureFunc.setValueInInput(LOIO_OBJECT_ID, CLASS, parent.getObjClass());
    structureFunc.setValueInInput(LOIO_OBJECT_ID, OBJID, parent.getObjId());

    // No error-structure check follows this call; a missing first content row is caught right
    // below instead.
    structureFunc.execFunc(jcoClient);

    // KW Net structure is available in table FILE_CONTENT_ASCII of SDOK_GET_PHIO_ACCESS
    rootElem = structureFunc.getItemOfTable(FILE_CONTENT_ASCII, 1);
    if (rootElem == null) {
      throw new NullPointerException("Class KwGetData, getStructure: \"structureFunc.getItemOfTable(FILE_CONTENT_ASCII, 1\" is null!");
    }
    // The first content row describes the structure root. Its level field is not read, because the
    // root is always treated as level 1 for the child scan.
    String item = rootElem.getFirstChild().getFirstChild().getNodeValue();
    String[] fields = item.split("\\t"); // fields[0]=nodeLevel, fields[1]=class, fields[2]=objId, fields[6]=description

    objId = fields[2];
    objClass = fields[1];
    description = fields[6];

    // Same wrapper layout as getStructureNormal: a copy of parent at sequence -1 with the root at
    // sequence 0 as its only child.
    strucNode = new KwNavigation(parent.getObjClass(), parent.getObjId(), null, -1);
    rootNode = new KwNavigation(objClass, objId, strucNode, 0);
    strucNode.addChild(rootNode);
    nodeMan.insert(objClass, objId);

    // The language is defaulted to EN once here, and the same value is used for the root and for
    // every child description.
    language = kwUser.getContext().getLanguage();
    if (language == null) {
      language = "EN";
    }

    context = kwUser.getContext().getContextKey();

    // After a successful split the description is never null, so the root description is always
    // set, even when it is an empty string.
    if (description != null) {
      nodeMan.setDescription(objId, language, context, description);
    }

    // seqNum 2 makes addStructureToFolderKWNET require content row 1 to exist, and nodeLevel 1
    // makes level-2 rows the root's direct children.
    addStructureToFolderKWNET(jcoClient, rootNode, 2, structureFunc.getFuncAsDom(), nodeMan, objectClass, 1, language, context);
    // Folder info is read for the root and all nodes just built, in one backend call.
    getParentFolders(poolName, jcoClient, rootNode);

    return strucNode;
  }

  /**
   * Get all document items behind an information object loio. If it is not a directory null is returned.
   * 
   * @param loio
   *          Info object id.
   * @param loioClass
   *          Info object class.
   * @param kwUser
   *          Current user.
   */
  public static KwDirectory getKwDirectory(String poolName, JCO.Client jcoClient, String loio, String loioClass, KwUser kwUser)
      throws GeneralSecurityException {
    KwDirectory dir = null;

    // A null user, id or class skips the backend call entirely and returns null.
    KwContext kwCtx = ((kwUser != null) ? kwUser.getContext() : null);

    if (loio != null && loioClass != null && kwCtx != null) {
      XmlR3Func structureFunc = new XmlR3Func(poolName, jcoClient, SDOK_GET_PHIO_ACCESS);
      kwCtx.setCtxAsXmlTmpTaskTmpUser(structureFunc.getTableElement(CONTEXT), kwUser.getUserName());
      structureFunc.setValueInInput(LOIO_OBJECT_ID, CLASS, loioClass);
      structureFunc.setValueInInput(LOIO_OBJECT_ID, OBJID, loio);
      structureFunc.execFunc(jcoClient);

      // Only access mode ACCESS_MODE_02 is treated as a possible directory; any other mode returns
      // null.
      String accessMode = structureFunc.getValueFromOutputAsString(ACCESS_MODE);

      if (accessMode.equals(ACCESS_MODE_02)) {
        List items = structureFunc.getTableItems(FILE_CONTENT_ASCII);
        try {
          // KwDirectory parses the content rows itself; its NotDirectoryException is mapped to
          // null rather than passed on.
          dir = new KwDirectory(loioClass, loio, items);
        } catch (NotDirectoryException e) {
          return null;
        }
      }
    }
    return dir;
  }

  /**
   * Sets the read flag for the user. loioId/loioClass and/or phioId/phioClass have to be set.
   */
  public static boolean setReadFlag(String poolName, JCO.Client jcoClient, String loioId, String loioClass, String phioId,
      String phioClass, KwUser kwUser) throws GeneralSecurityException {
    boolean success = false;
    // At least one complete class and id pair is needed; a pair with either half null counts as
    // absent.
    boolean loioNull = loioId == null || loioClass == null;
    boolean phioNull = phioId == null || phioClass == null;
    if (user != null && (!loioNull || !phioNull)) {
      XmlR3Func structureFunc = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECTS_SET_READ_FLAG);

      structureFunc.setValueInInput(IW_USER, kwUser.getUserName());

      // One Properties object serves both rows: for the phio row, put overwrites the loio's OBJID
      // and CLASS, so each table receives its own pair.
      Properties props = new Properties();

      if (!loioNull) {
        props.put(OBJID, loioId);
        props.put(CLASS, loioClass);
        structureFunc.appendItem(structureFunc.getTableElement(LOIOS), props);
      }

      if (!phioNull) {
        props.put(OBJID, phioId);
        props.put(CLASS, phioClass);
        structureFunc.appendItem(structureFunc.getTableElement(PHIOS), props);
      }

      structureFunc.execFunc(jcoClient);

      // true means only that the call ran without throwing; no result table or error structure is
      // read.
      success = true;
    }

    return success;
  }

  /**
   * Returns the IDs of all available areas.
   * 
   * @param poolName
   *          KW jco pool name
   * @param jcoClient
   *          JCO client to be used for the call, set up outside of this class.
   * @return List of areas found in the database
   */
  public static List getAreas(String poolName, JCO.Client jcoClient) throws GeneralSecurityException {
    XmlR3Func getAreaFunc = new XmlR3Func(poolName, jcoClient, SIW_AREA_GET);
    Element tableAreas = null;
    NodeList nl = null;
    int nlLength = 0;
    Element areaElem = null;
    ArrayList areaList = null;

    getAreaFunc.execFunc(jcoClient);
    tableAreas = getAreaFunc.getTableElement(AREAS);
    nl = tableAreas.getElementsByTagName("item");
    nlLength = nl.getLength();
    // An empty AREAS table is reported as a NullPointerException rather than returned as an empty
    // list.
    if (nlLength == 0) {
      throw new NullPointerException("No Areas found");
    }
    areaList = new ArrayList(nlLength);
    // Area ids are collected in table order, one per item.
    for (int i = 0; i < nlLength; i++) {
      areaElem = (Element) nl.item(i);
      areaList.add(getAreaFunc.getValueAsString(areaElem, AREA));
    }
    return areaList;
  }

  /**
   * get area description for all languages.
   * 
   * @param poolName
   * @param jcoClient
   * @param languages
   *          List of language to get, e.g. en, de, fr, sp, ... (List of String objects)
   * @return List of properties, e.g. (en: Administration) (de: Verwaltung) - one property per area. In same sequence as areas output of method
   *         getAreas().
   */
  public static List getAreasDescriptions(String poolName, JCO.Client jcoClient, List languages) throws GeneralSecurityException {
    XmlR3Func getAreaFunc = null;
    Element tableAreas = null;
    NodeList nl = null;
    int nlLength = 0;
    Element areaElem = null;
    ArrayList areaDescList = null;
    Properties propsDesc = null;
    int langListLength = languages.size();

    // One function call per language; each call's AREAS_TEXTS rows are matched to areas purely by
    // position.
    for (int i = 0; i < langListLength; i++) {
      getAreaFunc = new XmlR3Func(poolName, jcoClient, SIW_AREA_GET);
      getAreaFunc.setValueInInput(LANGUAGE, (String) languages.get(i));
      getAreaFunc.execFunc(jcoClient);
      tableAreas = getAreaFunc.getTableElement(AREAS_TEXTS);
      nl = tableAreas.getElementsByTagName("item");
      nlLength = nl.getLength();
      if (nlLength > 0) {
        // The list is sized by the first language that returns rows, so every later language must
        // return the same number of rows in the same order. More rows make get(j) throw
        // IndexOutOfBoundsException; fewer leave the later areas without that language.
        if (areaDescList == null) {
          areaDescList = new ArrayList(nlLength);
          for (int j = 0; j < nlLength; j++) {
            areaDescList.add(j, new Properties());
          }
        }
        for (int j = 0; j < nlLength; j++) {
          areaElem = (Element) nl.item(j);
          propsDesc = (Properties) areaDescList.get(j);
          // The language string as passed becomes the key. Example: languages [en, de] and two
          // text rows per call give two Properties, each with an en and a de entry.
          propsDesc.setProperty((String) languages.get(i), getAreaFunc.getValueAsString(areaElem, DESCRIPT));
        }
      }
    }
    // null, not an empty list, when no language returned any rows.
    return areaDescList;
  }

  /**
   * Reads the layouts of an area and of its classes and adds them to layouts.
   * 
   * @param areaName
   *          area name
   * @param layouts
   *          receives the area and class layouts
   */
  public static void getLayoutsForArea(String areaName, KwLayout layouts, JCO.Client jcoClient, String poolName)
      throws GeneralSecurityException {
    // A missing area, layouts or client returns silently and leaves layouts unchanged.
    if (areaName == null || layouts == null || jcoClient == null) {
      return;
    }

    XmlR3Func getLayoutsFunc = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_PROP_REQUEST);

    getLayoutsFunc.setValueInInput(AREA, areaName);
    // Property meta rows are read from the PROP_META table of the same request function that
    // getProperties uses with other modes.
    getLayoutsFunc.setValueInInput(MODE, MODE_META);
    getLayoutsFunc.execFunc(jcoClient);
    Element tableProps = getLayoutsFunc.getTableElement(PROP_META);

    NodeList nl = tableProps.getElementsByTagName("item");
    int nlLength = nl.getLength();
    if (nlLength > 0) {
      KwLayoutInfo layout = null;
      String loioClass = null;
      String phioClass = null;
      String propName = null;
      String propValue = null;
      Element propElem;
      // curClass starts as an empty string; the null check on layout still forces a new layout for
      // the first row, even when its class is empty.
      String curClass = "";

      for (int i = 0; i < nlLength; i++) {
        propElem = (Element) nl.item(i);
        phioClass = getLayoutsFunc.getValueAsString(propElem, PHIO_CL);
        if (phioClass == null || phioClass.length() == 0) { // PHIO must be empty
          loioClass = getLayoutsFunc.getValueAsString(propElem, LOIO_CL);
          // Rows are grouped by LOIO class and must arrive sorted by that class. Each change of
          // class starts a new layout, so rows for one class that are not adjacent create a second
          // layout. An empty LOIO class is the area's own layout.
          if (layout == null || !loioClass.equals(curClass)) {
            layout = new KwLayoutInfo(null, null, null, null);
            curClass = loioClass;
            if (loioClass == null || loioClass.length() == 0) {
              layouts.addAreaLayout(areaName, layout);
            } else {
              layouts.addClassLayout(loioClass, layout);
            }
          }
          // Only four property names fill the layout; any other name is ignored, but its row still
          // takes part in the grouping by class.
          propName = getLayoutsFunc.getValueAsString(propElem, PROP_NAME);
          propValue = getLayoutsFunc.getValueAsString(propElem, PROP_VALUE);
          if (IWB_FRAMESET_CLASS.equals(propName)) {
            layout.setIwb_frameset_class(propValue);
          } else if (IWB_FRAMESET_OBJID.equals(propName)) {
            layout.setIwb_frameset_objid(propValue);
          } else if (IWB_STYLESHEET_CLASS.equals(propName)) {
            layout.setIwb_stylesheet_class(propValue);
          } else if (IWB_STYLESHEET_OBJID.equals(propName)) {
            layout.setIwb_stylesheet_objid(propValue);
          }
        }
      }
    }
  }

  /**
   * Returns the default xslt for an xml loio, or null if none is found.
   */
  public static KwTransformationObject getDefaultXsltForXmlLoio(String poolName, JCO.Client jcoClient, String objClass, String objId,
      KwContext kwContext) throws GeneralSecurityException {
    KwTransformationObject xsl = null;
    // Only default transformations are asked for. When several come back, the first element of an
    // array built from a HashMap is taken, so insertion order does not decide which one wins.
    KwTransformationObject[] xslts = getXsltsForXmlLoio(poolName, jcoClient, objClass, objId, kwContext, true);
    if (xslts != null && xslts.length > 0) {
      xsl = xslts[0];
    }
    return xsl;
  }

  /**
   * Returns every transformation of the XML object whose NAME equals XSLT_DEST_FORMAT, as an array
   * that is empty, not null, when none match.
   */
  public static KwTransformationObject[] getXsltsForXmlLoio(String poolName, JCO.Client jcoClient, String objClass, String objId,
      KwContext kwContext, boolean defaultOnly) throws GeneralSecurityException {
    XmlR3Func func = new XmlR3Func(poolName, jcoClient, IWB_IF_LOIOS_XSLT_GET);
    func.setValueInInput(XML_LOIO, CLASS, objClass);
    func.setValueInInput(XML_LOIO, OBJID, objId);
    if (defaultOnly) {
      func.setValueInInput(DEFAULT_ONLY, FLAG_ON);
    }
    kwContext.setContextAsXml(func.getTableElement(CONTEXT));
    func.execFunc(jcoClient);

    // Errors are read from the ERR_MSG structure here instead of the ERROR_MSG structure the other
    // methods use.
    checkAbapErrorMsg(func, ERR_MSG);

    List items = func.getTableItems(XSLT_LOIOS);
    int len = items.size();

    Iterator iterator = items.iterator();
    // Keyed by transformation id, so several rows for the same id collapse into the last one, and
    // HashMap gives the returned array no defined order.
    java.util.Map xslts = new HashMap();
    for (int i = 0; i < len; i++) {
      Element elem = (Element) iterator.next();
      String name = func.getValueAsString(elem, NAME);
      if (name.equals(XSLT_DEST_FORMAT)) {
        String loio = func.getValueAsString(elem, OBJID);
        String loioClass = func.getValueAsString(elem, CLASS);
        String value = func.getValueAsString(elem, VALUE);
        xslts.put(loio, new KwTransformationObject(loioClass, loio, value));
      }
    }

    return (KwTransformationObject[]) xslts.values().toArray(new KwTransformationObject[0]);
  }

  /**
   * Transforms an xml loio with the given xslt.
   * 
   * @return transformed content, or null if the result is not binary
   * @throws GeneralSecurityException
   */
  public static byte[] transformXmlLoio(String poolName, JCO.Client jcoClient, String objClass, String objId, String xslClass, String xslId,
      boolean resolveEntities, boolean entityToXLink, KwUser kwUser) throws GeneralSecurityException {
    XmlR3Func func = new XmlR3Func(poolName, jcoClient, IWB_XSERVICE_GET_CONTENT);

    func.setValueInInput(ROOT_LOIO, CLASS, objClass);
    func.setValueInInput(ROOT_LOIO, OBJID, objId);

    func.setValueInInput(XSLT_LOIO, CLASS, xslClass);
    func.setValueInInput(XSLT_LOIO, OBJID, xslId);

    // Both booleans become flag inputs: resolveEntities selects FLAG_ON or FLAG_OFF for
    // RESOLUTION_MODE, entityToXLink selects LINK_MODE_XLINK or LINK_MODE_ENTITY.
    if (resolveEntities) {
      func.setValueInInput(RESOLUTION_MODE, FLAG_ON);
    } else {
      func.setValueInInput(RESOLUTION_MODE, FLAG_OFF);
    }

    if (entityToXLink) {
      func.setValueInInput(LINK_MODE, LINK_MODE_XLINK);
    } else {
      func.setValueInInput(LINK_MODE, LINK_MODE_ENTITY);
    }

    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(func.getTableElement(CONTEXT), kwUser.getUserName());
    // No error-structure check runs after this call.
    func.execFunc(jcoClient);

    byte[] result = null;
    // RESULT is returned only when it is a byte array; any other type, or null, yields null.
    Object funcResult = func.getValueFromOutputAsObject(RESULT);
    if (funcResult instanceof byte[]) {
      result = (byte[]) funcResult;
    }
    return result;
  }

  /**
   * Compose XML document.
   * 
   * @param objClass
   *          - info obj class
   * @param objId
   *          - info obj id
   * @param resolveEntities
   *          - if true, resolve entities
   * @param entityToXLink
   *          - if true convert entities to xlinks
   * @param kwUser
   * @return composed document, or null if the result is not binary
   * 
   */
  public static byte[] composeXmlLoio(String poolName, JCO.Client jcoClient, String objClass, String objId, boolean resolveEntities,
      boolean entityToXLink, KwUser kwUser) throws GeneralSecurityException {
    XmlR3Func func = new XmlR3Func(poolName, jcoClient, XML_LOIO_COMPOSE_FUNC);

    func.setValueInInput(LOIO_ID, CLASS, objClass);
    func.setValueInInput(LOIO_ID, OBJID, objId);

    if (resolveEntities) {
      func.setValueInInput(RESOLUTION_MODE, FLAG_ON);
    } else {
      func.setValueInInput(RESOLUTION_MODE, FLAG_OFF);
    }

    if (entityToXLink) {
      func.setValueInInput(LINK_MODE, LINK_MODE_XLINK);
    } else {
      func.setValueInInput(LINK_MODE, LINK_MODE_ENTITY);
    }

    // Unlike transformXmlLoio, DTD entity resolution is always switched on here, whatever the two
    // boolean arguments say.
    func.setValueInInput(X_RESOLVE_DTD_ENTITIES, FLAG_ON);

    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(func.getTableElement(CONTEXT), kwUser.getUserName());
    func.execFunc(jcoClient);

    byte[] result = null;
    // As in transformXmlLoio, a RESULT that is not a byte array gives null.
    Object funcResult = func.getValueFromOutputAsObject(RESULT);
    if (funcResult instanceof byte[]) {
      result = (byte[]) funcResult;
    }
    return result;
  }

  /**
   * Adds the children of rootNode found in the STRUCTURE_INFO table of entryStructure.
   */
  private static void addStructureToFolder(JCO.Client jcoClient, KwNavigation rootNode, int seqNum, Document entryStructure,
      KwNodeManager nodeMan, KwObjectClass objectClass, String language, String context) {
    Element itemElement = null;
    Element tableContents = null;
    List itemList = null;
    String nodeLevel = null;
    String objId = rootNode.getObjId();
    // Same steps as addChildrenToRoot but on STRUCTURE_INFO: the root row's level plus one is the
    // child level, and the scan starts at list position 1.
    itemElement = JcoXml.getItem(entryStructure, STRUCTURE_INFO, OBJID, objId);
    if (itemElement == null)
      throw new java.lang.NullPointerException("KwGetData, getChildNodes: Unkown object id: " + objId);
    nodeLevel = JcoXml.getFieldValueFromItem(itemElement, NODE_LEVEL);
    int childLevel = Integer.parseInt(nodeLevel) + 1;
    tableContents = JcoXml.getTableElement(entryStructure, STRUCTURE_INFO);
    itemList = DOMUtil.getChildElements(tableContents, "item");
    addChildren(itemList, 1, rootNode, childLevel, nodeMan, objectClass, language, context);
  }

  /**
   * Adds the children of rootNode found in the FILE_CONTENT_ASCII table of entryStructure (KW Net structure).
   */
  private static void addStructureToFolderKWNET(JCO.Client jcoClient, KwNavigation rootNode, int seqNum, Document entryStructure,
      KwNodeManager nodeMan, KwObjectClass objectClass, int nodeLevel, String language, String context) {
    Element itemElement = null;
    Element tableContents = null;
    List itemList = null;
    // seqNum is turned into a row index only to check that the row exists; with seqNum 2 that is
    // row 1. The fetched item is not used further.
    int itemNumber = seqNum - 1;
    itemElement = JcoXml.getItem(entryStructure, FILE_CONTENT_ASCII, itemNumber);
    if (itemElement == null)
      throw new java.lang.NullPointerException("KwGetData, getChildNodes: Item not found: " + itemNumber);
    // The child level comes from the nodeLevel argument rather than from a stored row.
    int childLevel = nodeLevel + 1;
    tableContents = JcoXml.getTableElement(entryStructure, FILE_CONTENT_ASCII);
    itemList = DOMUtil.getChildElements(tableContents, "item");
    // Scanning starts at the fixed list position 2, not at a position derived from seqNum.
    addChildrenKWNET(itemList, 2, rootNode, childLevel, nodeMan, objectClass, language, context);
  }

  /**
   * Returns the lists of extensions, languages and countries for a context.
   */
  public static KwCtxtInfo getCtxtInfo(String poolName, JCO.Client jcoClient, String lang) throws GeneralSecurityException {
    XmlR3Func getCtxtInfo = new XmlR3Func(poolName, jcoClient, IWB_IF_CONTEXT_INFOS_GET);
    Element cInfotab = null;
    Element itemElem = null;
    List exts = new ArrayList();
    List langs = new ArrayList();
    List cntrs = new ArrayList();
    String id, rel, name, value;
    boolean addRelease;

    getCtxtInfo.setValueInInput("LANGU", lang);

    getCtxtInfo.execFunc(jcoClient);
    // An error structure without the OK code throws before any of the three tables is read.
    checkAbapErrorMsg(getCtxtInfo);

    // Extensions
    cInfotab = getCtxtInfo.getTableElement("EXTENSIONS_WITH_DESCRIPTION");
    NodeList nl = cInfotab.getElementsByTagName("item");
    int nlLength = nl.getLength();
    for (int i = 0; i < nlLength; i++) {
      addRelease = false;
      itemElem = (Element) nl.item(i);
      id = JcoXml.getFieldValueFromItem(itemElem, "ID");
      rel = JcoXml.getFieldValueFromItem(itemElem, "REL");
      // Extension ids are padded with spaces or cut to exactly ten characters so that id plus
      // release forms a fixed-width key. Example: id "ABC" and release "46" give a name of "ABC",
      // seven spaces and "46", with " 46" also appended to the text; an empty or null id becomes
      // ten spaces and the text stays bare.
      if (id == null || id.length() == 0) {
        id = "          ";
      } else {
        // Inserting the id in front of ten spaces and keeping the first ten characters both pads
        // short ids and truncates ids longer than ten.
        StringBuffer sbuf = new StringBuffer("          ");
        sbuf.insert(0, id);
        id = sbuf.substring(0, 10);
        addRelease = true;
      }
      // The release is always part of the name, even when the id was empty.
      name = id + rel;
      if (addRelease) {
        value = JcoXml.getFieldValueFromItem(itemElem, TEXT) + " " + rel;
      } else {
        value = JcoXml.getFieldValueFromItem(itemElem, TEXT);
      }
      exts.add(new KwCtxtInfoElem(name, value));
    }

    // Languages
    cInfotab = getCtxtInfo.getTableElement("LANGUAGES_WITH_DESCRIPTION");
    // Each language row maps its SPRAS code to its TEXT.
    nl = cInfotab.getElementsByTagName("item");
    nlLength = nl.getLength();
    for (int i = 0; i < nlLength; i++) {
      itemElem = (Element) nl.item(i);
      name = JcoXml.getFieldValueFromItem(itemElem, "SPRAS");
      value = JcoXml.getFieldValueFromItem(itemElem, TEXT);
      langs.add(new KwCtxtInfoElem(name, value));
    }
    // Countries
    cInfotab = getCtxtInfo.getTableElement("COUNTRIES_WITH_DESCRIPTION");
    // Each country row maps its LAND1 code to its LANDX text.
    nl = cInfotab.getElementsByTagName("item");
    nlLength = nl.getLength();
    for (int i = 0; i < nlLength; i++) {
      itemElem = (Element) nl.item(i);
      name = JcoXml.getFieldValueFromItem(itemElem, "LAND1");
      value = JcoXml.getFieldValueFromItem(itemElem, "LANDX");
      cntrs.add(new KwCtxtInfoElem(name, value));
    }

    return new KwCtxtInfo(exts, langs, cntrs);
  }

  /**
   * Get values of custom property KW_SUP_AUTH_CHECK_FOR_DSP of all areas returns an properties list having the areas as keys, the property
   * value KW_SUP_AUTH_CHECK_FOR_DSP as value.
   * 
   * @param areaList
   * @return properties Example for output: area1 X area2 X
   */
  public static Properties getAreasWithoutLogin(List areaList, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    XmlR3Func getAreas = null;
    Element table = null;
    Element itemElem = null;
    int nlLength = 0;
    Properties areasWithoutLogin = new Properties(); // KW_SUP_AUTH_CHECK_FOR_DSP = 'X'
    Properties newItem = new Properties();
    int size = areaList.size();

    for (int i = 0; i < size; i++) {
      String areaName = (String) areaList.get(i);
      boolean withoutLogin = false;

      // A fresh function per area, so one call never carries rows from another area.
      getAreas = new XmlR3Func(poolName, jcoClient, SDOK_M_ENTS_PROPS_GET);
      // The language input is fixed to DE for every area, whatever the caller's language.
      getAreas.setValueInInput(LANGUAGE, "DE");
      getAreas.setValueInInput("X_CUSTOM", "X");

      table = getAreas.getTableElement(ENTITIES);
      newItem.setProperty(TYPE, "M"); // m = DocuSpace
      newItem.setProperty(ENTITY, areaName);
      // Each area is requested as a single entity of type M at version 0, with only the
      // KW_SUP_AUTH_CHECK_FOR_DSP custom property asked for; newItem is cleared after each append
      // so the entity row and the attribute row share no fields.
      newItem.setProperty("VERSION", "0");
      getAreas.appendItem(table, newItem);
      newItem.clear();

      table = getAreas.getTableElement(ATTRIBUTES);
      newItem.setProperty(NAME, KW_SUP_AUTH_CHECK_FOR_DSP);
      getAreas.appendItem(table, newItem);
      newItem.clear();

      getAreas.execFunc(jcoClient);

      table = getAreas.getTableElement(ENTSPROPS);
      NodeList nl = table.getElementsByTagName("item");
      nlLength = nl.getLength();
      if (nlLength > 0) {
        // Exactly one returned row counts, and its PROP_VALUE must equal X ignoring case. Several
        // rows are logged as a warning and leave the area out, as does no row at all.
        if (nlLength == 1) {
          itemElem = (Element) nl.item(0);
          String value = JcoXml.getFieldValueFromItem(itemElem, PROP_VALUE);
          if (value.equalsIgnoreCase("X")) {
            withoutLogin = true; // Property found
          }
        } else { // more than one result
          log.warningT(trc, "kwGetData: SDOK_MC_ENTS_PROPS_GET returns more than one result for " + areaName
              + " The settings have been ignored.");
        }
      }
      // Only areas with the flag appear in the result, each mapped to "X"; an empty Properties
      // means no area matched.
      if (withoutLogin) {
        areasWithoutLogin.setProperty(areaName, "X");
      }
    }
    return areasWithoutLogin;
  }

  /**
   * Starts the simple search in the KW and returns up to ten results with class, id, description and rank.
   * 
   * @param srchString
   *          Search simple string
   */
  public static List doSimpleSrch(String poolName, JCO.Client jcoClient, KwContext userContext,
      String language, String area, String srchString, boolean featList) throws GeneralSecurityException {

    ArrayList srchRes = new ArrayList();
    KwSrchResult kwSrchRes = null;
    XmlR3Func srchFunc = null;
    Element tableHypLinks = null;
    Element tableProps = null;
    NodeList nl = null;
    NodeList nlProps = null;
    int nlSize = 0;
    int nlPropSize = 0;
    int j = 0;
    int i = 0;
    Element itemElem = null;
    Element propElem = null;
    String url = null;
    String objClass = null;
    String objId = null;
    String phioObjId = null;
    String desc = null;
    String rank = null;
    // Result URLs must contain this relative prefix followed by the class, a tilde and the object
    // id.
    String firstPart = "../../KW/";
    int startObjCl = -1;
    int posTilde = -1;
    boolean found = false;

    if (jcoClient == null) {
      throw new NullPointerException("Class KwGetData, doSimpleSrch: JCO client is null!");
    }

    srchFunc = new XmlR3Func(poolName, jcoClient, SIW_INDEX_COMBINED_SEARCH);
    userContext.setContextAsXml(srchFunc.getTableElement(CONTEXT));
    srchFunc.setValueInInput(AREA, area);
    srchFunc.setValueInInput("QUERY_STRING", srchString);
    srchFunc.setValueInInput(LANGUAGE, language);
    // Hits 1 to 10 are requested, written as ten-digit zero-padded numbers.
    srchFunc.setValueInInput("FROM_HIT", "0000000001");
    srchFunc.setValueInInput("NO_OF_HITS", "0000000010");
    // GET_FEATURES is always sent empty.
    srchFunc.setValueInInput("GET_FEATURES", "");

    srchFunc.execFunc(jcoClient);

    tableHypLinks = srchFunc.getTableElement("HYPERLINKS");
    tableProps = srchFunc.getTableElement("PROPERTIES");

    nl = tableHypLinks.getElementsByTagName("item");
    nlSize = nl.getLength();

    for (i = 0; i < nlSize; i++) {
      itemElem = (Element) nl.item(i);
      url = JcoXml.getFieldValueFromItem(itemElem, "URL");
      // Extract object class and object id from the URL
      startObjCl = url.indexOf(firstPart);
      posTilde = url.indexOf("~", startObjCl + firstPart.length());
      // Example: a URL containing "../../KW/CL~" followed by a 32-character id gives class CL and
      // that id. The id is always cut at exactly 32 characters after the tilde, so a shorter
      // remainder throws StringIndexOutOfBoundsException.
      objClass = url.substring(startObjCl + firstPart.length(), posTilde);
      objId = url.substring(posTilde + 1, posTilde + 1 + 32);

      phioObjId = JcoXml.getFieldValueFromItem(itemElem, "OBJID");
      // Find Description in Properties
      nlProps = tableProps.getElementsByTagName("item");
      // The hit's phio id links it to its rows in PROPERTIES, compared ignoring case.
      nlPropSize = nlProps.getLength();
      // Search for property with same phio id
      for (j = 0, found = false; j < nlPropSize && !found; j++) {
        propElem = (Element) nlProps.item(j);
        if (phioObjId.equalsIgnoreCase(JcoXml.getFieldValueFromItem(propElem, "OBJID"))) {
          found = true;
        }
      }
      // The first PROPERTIES row for the phio is taken as the description and removed, so the next
      // search for the same id finds the following row, which is taken as the rank. The
      // description must therefore be the first row for a phio and the rank the next.
      if (found) {
        desc = JcoXml.getFieldValueFromItem(propElem, "VALUE");
        tableProps.removeChild(propElem);
      } else {
        // A hit without matching rows aborts the whole search with NullPointerException, and
        // results gathered so far are lost.
        throw new java.lang.NullPointerException("No Properties for phio " + phioObjId + " found");
      }
      // Find Ranking in Properties
      nlProps = tableProps.getElementsByTagName("item");
      // The list is re-read after the removal so the rank search sees the table without the
      // description row.
      nlProps.getLength();
      // Search for property with same phio id
      for (j = 0, found = false; j < nlPropSize && !found; j++) {
        propElem = (Element) nlProps.item(j);
        if (phioObjId.equalsIgnoreCase(JcoXml.getFieldValueFromItem(propElem, "OBJID"))) {
          found = true;
        }
      }
      if (found) {
        rank = JcoXml.getFieldValueFromItem(propElem, "VALUE");
        tableProps.removeChild(propElem);
      } else {
        throw new java.lang.NullPointerException("No Properties for phio " + phioObjId + " found");
      }
      // One result per hyperlink, in table order.
      kwSrchRes = new KwSrchResult(objClass, objId, desc, rank);
      srchRes.add(kwSrchRes);
    }
    return srchRes;
  }

  /**
   * Reads the parent folders of the node and all its descendants and adds them as folder info to the nodes.
   */
  public static void getParentFolders(String poolName, JCO.Client jcoClient, KwNavigation kwNav) throws GeneralSecurityException {
    // All ids of the subtree are sent in one call, so a single round trip covers the whole tree.
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECTS_FOLDERS_GET);

    Element infoObjs = r3Func.getTableElement(INFO_OBJECTS);
    Element result = null;
    KwNavigation actNode = null;
    Properties newItem = new Properties();
    String infoObjId = null;
    String folderObjId = null;
    String folderObjClass = null;

    // Fill table
    setInfoObjects(r3Func, infoObjs, kwNav, newItem);

    // Execute r3Func
    r3Func.execFunc(jcoClient);

    // Each RESULT row links one info object id to one folder; a node in several folders receives
    // several addFolderInfo calls.
    result = r3Func.getTableElement(RESULT);
    NodeList nl = result.getElementsByTagName("item");
    int length = nl.getLength();
    for (int i = 0; i < length; i++) {
      infoObjId = JcoXml.getFieldValueFromItem((Element) nl.item(i), IO_ID); // info_object_id;
      folderObjId = JcoXml.getFieldValueFromItem((Element) nl.item(i), FLDR_ID); // object_id;
      folderObjClass = JcoXml.getFieldValueFromItem((Element) nl.item(i), FLDR_CLASS); // object_class;

      // Rows for ids that getKwNode does not find under kwNav are ignored.
      actNode = kwNav.getKwNode(infoObjId);
      if (actNode != null) {
        actNode.addFolderInfo(folderObjClass, folderObjId);
      }
    }
  }

  /**
   * Recursively fills the info object table with the node and all its descendants.
   */
  private static void setInfoObjects(XmlR3Func r3Func, Element infoObjTable, KwNavigation kwNav, Properties newItem) {
    KwNavigation child = null;
    List childNodes = null;
    int size;

    // Preorder: the node's row is appended before those of its children, depth first. newItem is
    // cleared first so no field of the previously appended node remains.
    newItem.clear();
    newItem.setProperty(CLASS, kwNav.getObjClass());
    newItem.setProperty(OBJID, kwNav.getObjId());
    r3Func.appendItem(infoObjTable, newItem);

    if (kwNav.hasChildren()) {
      childNodes = kwNav.getChildren();
      size = childNodes.size();

      for (int i = 0; i < size; i++) {
        child = (KwNavigation) childNodes.get(i);
        setInfoObjects(r3Func, infoObjTable, child, newItem);
      }
    }
  }

  /**
   * Call Function to get property iwb_level and removes incorrectly set nodes.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   * @param tableContents
   * 
   */
  private static void addIwbLevel(String poolName, JCO.Client jcoClient, KwUser kwUser, Element tableContents)
      throws GeneralSecurityException {
    // Called from getFolders after IWB_FOLDER_INFO_OBJECTS_GET; it edits that call's INFO_OBJECTS
    // table in place.
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, IWB_IF_INFO_OBJECTS_PROPS_GET);
    Element reqPropTable = r3Func.getTableElement(REQUESTED_PROPERTIES);
    Element infoObjTable = r3Func.getTableElement(INFO_OBJECTS);
    Element propTable = null;
    Element itemElem = null;
    Element loioElem = null;
    Node parent = null;
    String objClass = null;
    String objId = null;
    NodeList nl = tableContents.getElementsByTagName("item");
    NodeList nlTab = null;
    int length = nl.getLength();
    Properties newValues = new Properties();
    String iwbLevel = null;
    boolean found = false;

    // setContext
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());

    // Only IWB_LEVEL is requested, for every object currently in tableContents.
    newValues.setProperty(NAME, "IWB_LEVEL");
    r3Func.appendItem(reqPropTable, newValues);
    newValues.clear();
    for (int i = 0; i < length; i++) {
      itemElem = (Element) nl.item(i);
      objClass = JcoXml.getFieldValueFromItem(itemElem, CLASS);
      objId = JcoXml.getFieldValueFromItem(itemElem, OBJID);
      newValues.setProperty(CLASS, objClass);
      newValues.setProperty(OBJID, objId);
      r3Func.appendItem(infoObjTable, newValues);
      newValues.clear();
    }
    // Execute r3Func
    r3Func.execFunc(jcoClient);

    // A failed property call throws before tableContents is changed.
    checkAbapErrorMsg(r3Func);

    propTable = r3Func.getTableElement(PROPERTIES);
    nl = propTable.getElementsByTagName("item");

    // Run through properties. If no IWB_LEVEL is found remove node
    for (int i = 0; i < length; i++) {
      itemElem = (Element) nl.item(i);
      iwbLevel = JcoXml.getFieldValueFromItem(itemElem, VALUE);
      // The PROPERTIES rows are walked with the count of objects sent. A blank or missing VALUE
      // leads to removal of the first tableContents item with the same OBJID.
      if (iwbLevel == null || iwbLevel.trim().length() == 0) {
        objId = JcoXml.getFieldValueFromItem(itemElem, OBJID);
        // The item list is fetched again for every removal, because earlier removals change the
        // table.
        nlTab = tableContents.getElementsByTagName("item");
        found = false;
        int nlTabLen = nlTab.getLength();
        for (int j = 0; j < nlTabLen && !found; j++) {
          loioElem = (Element) nlTab.item(j);
          if (objId.equals(JcoXml.getFieldValueFromItem(loioElem, OBJID))) {
            found = true;
          }
        }
        if (found) {
          parent = loioElem.getParentNode();
          parent.removeChild(loioElem);
        } else {
          // A blank-level object with no matching item in tableContents raises
          // NullPointerException.
          throw new java.lang.NullPointerException("Can't happen");
        }
      }
    }
  }

  /**
   * Returns an array of the phio classes of a loio class.
   * 
   * @param poolName
   * @param jcoClient
   * @param loioCl
   *          loio classname
   * @return phio classes of loio class
   * @throws GeneralSecurityException
   */
  public static String[] getPhioClassesFromLoioClass(String poolName, JCO.Client jcoClient, String loioCl)
      throws GeneralSecurityException {
    String[] result = null;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_CLASS_PARTNERS_GET);
    // Class partners are asked for over the LOGOBJECT relation with the loio class as target; each
    // FROM_CLASS in the result is collected.
    r3Func.setValueInInput(RELATION_CLASS, LOGOBJECT);
    r3Func.setValueInInput(TO_CLASS, loioCl);

    r3Func.execFunc(jcoClient);

    Element table = r3Func.getTableElement(CLASS_COMBINATIONS);
    NodeList nl = table.getElementsByTagName("item");
    int size = nl.getLength();
    // null, not an empty array, when the class has no partners.
    if (size > 0) {
      result = new String[size];
      for (int i = 0; i < size; i++) {
        Element item = (Element) nl.item(i);
        result[i] = r3Func.getValueAsString(item, FROM_CLASS);
      }
    }
    return result;
  }

  /**
   * Checks if the class has the property IWB_CLASS_ROLE with the value role.
   * 
   * @param poolName
   * @param jcoClient
   * @param objCl
   * @param role
   *          expected value of IWB_CLASS_ROLE
   * @return true if class has the role, otherwise false
   * @throws GeneralSecurityException
   */
  public static boolean isClassInRole(String poolName, JCO.Client jcoClient, String objCl, String role) throws GeneralSecurityException {
    boolean result = false;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_CLASS_PROPERTIES_GET);
    r3Func.setValueInInput(CLASS, objCl);
    r3Func.execFunc(jcoClient);

    Element table = r3Func.getTableElement(PROPERTIES);
    NodeList nl = table.getElementsByTagName("item");
    int size = nl.getLength();
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        Element item = (Element) nl.item(i);
        String propName = r3Func.getValueAsString(item, NAME);
        String propValue = r3Func.getValueAsString(item, VALUE);
        // Stops at the first IWB_CLASS_ROLE row whose value equals role exactly; the comparison is
        // case-sensitive, and IWB_CLASS_ROLE rows with other values are skipped.
        if (IWB_CLASS_ROLE.equals(propName) && role.equals(propValue)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Get configured area templates.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   * @param areaName
   * @return area templates
   * @throws GeneralSecurityException
   */
  public static KwAreaTemplate[] getAreaTemplates(String poolName, JCO.Client jcoClient, KwUser kwUser, String areaName)
      throws GeneralSecurityException {
    KwAreaTemplate[] result = null;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_AREA_TEMPLATES_GET);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    r3Func.setValueInInput(AREA, areaName);

    r3Func.execFunc(jcoClient);

    checkAbapErrorMsg(r3Func);

    Element templateTable = r3Func.getTableElement(TEMPLATES);
    NodeList nl = templateTable.getElementsByTagName("item");
    int size = nl.getLength();
    // null when the area has no templates; otherwise one KwAreaTemplate per row in row order, with
    // all six fields taken as strings.
    if (size > 0) {
      result = new KwAreaTemplate[size];
      for (int i = 0; i < size; i++) {
        Element item = (Element) nl.item(i);
        String loioClass = r3Func.getValueAsString(item, LOIO_CLASS);
        String loioId = r3Func.getValueAsString(item, LOIO_ID);
        String phioClass = r3Func.getValueAsString(item, PHIO_CLASS);
        String phioId = r3Func.getValueAsString(item, PHIO_ID);
        String propName = r3Func.getValueAsString(item, NAME);
        String propValue = r3Func.getValueAsString(item, VALUE);

        result[i] = new KwAreaTemplate(loioClass, loioId, phioClass, phioId, propName, propValue);
      }
    }
    return result;
  }

  /**
   * Get allowed topic classes for a structure or folder.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   * @param objClass
   * @param objId
   * @return topic classes
   * @throws GeneralSecurityException
   */
  public static KwTopicClass[] getTopicClasses(String poolName, JCO.Client jcoClient, KwUser kwUser, String objClass, String objId)
      throws GeneralSecurityException {
    KwTopicClass[] result = null;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_MODE_CLASSES_GET);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    r3Func.setValueInInput(MODE, MODE_CREATE);
    r3Func.setValueInInput(STRUCT_OR_FOLDER, CLASS, objClass);
    r3Func.setValueInInput(STRUCT_OR_FOLDER, OBJID, objId);

    r3Func.execFunc(jcoClient);

    checkAbapErrorMsg(r3Func);

    Element templateTable = r3Func.getTableElement(TOPIC_CLASSES);
    NodeList nl = templateTable.getElementsByTagName("item");
    int size = nl.getLength();
    // null when no row comes back; otherwise one KwTopicClass per row in row order.
    if (size > 0) {
      result = new KwTopicClass[size];
      for (int i = 0; i < size; i++) {
        Element item = (Element) nl.item(i);
        String topicClass = r3Func.getValueAsString(item, CLASS);
        String description = r3Func.getValueAsString(item, DESCR);
        String srcFormat = r3Func.getValueAsString(item, SRC_FORMAT);

        result[i] = new KwTopicClass(topicClass, description, srcFormat);
      }
    }
    return result;
  }

  /**
   * Get property meta data for create.
   */
  public static KwIOProperty[] getPropertiesForCreate(String poolName, JCO.Client jcoClient, KwUser kwUser, String loioClass,
      String loioId, String phioClass, String phioId) throws GeneralSecurityException {
    // Create uses MODE_QUERY and never adds the released-state context entry.
    return getProperties(poolName, jcoClient, kwUser, loioClass, loioId, phioClass, phioId, MODE_QUERY, false);
  }

  /**
   * Get property meta data for display. If setIwbState is true, the released state is set in the context.
   */
  public static KwIOProperty[] getPropertiesForDisplay(String poolName, JCO.Client jcoClient, KwUser kwUser, String loioClass,
      String loioId, String phioClass, String phioId, boolean setIwbState) throws GeneralSecurityException {
    // Display uses MODE_ATTR and passes setIwbState through.
    return getProperties(poolName, jcoClient, kwUser, loioClass, loioId, phioClass, phioId, MODE_ATTR, setIwbState);
  }

  /**
   * Get property meta data for edit (assuming, that user has the necessary authorizations).
   */
  public static KwIOProperty[] getPropertiesForEdit(String poolName, JCO.Client jcoClient, KwUser kwUser, String loioClass, String loioId,
      String phioClass, String phioId) throws GeneralSecurityException {
    // Edit uses MODE_EDIT and never adds the released-state context entry.
    return getProperties(poolName, jcoClient, kwUser, loioClass, loioId, phioClass, phioId, MODE_EDIT, false);
  }

  /**
   * Get property meta data for create, display or edit (assuming, that user has the necessary authorizations).
   */
  public static KwIOProperty[] getProperties(String poolName, JCO.Client jcoClient, KwUser kwUser, String loioClass, String loioId,
      String phioClass, String phioId, String mode, boolean setIwbState) throws GeneralSecurityException {
    KwIOProperty[] props = null;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_PROP_REQUEST);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    // setIwbState adds further context entries to the same CONTEXT table after the user context.
    if (setIwbState) {
      kwUser.getContext().setCtxAsXmlIwbStateReleased(r3Func.getTableElement(CONTEXT));
    }
    // The loio and phio pairs are each sent only when both halves are non-null; either or both may
    // be absent.
    if (loioClass != null && loioId != null) {
      r3Func.setValueInInput(LOIO_PHIO, LOIO_CLASS, loioClass);
      r3Func.setValueInInput(LOIO_PHIO, LOIO_ID, loioId);
    }
    if (phioClass != null && phioId != null) {
      r3Func.setValueInInput(LOIO_PHIO, PHIO_CLASS, phioClass);
      r3Func.setValueInInput(LOIO_PHIO, PHIO_ID, phioId);
    }
    r3Func.setValueInInput(MODE, mode);

    r3Func.execFunc(jcoClient);

    checkAbapErrorMsg(r3Func);

    Element propTable = r3Func.getTableElement(PROP_META);
    Map propsMap = null;
    Map lookup = null;
    // A missing PROP_META table leaves propsMap null, so the method returns null.
    if (propTable != null) {
      NodeList nl = propTable.getElementsByTagName("item");
      int size = nl.getLength();
      for (int i = 0; i < size; i++) {
        KwIOProperty prop = null;
        Element propElem = (Element) nl.item(i);

        String name = r3Func.getValueAsString(propElem, PROP_NAME);
        String sortFactor = r3Func.getValueAsString(propElem, SORTING);
        // A missing sort factor becomes "0000". Example: SORTING "0010" and name TITLE give key
        // "0010TITLE"; an empty SORTING gives "0000TITLE", which sorts ahead of it in the TreeMap.
        if (sortFactor == null || sortFactor.length() == 0) {
          sortFactor = "0000";
        }
        String key = sortFactor + name;
        String value = r3Func.getValueAsString(propElem, PROP_VALUE);
        if (value == null) {
          value = "";
        }
        String unique = r3Func.getValueAsString(propElem, X_UNIQUE);
        boolean blnUnique = unique != null && unique.equals(FLAG_ON);

        // A new property is built for a unique row, the first row, or a key not seen yet;
        // otherwise the row adds one more value to the existing property. A unique row whose key
        // is already present replaces the earlier property in both maps.
        if (blnUnique || propsMap == null || ((prop = (KwIOProperty) propsMap.get(key)) == null)) {
          String desc = r3Func.getValueAsString(propElem, FIELD_TEXT);
          if (desc == null) {
            desc = "";
          }

          String maintain = r3Func.getValueAsString(propElem, X_MAINTAIN);
          boolean blnMaintain = maintain != null && maintain.equals(FLAG_ON);
          String hidden = r3Func.getValueAsString(propElem, X_HIDDEN);
          boolean blnHidden = hidden != null && hidden.equals(FLAG_ON);
          String index = r3Func.getValueAsString(propElem, X_INDEX);
          boolean blnIndex = index != null && index.equals(FLAG_ON);
          String date = r3Func.getValueAsString(propElem, X_TSTMP);
          boolean blnDate = date != null && date.equals(FLAG_ON);
          String mandatory = r3Func.getValueAsString(propElem, X_OBLIGAT);
          boolean blnMandatory = mandatory != null && mandatory.equals(FLAG_ON);
          String isLoio = r3Func.getValueAsString(propElem, X_LOIO);
          boolean blnIsLoio = isLoio != null && isLoio.equals(FLAG_ON);
          String len = r3Func.getValueAsString(propElem, PROP_LENG);
          // PROP_LENG is trimmed and parsed; a non-numeric length throws NumberFormatException.
          int intLen = Integer.parseInt(len.trim());

          prop = new KwIOProperty(name, desc, value, sortFactor);
          prop.setUnique(blnUnique);
          prop.setMaintainable(blnMaintain);
          prop.setHidden(blnHidden);
          prop.setIndexRelevant(blnIndex);
          prop.setDate(blnDate);
          prop.setMandatory(blnMandatory);
          prop.setLoioAttr(blnIsLoio);
          prop.setLength(intLen);

          // Both maps are created together with the first property, so propsMap being null also
          // marks an empty result.
          if (propsMap == null) {
            propsMap = new TreeMap();
            lookup = new HashMap();
          }
          // propsMap orders properties by sort key for the returned array, while lookup finds them
          // by bare name for the value-range pass.
          propsMap.put(key, prop);
          lookup.put(name, prop);
        } else {
          prop.addValue(value);
        }
      }
    }
    if (propsMap != null) {
      Element rangeTable = r3Func.getTableElement(PROP_VALUERANGE);
      if (rangeTable != null) {
        NodeList nl = rangeTable.getElementsByTagName("item");
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
          Element propElem = (Element) nl.item(i);
          String name = r3Func.getValueAsString(propElem, NAME);
          KwIOProperty prop = (KwIOProperty) lookup.get(name);
          // Value ranges are attached only to maintainable properties, and only rows with both
          // VALUE and DESCR present are added.
          if (prop != null && prop.isMaintainable()) {
            String value = r3Func.getValueAsString(propElem, VALUE);
            String desc = r3Func.getValueAsString(propElem, DESCR);
            if (value != null && desc != null) {
              prop.addValueRangeValue(value, desc);
            }
          }
        }
      }
    }

    // null rather than an empty array when no property was read.
    if (propsMap != null && propsMap.size() > 0) {
      props = (KwIOProperty[]) propsMap.values().toArray(new KwIOProperty[0]);
    }
    return props;
  }

  /**
   * Get access info for information object.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   * @param objClass
   * @param objId
   * @param setIwbState
   *          if true, additional context settings are passed to the function
   **/
  public static KwIOAccessInfo getAccessInfoOfLoio(String poolName, JCO.Client jcoClient, KwUser kwUser, String objClass, String objId,
      boolean setIwbState) throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_FEEDBACK_EMAIL_GET);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    if (setIwbState) {
      // setIwbState adds one more context entry after the user context.
      kwUser.getContext().setCtxAsXmlTmpKtX(r3Func.getTableElement(CONTEXT));
    }
    r3Func.setValueInInput(INFO_OBJECT, CLASS, objClass);
    r3Func.setValueInInput(INFO_OBJECT, OBJID, objId);

    r3Func.execFunc(jcoClient);

    checkAbapErrorMsg(r3Func);

    // Each missing output becomes an empty string, so KwIOAccessInfo never receives null for these
    // four fields.
    String title = r3Func.getValueFromOutputAsString(TITLE);
    if (title == null) {
      title = "";
    }
    String email = r3Func.getValueFromOutputAsString(SMTPADR);
    if (email == null) {
      email = "";
    }
    String kwLink = r3Func.getValueFromOutputAsString(KWLINK_URL);
    if (kwLink == null) {
      kwLink = "";
    }
    String relUrl = r3Func.getValueFromOutputAsString(RELATIVE_URL);
    if (relUrl == null) {
      relUrl = "";
    }

    KwIOAccessInfo info = new KwIOAccessInfo(title, email, kwLink, relUrl);
    return info;
  }

  /**
   * Get phio download information for access info of a phio loio combination and enrich access info object.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   * @param objClass
   * @param objId
   * @param info
   * @throws GeneralSecurityException
   */
  public static void addDownloadUrl(String poolName, JCO.Client jcoClient, KwUser kwUser, String objClass, String objId, KwIOAccessInfo info)
      throws GeneralSecurityException {
    // A null info returns before any backend call.
    if (info == null) {
      return;
    }

    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_EDIT_REQUEST);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    r3Func.setValueInInput(INFO_OBJECT, CLASS, objClass);
    r3Func.setValueInInput(INFO_OBJECT, OBJID, objId);
    r3Func.setValueInInput(MODE, MODE_QUERY);

    r3Func.execFunc(jcoClient);
    checkAbapErrorMsg(r3Func);

    Element urlTable = r3Func.getTableElement(PHIO_COMPURLS);
    if (urlTable != null) {
      NodeList nl = urlTable.getElementsByTagName("item");
      int size = nl.getLength();
      for (int i = 0; i < size; i++) {
        Element urlElem = (Element) nl.item(i);
        String compName = r3Func.getValueAsString(urlElem, COMPONENT);
        String compUrl = r3Func.getValueAsString(urlElem, URL);
        // The URL slots are sized once, from the row count, on the first row; an empty or missing
        // table leaves them uninitialised.
        if (!info.areDownloadUrlsInited()) {
          info.initDownloadUrls(size);
        }
        // Row i fills slot i, so slots follow the table order.
        info.setDownloadUrl(i, compName, compUrl);
      }
    }
  }

  /**
   * Get phio download information for access info of a phio loio combination and enrich access info object.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   * @param objClass
   * @param objId
   * @param info
   * @param setIwbState
   *          true for direct access
   * @throws GeneralSecurityException
   */
  public static void addDownloadUrl1(String poolName, JCO.Client jcoClient, KwUser kwUser, String objClass, String objId, KwIOAccessInfo info,
      boolean setIwbState) throws GeneralSecurityException {
    if (info == null || kwUser == null) {
      return;
    }

    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_GET_PHIO_ACCESS);

    Element tabContext = r3Func.getTableElement(CONTEXT);
    KwContext kwContext = kwUser.getContext();
    String userName = kwUser.getUserName();

    // setIwbState decides which context variant is written; the phio role entry below is added in
    // both cases.
    if (setIwbState) {
      kwContext.setCtxAsXmlTmpIwbTaskRela(tabContext, userName);
    } else {
      kwContext.setCtxAsXmlTmpTaskTmpUser(tabContext, userName);
    }

    kwContext.setCtxAsXmlTmpPhioRoleSrc(r3Func.getTableElement(CONTEXT));
    r3Func.setValueInInput(LOIO_OBJECT_ID, CLASS, objClass);
    r3Func.setValueInInput(LOIO_OBJECT_ID, OBJID, objId);

    r3Func.execFunc(jcoClient);

    URL url = null;
    // Component rows come from COMPONENT_ACCESS, each giving a file name and an HTTP URI.
    Element elem = r3Func.getTableElement("COMPONENT_ACCESS");

    NodeList compsList = elem.getElementsByTagName("item");
    int size = compsList.getLength();

    for (int i = 0; i < size; i++) {
      Element urlElem = (Element) compsList.item(i);

      String compName = r3Func.getValueAsString(urlElem, FILE_NAME);
      String compUri = r3Func.getValueAsString(urlElem, "HTTP_URI");

      if (!info.areDownloadUrlsInited()) {
        info.initDownloadUrls(size);
      }

      // Only non-empty URIs that parse as java.net.URL are stored. A malformed one is traced at
      // severity 400 and its slot stays unset, so slot numbers still match row numbers.
      if (compUri != null && compUri.length() > 0) {
        try {
          url = new URL(compUri);
          info.setDownloadUrl(i, compName, url.toString());
        } catch (MalformedURLException ex) {
          trc.traceThrowableT(400, "addDownloadUrl1", ex);
        }
      }
    }
  }

  /**
   * Delete information object from folder.
   * 
   * @param poolName
   * @param jcoClient
   * @param objToDelete
   *          Info object to be deleted
   * @param objStruc
   *          KW folder or structure containing the information object to be deleted
   * @param kwUser
   *          Current user
   * @throws GeneralSecurityException
   */
  public static void delRequest(String poolName, JCO.Client jcoClient, KwInfoObject objToDelete, KwInfoObject objStruc, KwUser kwUser)
      throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_DEL_REQUEST);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    // The object to delete and the structure or folder it is removed from are both identified by
    // class and id.
    r3Func.setValueInInput(LOIO, CLASS, objToDelete.getObjClass());
    r3Func.setValueInInput(LOIO, OBJID, objToDelete.getObjId());

    r3Func.setValueInInput(STRUCT, CLASS, objStruc.getObjClass());
    r3Func.setValueInInput(STRUCT, OBJID, objStruc.getObjId());

    // Success returns nothing; failure surfaces only as the exception from checkAbapErrorMsg.
    r3Func.execFunc(jcoClient);
    checkAbapErrorMsg(r3Func);
  }

  /**
   * Save information object or information object file via SIW_INFO_OBJECT_SAVE_REQUEST.
   * 
   * KwInfoObjects which can't be determined are null in the returned array. KwInfoObject[0] represents the new loio, KwInfoObject[1]
   * represents the source phio.
   * 
   * @param poolName
   * @param jcoClient
   * @param kwUser
   *          Current user
   * @param loioObj
   *          Container for information object
   * @param phioObj
   *          phio of the information object, may be null
   * @param strucOrDir
   *          Structure or folder from which the request was made
   * @param changedProps
   *          Properties to change
   * @param deletedProps
   *          Properties to delete
   * @param mode
   *          same valid values as SIW_INFO_OBJECT_SAVE_REQUEST
   * @return new loio and source phio
   */
  public static KwInfoObject[] saveRequest(String poolName, JCO.Client jcoClient, KwUser kwUser, KwInfoObject loioObj,
      KwInfoObject phioObj, KwInfoObject strucOrDir, KwIOProperty[] changedProps, KwIOProperty[] deletedProps, String mode)
      throws GeneralSecurityException {

    KwInfoObject[] result = null;

    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_SAVE_REQUEST);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    // loio, phio and structure are each optional and sent only when non-null.
    if (loioObj != null) {
      r3Func.setValueInInput(LOIO, CLASS, loioObj.getObjClass());
      r3Func.setValueInInput(LOIO, OBJID, loioObj.getObjId());
    }
    if (phioObj != null) {
      r3Func.setValueInInput(PHIO, CLASS, phioObj.getObjClass());
      r3Func.setValueInInput(PHIO, OBJID, phioObj.getObjId());
    }
    if (strucOrDir != null) {
      r3Func.setValueInInput(STRUCT_OR_FOLDER, CLASS, strucOrDir.getObjClass());
      r3Func.setValueInInput(STRUCT_OR_FOLDER, OBJID, strucOrDir.getObjId());
    }
    r3Func.setValueInInput(MODE, mode);

    Element propsToChange = r3Func.getTableElement(PROPS_TO_CHANGE);
    // changedProps and deletedProps must not be null; pass empty arrays to change or delete
    // nothing.
    int len = changedProps.length;
    for (int i = 0; i < len; i++) {
      // Each property becomes one NAME and VALUE row, built in a fresh Properties object.
      Properties item = new Properties();
      item.setProperty(NAME, changedProps[i].getName());
      item.setProperty(VALUE, changedProps[i].getValue());
      r3Func.appendItem(propsToChange, item);
    }
    Element propsToDelete = r3Func.getTableElement(PROPS_TO_DELETE);
    len = deletedProps.length;
    for (int i = 0; i < len; i++) {
      Properties item = new Properties();
      item.setProperty(NAME, deletedProps[i].getName());
      item.setProperty(VALUE, deletedProps[i].getValue());
      r3Func.appendItem(propsToDelete, item);
    }
    r3Func.execFunc(jcoClient);

    checkAbapErrorMsg(r3Func);

    String loioId = r3Func.getValueFromOutput(NEW_LOIO, OBJID);
    String loioCl = r3Func.getValueFromOutput(NEW_LOIO, CLASS);
    String phioId = r3Func.getValueFromOutput(SRC_PHIO, OBJID);
    String phioCl = r3Func.getValueFromOutput(SRC_PHIO, CLASS);

    // The array always has two slots, and a slot stays null when its output pair is incomplete.
    // Example: a new loio but no source phio gives [loio, null].
    result = new KwInfoObject[2];
    if (loioId != null && loioCl != null) {
      result[0] = new KwInfoObject(loioCl, loioId);
    }
    if (phioId != null && phioCl != null) {
      result[1] = new KwInfoObject(phioCl, phioId);
    }

    return result;
  }

  /**
   * Copies the content of a source phio to a destination phio.
   * 
   * @throws GeneralSecurityException
   */
  public static void copyPhioContent(String poolName, JCO.Client jcoClient, String srcPhioCl, String srcPhioId, String dstPhioCl,
      String dstPhioId) throws GeneralSecurityException {

    XmlR3Func loadFunc = new XmlR3Func(poolName, jcoClient, SDOK_PHIO_LOAD_CONTENT);
    loadFunc.setValueInInput(OBJECT_ID, CLASS, srcPhioCl);
    loadFunc.setValueInInput(OBJECT_ID, OBJID, srcPhioId);
    loadFunc.setValueInInput(RAW_MODE, FLAG_ON);
    // The source phio is loaded in raw mode; neither this call nor the store call is followed by
    // an error-structure check.
    loadFunc.execFunc(jcoClient);

    XmlR3Func storeFunc = new XmlR3Func(poolName, jcoClient, SDOK_PHIO_STORE_CONTENT);
    storeFunc.setValueInInput(OBJECT_ID, CLASS, dstPhioCl);
    storeFunc.setValueInInput(OBJECT_ID, OBJID, dstPhioId);
    storeFunc.setValueInInput(RAW_MODE, FLAG_ON);

    // The store call's FILE_ACCESS_INFO and FILE_CONTENT_BINARY tables are replaced by deep copies
    // of the loaded ones. importNode is needed because the two requests are separate DOM
    // documents, and a node from one cannot be appended to the other.
    Element fileAccessInfo = loadFunc.getTableElement(FILE_ACCESS_INFO);
    Element tmp = storeFunc.getTableElement(FILE_ACCESS_INFO);
    Document dstDoc = tmp.getOwnerDocument();

    // parent is taken from FILE_ACCESS_INFO and reused for FILE_CONTENT_BINARY, so both tables
    // must share one parent element; the imported tables end up as its last children.
    Element parent = (Element) tmp.getParentNode();
    parent.removeChild(tmp);
    parent.appendChild(dstDoc.importNode(fileAccessInfo, true));

    Element fileContentBinary = loadFunc.getTableElement(FILE_CONTENT_BINARY);
    tmp = storeFunc.getTableElement(FILE_CONTENT_BINARY);
    parent.removeChild(tmp);
    parent.appendChild(dstDoc.importNode(fileContentBinary, true));

    storeFunc.execFunc(jcoClient);

  }

  /**
   * Store phio content.
   * 
   * @param poolName
   * @param jcoClient
   * @param phioCl
   * @param phioId
   * @param oldPhioAcc
   *          PhioAccess object for reading existing phio items
   * @param compsToStore
   *          Newly added/changed components
   * @param primComp
   *          Name of the primary component
   * @param compsToDelete
   *          Components to delete
   * @throws GeneralSecurityException
   */
  public static void storePhioContent(String poolName, JCO.Client jcoClient, String phioCl, String phioId, PhioAccess oldPhioAcc,
      KwFileContentBinary[] compsToStore, String primComp, String[] compsToDelete) throws GeneralSecurityException {

    // Components to store are keyed by file name, so a later entry with the same name wins in the
    // map; the array itself is still written in full below.
    Map mapCompsToStore = new HashMap();
    int len = compsToStore.length;
    for (int i = 0; i < len; i++) {
      mapCompsToStore.put(compsToStore[i].getFileName(), compsToStore[i]);
    }

    // The delete map only records names; its values are never read.
    Map mapCompsToDelete = new HashMap();
    len = compsToDelete.length;
    for (int i = 0; i < len; i++) {
      mapCompsToDelete.put(compsToDelete[i], Boolean.TRUE);
    }

    // This method fills JCO tables directly rather than through XmlR3Func; the repository is built
    // on the pool manager held by KwShell.
    IRepository defRepos = JCO.createRepository("default", poolName, KwShell.getMyJcoPoolManager());
    IFunctionTemplate template = defRepos.getFunctionTemplate(SDOK_PHIO_STORE_CONTENT);
    JCO.Function jFunction = template.getFunction();

    //
    // create input objects
    //
    JCO.ParameterList importParamList = jFunction.getImportParameterList();
    importParamList.setValue(FLAG_ON, RAW_MODE);

    JCO.Structure obj = importParamList.getStructure(OBJECT_ID);
    obj.setValue(phioCl, CLASS);
    obj.setValue(phioId, OBJID);

    // tables
    JCO.ParameterList tableParamList = jFunction.getTableParameterList();
    JCO.Table tblAccessInfo = tableParamList.getTable(FILE_ACCESS_INFO);
    JCO.Table tblContentBinary = tableParamList.getTable(FILE_CONTENT_BINARY);

    // Both tables start empty, so the content sent consists only of the rows built below.
    tblAccessInfo.deleteAllRows();
    tblContentBinary.deleteAllRows();

    // firstLine and lastLine count FILE_CONTENT_BINARY rows from 1 across all components; each
    // access-info row records the range its component occupies.
    int firstLine = 0;
    int lastLine = 0;
    // One shared line buffer of LINE_LENGTH bytes. A component's last row may still hold bytes
    // from the previous row beyond its real end; FILE_SIZE records the real byte count.
    byte[] line = new byte[KwFileContentBinary.LINE_LENGTH];

    // Unchanged components
    if (oldPhioAcc != null) {
      // Old components are copied first: a name found in neither the store map nor the delete map
      // is read again from oldPhioAcc and written out, so components that are neither replaced nor
      // deleted stay in the new content.
      try {
        String[] oldNames = oldPhioAcc.getComponents();
        len = oldNames.length;
        for (int i = 0; i < len; i++) {
          String compName = oldNames[i];
          if (mapCompsToStore.get(compName) == null && mapCompsToDelete.get(compName) == null) {
            String compProp = PROPERTY_EMPTY;
            // Only the component named primComp gets PRIM, all others PROPERTY_EMPTY; a null
            // primComp marks none.
            if (compName.equals(primComp)) {
              compProp = PRIM;
            }
            String compType = oldPhioAcc.getCompMimetype(compName);
            InputStream in = oldPhioAcc.getInputStream(compName);

            int bytesRead = 0;
            int totalRead = 0;
            boolean blnFirstLine = true;
            // The outer loop writes one row per line; the inner loop keeps reading until the line
            // is full or the stream ends, because a single read may return fewer bytes. bytesRead
            // becomes -1 only when the stream ends with nothing read for the current line.
            while (bytesRead >= 0) {
              bytesRead = 0;
              int singleReadBytes = 0;
              while (singleReadBytes >= 0 && bytesRead < KwFileContentBinary.LINE_LENGTH) {
                singleReadBytes = in.read(line, bytesRead, KwFileContentBinary.LINE_LENGTH - bytesRead);
                if (singleReadBytes > -1) {
                  bytesRead += singleReadBytes;
                } else if (bytesRead == 0) {
                  bytesRead = singleReadBytes;
                }
              }
              // Example: with L = LINE_LENGTH and a stream of 2L+5 bytes, three rows are written
              // with 5 valid bytes in the last; totalRead is 2L+5, and if four rows already
              // existed the range is 5 to 7.
              if (bytesRead >= 0) {
                totalRead += bytesRead;
                tblContentBinary.appendRow();
                tblContentBinary.setValue(line, LINE);
                lastLine++;
                if (blnFirstLine) {
                  firstLine = lastLine;
                  blnFirstLine = false;

                  // Check line length of table
                  int actLen = tblContentBinary.getField(LINE).getLength();

                  // The width of LINE is checked on each component's first row; a mismatch with
                  // LINE_LENGTH throws RuntimeException before the function is executed.
                  if (actLen != KwFileContentBinary.LINE_LENGTH) {
                    throw new RuntimeException("Unexpected field length: " + actLen);
                  }
                }
              }
            }
            in.close();
            // One access-info row per component, written after its content rows so firstLine and
            // lastLine are final.
            tblAccessInfo.appendRow();
            tblAccessInfo.setValue(totalRead, FILE_SIZE);
            tblAccessInfo.setValue(FLAG_ON, BINARY_FLG);
            tblAccessInfo.setValue(firstLine, FIRST_LINE);
            tblAccessInfo.setValue(lastLine, LAST_LINE);
            tblAccessInfo.setValue(compName, FILE_NAME);
            tblAccessInfo.setValue(compType, MIMETYPE);
            tblAccessInfo.setValue(compProp, PROPERTY);
          }
        }
      } catch (IOException e) {
        // IO errors while reading old components are rethrown unchecked, and the store call is not
        // made.
        throw new RuntimeException(e);
      }
    }

    len = compsToStore.length;
    for (int i = 0; i < len; i++) {
      KwFileContentBinary comp = compsToStore[i];
      String compName = comp.getFileName();
      String compProp = PROPERTY_EMPTY;
      if (compName.equals(primComp)) {
        compProp = PRIM;
      }
      String compType = comp.getFileContentType();
      byte[] content = comp.getContent();
      int compLength = content.length;
      int bytesCopied = 0;
      // New components are cut into LINE_LENGTH chunks with the same row numbering; the last chunk
      // copies only the remaining bytes into the shared buffer. Example: 2L+5 bytes give chunks of
      // L, L and 5.
      while (bytesCopied < compLength) {
        int bytesToCopy = Math.min(KwFileContentBinary.LINE_LENGTH, compLength - bytesCopied);
        System.arraycopy(content, bytesCopied, line, 0, bytesToCopy);
        tblContentBinary.appendRow();
        tblContentBinary.setValue(line, LINE);
        lastLine++;
        // firstLine is set on the first chunk only, while bytesCopied is still 0.
        if (bytesCopied == 0) {
          firstLine = lastLine;

          // Check line length of table
          int actLen = tblContentBinary.getField(LINE).getLength();

          if (actLen != KwFileContentBinary.LINE_LENGTH) {
            throw new RuntimeException("Unexpected field length: " + actLen);
          }
        }
        bytesCopied += bytesToCopy;
      }
      tblAccessInfo.appendRow();
      tblAccessInfo.setValue(compLength, FILE_SIZE);
      tblAccessInfo.setValue(FLAG_ON, BINARY_FLG);
      tblAccessInfo.setValue(firstLine, FIRST_LINE);
      tblAccessInfo.setValue(lastLine, LAST_LINE);
      tblAccessInfo.setValue(compName, FILE_NAME);
      tblAccessInfo.setValue(compType, MIMETYPE);
      tblAccessInfo.setValue(compProp, PROPERTY);
    }

    //
    // Execute the function.
    //
    if (!jcoClient.isAlive()) {
      // A client that is not alive is reconnected before the call.
      jcoClient.connect();
    }
    // Only the execute call itself is timed for the debug trace.
    long startCall = System.currentTimeMillis();
    jcoClient.execute(jFunction);
    long execTime = System.currentTimeMillis() - startCall;
    trc.debugT("storePhioContent()", "{0} takes {1} msec.", new Object[] { jFunction.getName(), Long.valueOf(execTime) });
  }

  /**
   * Edit request.
   * 
   * @param poolName
   *          KW jco pool name
   * @param jcoClient
   *          JCO client to be used for the call, set up outside of this class.
   * @return Locked phio
   */
  public static KwInfoObject editRequest(String poolName, JCO.Client jcoClient, KwUser kwUser, String objClass, String objId)
      throws GeneralSecurityException {

    KwInfoObject result = null;

    // Get locked phioId
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_EDIT_REQUEST);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    r3Func.setValueInInput(INFO_OBJECT, CLASS, objClass);
    r3Func.setValueInInput(INFO_OBJECT, OBJID, objId);
    // MODE_EDIT is sent together with the object; the phio's class and id come back in
    // LOCKED_PHIO.
    r3Func.setValueInInput(MODE, MODE_EDIT);

    r3Func.execFunc(jcoClient);
    checkAbapErrorMsg(r3Func);

    String phio = r3Func.getValueFromOutput(LOCKED_PHIO, OBJID);
    String phioCl = r3Func.getValueFromOutput(LOCKED_PHIO, CLASS);
    // A KwInfoObject is always returned, built from whatever LOCKED_PHIO holds.
    result = new KwInfoObject(phioCl, phio);
    return result;
  }

  /**
   * Cancel edit of InformationObject.
   */
  public static void cancelEditRequest(String poolName, JCO.Client jcoClient, String loioCl, String loioId, String phioCl, String phioId)
      throws GeneralSecurityException {
    closeEditRequest(poolName, jcoClient, loioCl, loioId, phioCl, phioId, false);
  }

  /**
   * Save InformationObjects changes.
   */
  public static void confirmEditRequest(String poolName, JCO.Client jcoClient, String loioCl, String loioId, String phioCl, String phioId)
      throws GeneralSecurityException {
    closeEditRequest(poolName, jcoClient, loioCl, loioId, phioCl, phioId, true);
  }

  /**
   * Closes the edit request of an information object with SIW_INFO_OBJECT_CLOSE_REQUEST.
   * 
   * @param poolName
   * @param jcoClient
   * @param loioCl
   * @param loioId
   * @param phioCl
   * @param phioId
   * @param save_ok
   *          true to save the changes
   * @throws GeneralSecurityException
   */
  public static void closeEditRequest(String poolName, JCO.Client jcoClient, String loioCl, String loioId, String phioCl, String phioId,
      boolean save_ok) throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INFO_OBJECT_CLOSE_REQUEST);

    r3Func.setValueInInput(LOIO, CLASS, loioCl);
    r3Func.setValueInInput(LOIO, OBJID, loioId);

    // Phio class and id are sent independently of each other; either may be omitted.
    if (phioCl != null) {
      r3Func.setValueInInput(SRC_PHIO, CLASS, phioCl);
    }
    if (phioId != null) {
      r3Func.setValueInInput(SRC_PHIO, OBJID, phioId);
    }
    // End of edit is always flagged; save_ok only selects FLAG_ON or FLAG_OFF for BLN_SAVE_OK.
    r3Func.setValueInInput(BLN_END_EDIT, FLAG_ON);
    String bln_save_ok = save_ok ? FLAG_ON : FLAG_OFF;
    r3Func.setValueInInput(BLN_SAVE_OK, bln_save_ok);

    r3Func.execFunc(jcoClient);
    checkAbapErrorMsg(r3Func);
  }

  /**
   * Lock phio document.
   */
  public static boolean lockPhio(String poolName, JCO.Client jcoClient, String objClass, String objId) throws GeneralSecurityException {
    boolean result;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_PHIOS_ENQUEUE);
    Element objList = r3Func.getTableElement(OBJECT_LIST);
    Properties phio = new Properties();
    phio.setProperty(CLASS, objClass);
    phio.setProperty(OBJID, objId);
    r3Func.appendItem(objList, phio);

    r3Func.execFunc(jcoClient);

    // Success unless BAD_OBJECTS exists and has at least one child node.
    result = true;
    Element badObj = r3Func.getTableElement(BAD_OBJECTS);
    if (badObj != null && badObj.getChildNodes().getLength() > 0) {
      result = false;
    }

    return result;
  }

  /**
   * Unlock phio document.
   */
  public static boolean unlockPhio(String poolName, JCO.Client jcoClient, String objClass, String objId) throws GeneralSecurityException {
    boolean result;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_PHIOS_DEQUEUE);
    Element objList = r3Func.getTableElement(OBJECT_LIST);
    Properties phio = new Properties();
    phio.setProperty(CLASS, objClass);
    phio.setProperty(OBJID, objId);
    r3Func.appendItem(objList, phio);

    r3Func.execFunc(jcoClient);

    // Same success rule as lockPhio: any child node in BAD_OBJECTS means failure.
    result = true;
    Element badObj = r3Func.getTableElement(BAD_OBJECTS);
    if (badObj != null && badObj.getChildNodes().getLength() > 0) {
      result = false;
    }
    return result;
  }

  /**
   * Checkout phio document.
   * 
   * @throws GeneralSecurityException
   */
  public static boolean checkOutPhio(String poolName, JCO.Client jcoClient, String objClass, String objId) throws GeneralSecurityException {
    boolean result;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_PHIOS_CHECKOUT);

    // SUPPRESS_TRANSFER is switched on, and the phio goes into the COMPONENTS table rather than
    // OBJECT_LIST as for lock and unlock.
    r3Func.setValueInInput(SUPPRESS_TRANSFER, FLAG_ON);
    Element objList = r3Func.getTableElement(COMPONENTS);
    Properties phio = new Properties();
    phio.setProperty(CLASS, objClass);
    phio.setProperty(OBJID, objId);
    r3Func.appendItem(objList, phio);

    r3Func.execFunc(jcoClient);

    result = true;
    Element badObj = r3Func.getTableElement(BAD_OBJECTS);
    if (badObj != null && badObj.getChildNodes().getLength() > 0) {
      result = false;
    }
    return result;
  }

  /**
   * Undo checkout phio document.
   * 
   * @param poolName
   * @param jcoClient
   * @param objClass
   * @param objId
   * @param force
   *          Suppress all confirmations for the component(s)
   * @return success
   * @throws GeneralSecurityException
   */
  public static boolean checkOutCancelPhio(String poolName, JCO.Client jcoClient, String objClass, String objId, boolean force)
      throws GeneralSecurityException {
    boolean result = true;
    // A null class or id returns false without a backend call.
    if (objClass == null || objId == null) {
      result = false;
    } else {

      XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_PHIOS_CHECKOUT_CANCEL);
      Element objList = r3Func.getTableElement(OBJECT_LIST);
      Properties phio = new Properties();
      phio.setProperty(CLASS, objClass);
      phio.setProperty(OBJID, objId);

      r3Func.appendItem(objList, phio);

      // FORCE_FLAG is sent only when force is true; otherwise the input keeps its default.
      if (force) {
        r3Func.setValueInInput(FORCE_FLAG, FLAG_ON);
      }
      r3Func.execFunc(jcoClient);

      Element badObj = r3Func.getTableElement(BAD_OBJECTS);
      if (badObj != null && badObj.getChildNodes().getLength() > 0) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Check permission
   * 
   * @param poolName
   * @param jcoClient
   * @param areaName
   *          area name
   * @param activity
   *          activity
   * @return true if user has permission, else false
   */
  public static boolean checkAreaPermission(String poolName, JCO.Client jcoClient, String areaName, String activity, KwUser kwUser)
      throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, IWB_IF_AUTHORITY_CHECK_AREA);
    r3Func.setValueInInput(AREA, areaName);
    r3Func.setValueInInput(ACTIVITY, activity);

    Element contextTable = r3Func.getTableElement(CONTEXT);
    kwUser.getContext().setContextAsXml(contextTable);
    // The user name is appended as a separate TMP_IWB_USER row after the plain user context.
    addContextParameter(contextTable, TMP_IWB_USER, kwUser.getUserName());

    r3Func.execFunc(jcoClient);

    // Permission is granted unless NO_AUTHORITY equals FLAG_ON ignoring case; any other value,
    // including an empty one, counts as allowed.
    return 0 != FLAG_ON.compareToIgnoreCase(r3Func.getValueFromOutputAsString(NO_AUTHORITY));
  }

  /**
   * Pass a list of folder groups and check if they are allowed to the user for the activity. Returns the offending folder groups.
   */
  public static java.util.List checkFolderGroupsPermissions(String poolName, JCO.Client jcoClient, java.util.List folderGroups,
      String activity, KwUser kwUser) throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, IWB_IF_AUTHORITY_CHECK_FLD_GRP);

    r3Func.setValueInInput(ACTIVITY, activity);

    Element contextTable = r3Func.getTableElement(CONTEXT);
    kwUser.getContext().setContextAsXml(contextTable);
    addContextParameter(contextTable, TMP_IWB_USER, kwUser.getUserName());

    Element folderGroupsTable = r3Func.getTableElement(FOLDER_GROUPS);

    Properties newItem = new Properties();
    // One FLD_GROUP row per requested group; list elements must be Strings.
    for (Iterator it = folderGroups.iterator(); it.hasNext();) {
      newItem.clear();
      String fld_group = (String) it.next();
      newItem.setProperty(FLD_GROUP, fld_group);
      r3Func.appendItem(folderGroupsTable, newItem);
    }

    r3Func.execFunc(jcoClient);

    // Returns only the groups listed in FOLDER_GROUPS_NO_AUTHORITY; an empty list means every
    // group passed.
    Element noAuthorityTable = r3Func.getTableElement(FOLDER_GROUPS_NO_AUTHORITY);
    NodeList nl = noAuthorityTable.getElementsByTagName("item");
    int nlLength = nl.getLength();
    java.util.ArrayList result = new java.util.ArrayList(nlLength);
    for (int i = 0; i < nlLength; i++) {
      result.add(JcoXml.getFieldValueFromItem((Element) nl.item(i), FLD_GROUP));
    }
    return result;
  }

  /**
   * Appends a name/value item to the context table:
   * 
   * <item> <field name="NAME">name</field> <field name="VALUE">value</field> </item>
   * 
   * @param contextTable
   * @param name
   * @param value
   */
  private static void addContextParameter(Element contextTable, String name, String value) {
    Element item, field;
    Text textnode;
    // Elements are created from the table's own document so they can be appended to it.
    Document doc = contextTable.getOwnerDocument();

    item = doc.createElement("item");
    contextTable.appendChild(item);

    // Each row gets two FIELD elements carrying a NAME attribute, first NAME and then VALUE, each
    // holding its text as a child node.
    field = doc.createElement("FIELD");
    item.appendChild(field);
    field.setAttribute("NAME", "NAME");
    textnode = doc.createTextNode(name);
    field.appendChild(textnode);

    field = doc.createElement("FIELD");
    item.appendChild(field);
    field.setAttribute("NAME", "VALUE");
    textnode = doc.createTextNode(value);
    field.appendChild(textnode);
  }

  /**
   * Returns the folder group (IWB_FOLDER_GROUP) of a folder, or null if not exactly one value is found.
   */
  public static String getFolderGroup(String poolName, JCO.Client jcoClient, KwInfoObject folder, KwContext context)
      throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_FOLDER_PROPS_GET);
    context.setContextAsXml(r3Func.getTableElement(CONTEXT));
    r3Func.setValueInInput(INFO_OBJECT, CLASS, folder.getObjClass());
    r3Func.setValueInInput(INFO_OBJECT, OBJID, folder.getObjId());
    Element reqPropTable = r3Func.getTableElement(REQUESTED_PROPERTIES);
    Properties newItem = new Properties();
    newItem.setProperty(NAME, IWB_FOLDER_GROUP);
    r3Func.appendItem(reqPropTable, newItem);
    r3Func.execFunc(jcoClient);
    checkAbapErrorMsg(r3Func);

    Element propTable = r3Func.getTableElement(PROPERTIES);
    NodeList nl = propTable.getElementsByTagName("item");
    // Zero rows and several rows both give null; only a single row's VALUE is returned.
    if (nl.getLength() != 1) {
      return null;
    }
    String result = JcoXml.getFieldValueFromItem((Element) nl.item(0), VALUE);
    return result;
  }

  /**
   * Returns the IKS variables as name/value pairs.
   */
  public static Properties getIksVars(String poolName, JCO.Client jcoClient) throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_IKS_VAR_GET);
    r3Func.execFunc(jcoClient);
    Properties result = new Properties();
    Element iksvar = r3Func.getTableElement(IKSVAR);
    NodeList nl = iksvar.getElementsByTagName("item");
    int nlLength = nl.getLength();
    // A name repeated in IKSVAR keeps the last value.
    for (int i = 0; i < nlLength; i++) {
      String name = JcoXml.getFieldValueFromItem((Element) nl.item(i), NAME);
      String value = JcoXml.getFieldValueFromItem((Element) nl.item(i), VALUE);
      result.put(name, value);
    }
    return result;
  }

  /**
   * Get ITS server with path. If no path is specified, returns only the server. The path is only added if a server is specified.
   * 
   * @param authUserName
   *          user name; if null is passed "" is treated as user param
   */
  public static String getItsServer(String poolName, JCO.Client jcoClient, String authUserName) throws GeneralSecurityException {
    if (authUserName == null) {
      authUserName = "";
    }
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_SERVER_GET);
    r3Func.setValueInInput(USERNAME, authUserName);
    r3Func.execFunc(jcoClient);
    String server = r3Func.getValueFromOutputAsString(SERVER_NAME);
    // The path is appended directly with no separator, and only to a non-empty server; a null or
    // empty server is returned unchanged.
    if (server != null && server.length() != 0) {
      String path = r3Func.getValueFromOutputAsString(SERVER_PATH);
      if (path != null && path.length() != 0) {
        server += path;
      }
    }
    return server;
  }

  /**
   * do combined search
   * 
   * @param poolName
   * @param jcoClient
   * @param query
   *          query string
   * @param attributes
   *          property query: property names with their values
   * @param area
   *          area restriction
   * @param language
   *          restrict search to this language
   * @param kwUser
   *          search user
   * @param getFeatures
   *          set true to get key words of all results
   * @param fromHit
   *          number of the first hit
   * @param noOfHits
   *          number of hits
   * @return searchResults
   */
  public static KwSearchResults doCombinedSearch(String poolName, JCO.Client jcoClient, String query, Properties attributes, String area,
      String language, KwUser kwUser, boolean getFeatures, int fromHit, int noOfHits) throws GeneralSecurityException {

    if (jcoClient == null) {
      throw new java.lang.NullPointerException("Class KwGetData, doSearch: JCO client is null!");
    }
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_INDEX_COMBINED_SEARCH);

    Element attrTable = null;
    Enumeration keys = null;
    Properties newItem = null;
    String key = null;
    r3Func.setValueInInput(QUERY_STRING, query);
    // Each attribute becomes one NAME and VALUE row in PROP_QUERY; a null attributes object sends
    // no property query.
    if (attributes != null) {
      attrTable = r3Func.getTableElement(PROP_QUERY);
      newItem = new Properties();
      keys = attributes.keys();
      while (keys.hasMoreElements()) {
        key = (String) keys.nextElement();
        newItem.clear();
        newItem.setProperty(NAME, key);
        newItem.setProperty(VALUE, attributes.getProperty(key));
        r3Func.appendItem(attrTable, newItem);
      }
    }

    // Area, language, paging and context are filled by doBaseSearch, which doSeeAlsoSearch shares.
    return doBaseSearch(jcoClient, r3Func, area, language, kwUser, getFeatures, fromHit, noOfHits);
  }

  /**
   * Searches objects similar to the given phios.
   * 
   * @param poolName
   * @param jcoClient
   * @param phios
   *          list of {class, objId} arrays
   * @param area
   * @param language
   * @param kwUser
   * @param getFeatures
   * @param noOfHits
   * @return search result
   * @throws GeneralSecurityException
   */
  public static KwSearchResults doSeeAlsoSearch(String poolName, JCO.Client jcoClient, java.util.List /* of String array */phios,
      String area, String language, KwUser kwUser, boolean getFeatures, int noOfHits) throws GeneralSecurityException {

    if (jcoClient == null) {
      throw new java.lang.NullPointerException("Class KwGetData, doSeeAlsoSearch: JCO client is null!");
    }
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_SEARCH_SIMILAR_OBJECTS);

    Element phioTable = r3Func.getTableElement(PHIO_TAB);

    Iterator it = phios.iterator();

    Properties newItem = new Properties();
    String[] phio = null;

    // Each list element must be a String array with the class at index 0 and the id at index 1.
    while (it.hasNext()) {
      phio = (String[]) it.next();
      newItem.clear();
      newItem.setProperty(CLASS, phio[0]);
      newItem.setProperty(OBJID, phio[1]);
      r3Func.appendItem(phioTable, newItem);
    }
    // Paging always starts at hit 1 for this search.
    return doBaseSearch(jcoClient, r3Func, area, language, kwUser, getFeatures, 1, noOfHits);
  }

  /**
   * Fills the inputs shared by both searches, runs the call and builds KwSearchResults from the
   * error, hyperlink, header, property and feature tables.
   */
  private static KwSearchResults doBaseSearch(JCO.Client jcoClient, XmlR3Func r3Func, String area, String language, KwUser kwUser,
      boolean getFeatures, int fromHit, int noOfHits) throws GeneralSecurityException {
    String lastHit = "0";

    // A null area becomes empty, and a null or empty language becomes EN.
    if (area == null) {
      area = "";
    }
    if (language == null || language.length() == 0) {
      language = "EN";
    }
    r3Func.setValueInInput(AREA, area);
    r3Func.setValueInInput(LANGUAGE, language);
    r3Func.setValueInInput(GET_FEATURES, getFeatures ? "X" : "");
    r3Func.setValueInInput(FROM_HIT, String.valueOf(fromHit));
    r3Func.setValueInInput(NO_OF_HITS, String.valueOf(noOfHits + 1));
    // to find out if there are more hits

    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());

    r3Func.execFunc(jcoClient);

    // LAST_HIT is passed to the result unchanged.
    lastHit = r3Func.getValueFromOutputAsString("LAST_HIT");
    Element table;
    NodeList nl;
    int nlLength, i;

    String[] errors = null;
    // Error lines are collected but do not stop processing; errors stays null when there are none.
    table = r3Func.getTableElement(ERROR_TAB);
    nl = table.getElementsByTagName("item");
    nlLength = nl.getLength();
    if (nlLength != 0) {
      errors = new String[nlLength];
      for (i = 0; i < nlLength; i++) {
        Element elem = (Element) nl.item(i);
        String value = r3Func.getValueAsString(elem, LINE);
        errors[i] = value;
      }
    }

    table = r3Func.getTableElement(HYPERLINKS);
    nl = table.getElementsByTagName("item");
    nlLength = nl.getLength();
    // One more hit than asked is requested. Example: noOfHits 10 sends 11; if 11 links come back,
    // hasMore is true and only the first 10 become items.
    boolean hasMore = nlLength == noOfHits + 1;
    if (hasMore) {
      nlLength -= 1; // skip last item
    }
    KwSearchResults.Item[] items = new KwSearchResults.Item[nlLength];
    for (i = 0; i < nlLength; i++) { // over all URLs
      Element elem = (Element) nl.item(i);
      String pobjClass = r3Func.getValueAsString(elem, CLASS);
      String pobjId = r3Func.getValueAsString(elem, OBJID);
      String url = r3Func.getValueAsString(elem, URL);

      String objClass = null;
      String objId = null;
      // URLs are parsed by position: index 8 must be '/', the class runs from index 9 to the first
      // '~', and the id from after it to the next '/'. Example: "abcdefgh/CL~123/x?a=b" gives
      // class CL, id 123 and ctxt "&a=b"; if the shape does not match, class and id stay null and
      // ctxt stays empty.
      String ctxt = "";
      // Extract object class, object id and context parameters from the URL
      if (url.length() > 9 && url.charAt(8) == '/') {
        int tilda = url.indexOf('~', 9);
        if (tilda != -1) {
          int slash = url.indexOf('/', tilda);
          if (slash != -1) {
            objClass = url.substring(9, tilda);
            objId = url.substring(tilda + 1, slash);
          }
        }
        // The query part after '?' is kept even when no class and id were found, as long as index
        // 8 is '/'.
        int quest = url.indexOf('?', 9);
        if (quest != -1 && quest + 1 < url.length()) {
          ctxt = "&" + url.substring(quest + 1);
        }
      }

      items[i] = new KwSearchResults.Item(objClass, objId, pobjClass, pobjId, ctxt);
    }
    table = r3Func.getTableElement(PROP_INFO);
    nl = table.getElementsByTagName("item");
    nlLength = nl.getLength();
    KwSearchResults.Header[] headers = new KwSearchResults.Header[nlLength];
    for (i = 0; i < nlLength; i++) {
      Element elem = (Element) nl.item(i);
      String name = r3Func.getValueAsString(elem, NAME);
      String desc = r3Func.getValueAsString(elem, DESCRIPT);
      String type = r3Func.getValueAsString(elem, TYPE);
      String link = r3Func.getValueAsString(elem, LINK);
      // A header is a link column when LINK equals X ignoring case.
      headers[i] = new KwSearchResults.Header(name, desc, type, "X".compareToIgnoreCase(link) == 0);
    }
    // Properties and features are added after construction, keyed by object id.
    KwSearchResults sr = new KwSearchResults(area, language, fromHit, noOfHits, getFeatures, errors, items, headers, hasMore, lastHit);
    table = r3Func.getTableElement(PROPERTIES);
    nl = table.getElementsByTagName("item");
    nlLength = nl.getLength();
    for (i = 0; i < nlLength; i++) {
      Element elem = (Element) nl.item(i);
      String objId = r3Func.getValueAsString(elem, OBJID);
      String name = r3Func.getValueAsString(elem, NAME);
      String value = r3Func.getValueAsString(elem, VALUE);
      sr.addProperty(objId, name, value);
    }
    // FEATURES is read only when features were requested.
    if (getFeatures) {
      table = r3Func.getTableElement(FEATURES);
      nl = table.getElementsByTagName("item");
      nlLength = nl.getLength();
      for (i = 0; i < nlLength; i++) {
        Element elem = (Element) nl.item(i);
        String objId = r3Func.getValueAsString(elem, PHIO_ID);
        String value = r3Func.getValueAsString(elem, FEATURE);
        sr.addFeature(objId, value);
      }
    }
    return sr;
  }

  /**
   * Returns areasWithSrchIndex. Format ["areaId1","areaDescription1"],["areaId2","areaDescription2"],... or null if no area is indexed.
   * 
   * @param poolName
   * @param jcoClient
   * @param areas
   *          areas with descriptions, resp. String[ ][2]
   * @param language
   *          language for selection as _one_ string.
   */
  public static String[][] getAreasWithSrchIndex(String poolName, JCO.Client jcoClient, String[][] areas, String language)
      throws GeneralSecurityException {

    String[][] result;
    String isX = null;
    java.util.ArrayList isIndexed = new java.util.ArrayList();
    int j = 0;
    int size = areas.length;

    // One index test per area; an area counts as indexed when X_INDEX_EXISTS is non-empty.
    for (int i = 0; i < size; i++) {
      XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_INDEX_TEST_4_DOCUSPACE);
      r3Func.setValueInInput("LAISO", language);
      r3Func.setValueInInput("DOCUSPACE", areas[i][0]);
      r3Func.execFunc(jcoClient);
      isX = r3Func.getValueFromOutputAsString("X_INDEX_EXISTS");
      if (isX != null && isX.length() > 0) {
        isIndexed.add(areas[i][0]);
      }
    }
    // null rather than an empty array when no area is indexed.
    if (isIndexed.size() == 0) {
      return null;
    }
    result = new String[isIndexed.size()][2];
    // The second pass keeps input order and copies the descriptions. Example: areas
    // [[A,a],[B,b],[C,c]] with A and C indexed give [[A,a],[C,c]].
    for (int i = 0; i < size; i++) {
      if (isIndexed.contains(areas[i][0])) {
        result[j][0] = areas[i][0];
        result[j][1] = areas[i][1];
        j++;
      }
    }
    return result;
  }

  /**
   * Returns the fields available for search. Format ["fieldId1","fieldDescription1"],["fieldId2","fieldDescription2"], or null if none is
   * found.
   * 
   * @param poolName
   * @param jcoClient
   * @param area
   * @return fields with descriptions
   * @throws GeneralSecurityException
   */
  public static String[][] getFldsForSrch(String poolName, JCO.Client jcoClient, String area) throws GeneralSecurityException {
    String[][] result;
    XmlR3Func r3ClassFindFunc = new XmlR3Func(poolName, jcoClient, SDOK_CLASS_FIND_BY_QUERY);
    XmlR3Func r3PhioAttr = null;
    XmlR3Func r3Class = null;

    Element qTable = r3ClassFindFunc.getTableElement("QUERY");
    Element resTab = null;
    Element attrTab = null;
    Element propTab = null;
    Element itemElem = null;
    Element attrElem = null;
    Element propElem = null;

    Properties item = new Properties();

    boolean isAutoIndexed = false;

    r3ClassFindFunc.setValueInInput("X_NO_LOIO_CLASSES", "X");
    r3ClassFindFunc.setValueInInput("X_NO_RELA_CLASSES", "X");

    // A single query row selects classes whose DOCUMENT_SPACE equals area.
    item.setProperty("PROP_NAME", "DOCUMENT_SPACE");
    item.setProperty("SIGN", "I");
    item.setProperty("OPTION", "EQ");
    item.setProperty("LOW", area);
    item.setProperty("HIGH", "");
    r3ClassFindFunc.appendItem(qTable, item);
    r3ClassFindFunc.execFunc(jcoClient);

    resTab = r3ClassFindFunc.getTableElement("RESULTS");
    NodeList nl = resTab.getElementsByTagName("item");
    int length = nl.getLength();
    // item is reused from here on as the result collector, mapping field name to description.
    item = new Properties();
    for (int i = 0; i < length; i++) { // over all classes
      itemElem = (Element) nl.item(i);
      String value = r3ClassFindFunc.getValueAsString(itemElem, CLASS);
      String lowCaseVal = value.toLowerCase();
      if (lowCaseVal.indexOf("del") < 0) { // skip classes whose name contains "del"
        isAutoIndexed = false;

        r3Class = new XmlR3Func(poolName, jcoClient, SDOK_CLASS_PROPERTIES_GET);
        r3Class.setValueInInput(CLASS, value);
        r3Class.execFunc(jcoClient);

        propTab = r3Class.getTableElement(PROPERTIES);
        NodeList nlProp = propTab.getElementsByTagName("item");
        int size = nlProp.getLength();
        if (size > 0) {
          for (int i1 = 0; i1 < size; i1++) {
            propElem = (Element) nlProp.item(i1);
            String propName = r3Class.getValueAsString(propElem, NAME);
            String propValue = r3Class.getValueAsString(propElem, VALUE);
            // Only the first AUTO_INDEX row counts; the scan stops there whether or not its value
            // is X.
            if (AUTO_INDEX.equals(propName)) {
              if (X.equalsIgnoreCase(propValue)) {
                isAutoIndexed = true;
              }
              break;
            }
          }
        }
        if (isAutoIndexed) {
          r3PhioAttr = new XmlR3Func(poolName, jcoClient, SDOK_PHIO_ATTRIBUTES_GET);
          r3PhioAttr.setValueInInput(CLASS, value);
          r3PhioAttr.execFunc(jcoClient);

          attrTab = r3PhioAttr.getTableElement(ATTRIBUTES);
          NodeList nlAtt = attrTab.getElementsByTagName("item");
          int attLength = nlAtt.getLength();
          for (int j = 0; j < attLength; j++) {
            attrElem = (Element) nlAtt.item(j);
            /*
             * Just use index relevant attributes, which are not marked as context relevant
             */
            String idxRel = r3PhioAttr.getValueAsString(attrElem, X_INDEX);
            String ctxtRel = r3PhioAttr.getValueAsString(attrElem, "X_CONTEXT");
            // An attribute is kept when X_INDEX is x and X_CONTEXT is not, both ignoring case. The
            // same field name from several classes is kept once, with the description from the
            // last class.
            if (idxRel.equalsIgnoreCase("x") && !ctxtRel.equalsIgnoreCase("x")) {
              String name = r3PhioAttr.getValueAsString(attrElem, PROP_NAME);
              String desc = r3PhioAttr.getValueAsString(attrElem, DESCRIPT);
              item.setProperty(name, desc);
            }
          }
        }
      }
    }

    length = item.size();
    if (length > 0) {
      result = new String[length][2];
      int i = 0;
      // Entry order comes from the Properties enumeration and is not defined.
      Enumeration e = item.propertyNames();
      while (e.hasMoreElements()) {
        String name = (String) e.nextElement();
        String desc = item.getProperty(name);
        result[i][0] = name;
        result[i][1] = desc;
        i++;
      }
    } else {
      // null when no class contributed a field.
      result = null;
    }

    return result;
  }

  /**
   * Returns all search values of a property. Format ["value1","description1"],["value2","description2"], or null if none is found.
   * 
   * @param poolName
   * @param jcoClient
   * @param area
   * @param fieldName
   *          name of property for value help
   * @param context
   * @return array of values and descriptions
   * @throws GeneralSecurityException
   */
  static String[][] getAttrValsForSrch(String poolName, JCO.Client jcoClient, String area, String fieldName, KwContext context)
      throws GeneralSecurityException {
    String[][] result = null;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, IWB_WEB_VALUE_HELP);

    Element itemElem = null;
    Element resTab = null;

    r3Func.setValueInInput("DOCUSPACE", area);
    r3Func.setValueInInput("FIELD_NAME", fieldName);

    context.setContextAsXml(r3Func.getTableElement(CONTEXT));

    r3Func.execFunc(jcoClient);

    resTab = r3Func.getTableElement("VALUE_LIST");
    NodeList nl = resTab.getElementsByTagName("item");
    int length = nl.getLength();

    // null when VALUE_LIST has no rows; otherwise value and description pairs in row order.
    if (length > 0) {
      result = new String[length][2];
      for (int i = 0; i < length; i++) {
        itemElem = (Element) nl.item(i);
        String value = r3Func.getValueAsString(itemElem, "VALUE");
        String desc = r3Func.getValueAsString(itemElem, "DESCRIPT");
        result[i][0] = value; // value
        result[i][1] = desc; // description

      }
    }
    return result;
  }

  /**
   * Returns areas and descriptions found in the database. Format ["areaId1","areaDescription1"],["areaId2","areaDescription2"],...
   * 
   * @param poolName
   * @param jcoClient
   * @param language
   *          language for selection as _one_ string.
   */
  public static String[][] getAreasDescriptions(String poolName, JCO.Client jcoClient, String language) throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_AREA_GET);
    r3Func.setValueInInput(LANGUAGE, language);
    r3Func.execFunc(jcoClient);
    Element tableAreas = r3Func.getTableElement(AREAS);
    NodeList nlAreas = tableAreas.getElementsByTagName("item"); // all areas
    Element tableDescs = r3Func.getTableElement(AREAS_TEXTS);
    NodeList nlDescs = tableDescs.getElementsByTagName("item"); // all descriptions
    int nlLength = nlAreas.getLength();
    // AREAS and AREAS_TEXTS are paired by position, so differing row counts throw
    // NullPointerException. Example: two areas and two texts give [[id1, text1], [id2, text2]].
    if (nlLength != nlDescs.getLength()) {
      throw new java.lang.NullPointerException("No descriptions");
    }
    String[][] result = new String[nlLength][2];
    for (int i = 0; i < nlLength; i++) {
      Element areaElem = (Element) nlAreas.item(i);
      result[i][0] = r3Func.getValueAsString(areaElem, AREA);
      areaElem = (Element) nlDescs.item(i);
      result[i][1] = r3Func.getValueAsString(areaElem, DESCRIPT);
    }
    return result;
  }

  /**
   * Returns the search attributes with their descriptions and, if available, their values with descriptions.
   * 
   * @param poolName
   * @param jcoClient
   * @param language
   *          language for selection as _one_ string.
   * @return Search attributes
   */
  public static KwSearchAttribute[] getSearchAttributes(String poolName, JCO.Client jcoClient, String language)
      throws GeneralSecurityException {
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SIW_SEARCH_PROPS_GET);
    r3Func.setValueInInput(LANGUAGE, language);
    r3Func.execFunc(jcoClient);

    Element tableNames = r3Func.getTableElement(PROP_NAMES);
    NodeList nlNames = tableNames.getElementsByTagName("item"); // all property names
    int nlNamesLength = nlNames.getLength();
    Element tableValues = r3Func.getTableElement(PROP_VALUES);
    NodeList nlValues = tableValues.getElementsByTagName("item"); // all property values
    int nlValuesLength = nlValues.getLength();
    KwSearchAttribute[] result = new KwSearchAttribute[nlNamesLength];
    Hashtable values = new Hashtable(nlNamesLength);
    for (int i = 0; i < nlNamesLength; i++) {
      Element elem = (Element) nlNames.item(i);
      String name = r3Func.getValueAsString(elem, NAME);
      result[i] = new KwSearchAttribute(name, r3Func.getValueAsString(elem, DESCRIPT));
      // Each name gets a list whose initial capacity is the average number of values per name; the
      // division only runs inside the loop, so an empty name table never divides by zero.
      values.put(name, new java.util.ArrayList(nlValuesLength / nlNamesLength));
    }
    for (int i = 0; i < nlValuesLength; i++) {
      Element elem = (Element) nlValues.item(i);
      String name = r3Func.getValueAsString(elem, NAME);
      ArrayList valuesDesc = (java.util.ArrayList) values.get(name);
      // Values for names not in PROP_NAMES are dropped.
      if (valuesDesc == null) {
        continue;
      }
      String value = r3Func.getValueAsString(elem, VALUE);
      String descr = r3Func.getValueAsString(elem, DESCR);
      valuesDesc.add(new String[] { value, descr });
    }
    for (int i = 0; i < result.length; i++) {
      ArrayList valuesDesc = (java.util.ArrayList) values.get(result[i].getName());
      // setValues is called only for attributes with at least one value.
      if (valuesDesc == null || valuesDesc.size() == 0) {
        continue;
      }
      String[][] a = new String[valuesDesc.size()][2];
      for (int j = 0, len = valuesDesc.size(); j < len; j++) {
        String[] b = (String[]) valuesDesc.get(j);
        a[j][0] = b[0];
        a[j][1] = b[1];
      }
      result[i].setValues(a);
    }
    return result;
  }

  /**
   * getWhereUsedList returns the where-used list of a given objId,objClass. All items only with info object id and class.
   * 
   * @param poolName
   *          KW jco pool name
   * @param jcoClient
   *          JCO client to be used for the call, set up outside of this class.
   * @param objCl
   *          Information object class
   * @param objId
   *          Information object id
   * @param kwUser
   *          Current user
   * @return KwWhereUsedList
   */
  public static KwWhereUsedList getWhereUsedList(String poolName, JCO.Client jcoClient, String objCl, String objId, KwUser kwUser)
      throws GeneralSecurityException {
    final String thisMethod = "getWhereUsedList()";
    trc.entering(thisMethod);
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, INFO_OBJECT_WHERE_USED);
    r3Func.setValueInInput(INFO_OBJECT, CLASS, objCl);
    r3Func.setValueInInput(INFO_OBJECT, OBJID, objId);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());
    r3Func.execFunc(jcoClient);

    checkAbapErrorMsg(r3Func);

    Element table = r3Func.getTableElement(STRUCTURES);
    NodeList nl = table.getElementsByTagName("item");
    int nlLength = nl.getLength();
    KwWhereUsedList result = new KwWhereUsedList(nlLength);
    trc.debugT(thisMethod, "Length is {0}", new Object[] { Integer.valueOf(nlLength) });
    // The queried object is captured before the loop, because objCl and objId are reused for each
    // structure row.
    KwInfoObject objContent = new KwInfoObject(objCl, objId);
    for (int i = 0; i < nlLength; i++) {
      Element elem = (Element) nl.item(i);
      objCl = r3Func.getValueAsString(elem, CLASS);
      objId = r3Func.getValueAsString(elem, OBJID);
      KwInfoObject io = new KwInfoObject(objCl, objId);
      // Each structure row is paired with the queried object.
      result.add(io, objContent);
    }
    trc.exiting();
    return result;
  }

  /**
   * Checks the authorization of the user for the activity on the info object. Throws an IllegalArgumentException if the object does not
   * exist.
   */
  public static boolean hasAuthority(String poolName, JCO.Client jcoClient, String objCl, String objId, String activity, KwUser kwUser) {
    boolean result = false;
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, IWB_IF_AUTHORITY_CHECK_IOS);
    Element ios = r3Func.getTableElement(INFO_OBJECTS);
    Properties io = new Properties();

    io.setProperty(CLASS, objCl);
    io.setProperty(OBJID, objId);
    r3Func.appendItem(ios, io);
    r3Func.setValueInInput(ACTIVITY, activity);
    kwUser.getContext().setCtxAsXmlTmpTaskTmpUser(r3Func.getTableElement(CONTEXT), kwUser.getUserName());

    // A GeneralSecurityException from the call is caught and leaves result false, so this method
    // declares no checked exception.
    try {
      r3Func.execFunc(jcoClient);

      // Authorised exactly when BAD_OBJECTS comes back empty.
      result = r3Func.getTableItems(BAD_OBJECTS).size() == 0;
      if (!result) {
        // check if object doesn't exist
        Element bad = r3Func.getItemOfTable(BAD_OBJECTS, 0);
        String errNo = r3Func.getValueAsString(bad, NO);
        // Only the first bad row is checked; error number 603 turns into IllegalArgumentException,
        // and any other number just gives false.
        if ("603".equals(errNo)) {
          throw new java.lang.IllegalArgumentException("Object does not exist.");
        }
      }
    } catch (GeneralSecurityException gse) {
      // return false
    }

    return result;
  }

  /**
   * Handles 'abap' error message returned by SIW functions.
   * 
   * @param r3Func
   *          executed function.
   * @throws XmlR3FuncException
   *           Error message is formatted in details of exception.
   */
  public static boolean checkAbapErrorMsg(XmlR3Func r3Func) {
    // Reads the standard ERROR_MSG structure; getXsltsForXmlLoio passes ERR_MSG instead.
    return checkAbapErrorMsg(r3Func, ERROR_MSG);
  }

  public static boolean checkAbapErrorMsg(XmlR3Func r3Func, String name) {
    // Check return value
    String err = r3Func.getValueFromOutput(name, NO);
    // All fields are read and the message is built before the error number is tested.
    String id = r3Func.getValueFromOutput(name, "ID");
    String type = r3Func.getValueFromOutput(name, "TYPE");
    String v1 = r3Func.getValueFromOutput(name, "V1");
    String v2 = r3Func.getValueFromOutput(name, "V2");
    String v3 = r3Func.getValueFromOutput(name, "V3");
    String v4 = r3Func.getValueFromOutput(name, "V4");

    StringBuffer sb = new StringBuffer("ABAP returned an error.");
    sb.append(" Class: ");
    sb.append(id);
    sb.append("; Type: ");
    sb.append(type);
    sb.append("; No: ");
    sb.append(err);
    // V1 to V4 are appended only when non-empty. Example: number 001 with only V1 foo gives "...
    // Class: <id>; Type: <type>; No: 001; V1: foo".
    if (!(v1 == null || "".equals(v1))) {
      sb.append("; V1: ");
      sb.append(v1);
    }
    if (!(v2 == null || "".equals(v2))) {
      sb.append("; V2: ");
      sb.append(v2);
    }
    if (!(v3 == null || "".equals(v3))) {
      sb.append("; V3: ");
      sb.append(v3);
    }
    if (!(v4 == null || "".equals(v4))) {
      sb.append("; V4: ");
      sb.append(v4);
    }

    // Any number other than ERROR_MSG_OK_CODE, including a missing one, throws XmlR3FuncException
    // carrying the message and the whole function DOM as text; true is returned only on success.
    if (!ERROR_MSG_OK_CODE.equals(err)) {
      // abap error
      JCO.Exception jcoEx = new JCO.Exception(0, "", sb.toString());
      String docAsString = DOMUtil.XMLDocToString(r3Func.getFuncDom());
      throw new XmlR3FuncException(jcoEx, docAsString);
    }
    return true;
  }

}
