package com.sap.kw.actions;

import com.sap.kw.access.KwDirectory;
import com.sap.kw.access.KwNaviTree;
import com.sap.kw.access.KwShell;

import java.security.GeneralSecurityException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fills a navigation template document; each setter assumes the named element already exists in it
 * and fails with NullPointerException otherwise.
 */
public class KwNavContXmlDocument extends KwXmlDocument {

    static final String rcsId = "LogonAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

    /**
     * Adds navigation information to XML document.
     *
     * @param user KW User
     * @param kwShell KW Shell object
     * @param strucClass structure class
     * @param struc structure id
     * @param seqNum sequence number of the item to mark as selected
     */
    public void addNavigation(String user,
                              KwShell kwShell,
                              String strucClass,
                              String struc,
                              int seqNum) throws GeneralSecurityException {
        Element rootElem = document.getDocumentElement();
        Element navElem  = null;
        Element elem     = null;

        // Only the first matching element of each tag is used.
        navElem = (Element)rootElem.getElementsByTagName("navigation").item(0);

        // store structure id and class
        elem = (Element)navElem.getElementsByTagName("structure").item(0);
        elem.setAttribute("loio", struc);
        elem.setAttribute("class", strucClass);

        // store open item information
        elem = (Element)navElem.getElementsByTagName("headline").item(0);

        // The first list entry describes the open item itself and gives the headline; the tree is
        // built from the rest.
        List openChildren = kwShell.getKwNaviTreeList(user, struc);

        if ((null != openChildren) && (openChildren.size() > 0)) {
            KwNaviTree kwNavTree = (KwNaviTree)openChildren.get(0);
            String     loio      = kwNavTree.getObjId();
            String     desc      = kwShell.getDescription(user, loio);
            desc = TextToBeParsed.convertControlChars(desc);
            elem.setAttribute("text", desc);
        }

        // store tree
        elem = (Element)navElem.getElementsByTagName("tree").item(0);
        // The tree is cleared even when no list is returned, so an old tree never stays.
        removeChildren(elem);

        if (null != openChildren) {
            prepareNavigationTree(elem, user, kwShell, openChildren, seqNum);
        }
    }

    /**
     * Sets the hideTree attribute of the root element of XML document.
     *
     */
    public void setHideTree(boolean hide) {
        Element rootElem = document.getDocumentElement();
        String hideTree = hide ? "yes" : "no";
        rootElem.setAttribute("hideTree", hideTree);
    }
    /**
     * Sets the hideBanner attribute of the root element of XML document.
     *
     */
    public void setHideBanner(boolean hide) {
        Element rootElem = document.getDocumentElement();
        String hideBanner = hide ? "yes" : "no";
        rootElem.setAttribute("hideBanner", hideBanner);
    }
    
    /**
     * Sets the showNote and notesAvailable attribute of the root element of XML document.
     *
     */    
    public void setShowNote(boolean show, boolean available) {
        
        // A note cannot be shown when none is available.
        if( !available ) {
            show = false;
        }
        
        Element rootElem = document.getDocumentElement();
        String value;
        
        value = available ? "yes" : "no";
        rootElem.setAttribute("notesAvailable", value);
        
        value = show ? "yes" : "no";
        rootElem.setAttribute("showNote", value);
    }


    /**
     * Adds the content loio, class and sequence number to the first
     * <content> element of XML document.
     *
     * @param loioClass the loio class to add to the XML doc.
     * @param loio the loio to add to the XML doc.
     */
    public void setKwContent(String loioClass,
                             String loio,
                             int seqNum) {
        
        Element contentElem = null;
        contentElem = (Element)document.getElementsByTagName("content").item(0);
        contentElem.setAttribute("loio", loio);
        contentElem.setAttribute("class", loioClass);
        contentElem.setAttribute("seqNum", Integer.toString(seqNum));
    }



    /**
     * Adds the content of the content page to the
     * XML document.
     *
     * @param content the content in html format
     */
    public void setKwContentAsHtml(String content) {
        if (content != null) {
            // Uses the second content element; the first carries the loio attributes set in
            // setKwContent.
            Element contentElem = (Element)document.getElementsByTagName("content").item(1);
            contentElem.appendChild(document.createCDATASection(content));
        }
    }



    /**
     * Sets a marker indicating that the content has no
     * HTML version and is reached through an alternate URL.
     *
     * @param alternateURL a URL to the desired content
     */
    public void setNoHtmlContent(String alternateURL) {
        if (alternateURL != null) {
            Element elem = (Element)document.getElementsByTagName("noHtmlContent").item(0);
            elem.setAttribute("noHtmlContent", "yes");
            elem.setAttribute("url", alternateURL);
        }
    }


    /**
     * Adds retained CSS style information to the XML document.
     *
     * @param css the css style information
     */
    public void setRetainedCSS(String css) {
        if (css != null) {
            Element contentElem = (Element)document.getElementsByTagName("retainedCSS").item(0);
            contentElem.appendChild(document.createCDATASection(css));
        }
    }


    /**
     * Adds directory information to XML structure.
     *
     * @param dir    KW directory object
     */
    public void setDirectoryItems(KwDirectory dir) {
        if (null == dir) {
            return;
        }

        int noOfItems = dir.getItemsTableRowCount();
        int noOfProps = dir.getItemsTableColumnCount();

        // An empty table leaves the directory container untouched, including any earlier children.
        if ((0 == noOfItems) || (0 == noOfProps)) {
            return;
        }

        Element dirContainer = (Element)document.getElementsByTagName("kwWebDirectory").item(0);
        dirContainer.setAttribute("isDirectory", "yes");

        removeChildren(dirContainer);

        Element headers = document.createElement("propertyHeaders");
        dirContainer.appendChild(headers);

        for (int i = 0; i < noOfProps; i++) {
            Element header = document.createElement("header");
            header.appendChild(document.createTextNode(dir.getHeaderFieldTitle(i)));
            headers.appendChild(header);
        }

        Element dirItems = document.createElement("dirItems");
        dirContainer.appendChild(dirItems);

        for (int i = 0; i < noOfItems; i++) {
            String viewed = dir.isItemViewed(i) ? "yes" : "no";

            Element item = document.createElement("dirItem");
            item.setAttribute("id", dir.getItemLoio(i));
            item.setAttribute("class", dir.getItemLoioClass(i));
            item.setAttribute("alreadyRead", viewed);
            dirItems.appendChild(item);

            for (int j = 0; j < noOfProps; j++) {
                String propVal = dir.getItemFieldValue(i, j);
                // Values are passed through date formatting before title conversion.
                propVal = KwActionsUtils.formatDateString(propVal);

                Element prop = document.createElement("property");

                /*
                 * In case the field contains a title, mark it
                 * and convert its control characters.
                 */
                if (dir.isTitleField(j)) {
                    prop.setAttribute("containsTitle", "yes");
                    propVal = TextToBeParsed.convertControlChars(propVal);
                }

                prop.appendChild(document.createTextNode(propVal));
                item.appendChild(prop);
            }
        }
    }


    /**
     * Adds navigation tree information to XML structure.
     *
     * @param navElem    marker for navigation information
     * @param kwShell    KW shell object
     * @param openChildren    navigation elements contained in a list
     */
    private void prepareNavigationTree(Element navElem, String user, KwShell kwShell, List openChildren, int seqNum) throws GeneralSecurityException {
        NodeList nl       = null;
        // Index 0 is the headline entry, so tree items start at 1.
        int      actIdx   = 1;

        if (openChildren.size() > 1) {
            KwNaviTree kwNavTree = (KwNaviTree)openChildren.get(actIdx);
            int actDepth;
            int oldDepth = actDepth = kwNavTree.getDepth();
            Element parent = navElem;
            int openChildrenSize = openChildren.size();

            while (actIdx < openChildrenSize) {
                kwNavTree      = (KwNaviTree)openChildren.get(actIdx);
                actIdx++;

                int actSeqNum = kwNavTree.getSeqNum();
                String actLoio   = kwNavTree.getObjId();
                String actLoioCl = kwNavTree.getObjClass();
                actDepth    = kwNavTree.getDepth();

                if (actDepth != oldDepth) {
                    if (actDepth < oldDepth) {// returning to 'old' depth
                        // Climbs one parent per level dropped, e.g. depth 3 back to 1 climbs
                        // twice; oldDepth is reassigned afterwards, so the post-decrement is
                        // harmless.
                        while (actDepth < oldDepth--) {
                            parent = (Element)parent.getParentNode();
                        }
                    } else // one level deeper
                    {
                        // A deeper entry nests under the last item appended so far; this assumes
                        // depth grows by one level at a time.
                        nl = parent.getElementsByTagName("item");
                        parent = (Element)nl.item(nl.getLength() - 1);
                    }
                }

                oldDepth = actDepth;

                Element item = navElem.getOwnerDocument().createElement("item");
                parent.appendChild(item);

                if (actSeqNum == seqNum) {
                    item.setAttribute("selected", "yes");
                }

                item.setAttribute("id", actLoio);
                item.setAttribute("class", actLoioCl);
                item.setAttribute("seqnumber", Integer.toString(actSeqNum));

                String desc = kwShell.getDescription(user, actLoio);
                desc = TextToBeParsed.convertControlChars(desc);
                item.setAttribute("text", desc);

                // Structure links are always shown closed; other entries are content when
                // childless, else navigation nodes open or closed.
                if (kwNavTree.isStruct()) {
                    item.setAttribute("status", "close");
                    item.setAttribute("type", "navigation_link");
                } else {
                    if (!(kwNavTree.hasChildren())) {
                        item.setAttribute("type", "content");
                    } else {
                        if (kwNavTree.isOpen()) {
                            item.setAttribute("status", "open");
                            item.setAttribute("type", "navigation");
                        } else {
                            item.setAttribute("status", "close");
                            item.setAttribute("type", "navigation");
                        }
                    }
                }
            }
        }
    }
}
