package com.sap.kw.actions;

import com.sap.kw.access.KwCtxtInfoElem;
import com.sap.kw.framework.ActionDocument;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.Messages;
import com.sap.tc.logging.Location;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class represents and handles the xml document of an action.
 */
public class KwXmlDocument implements ActionDocument {
    static final String rcsId =
            "LogonAction: $Revision: #1 $ $Change: 47288 $ "
                    + "$DateTime: 2013/02/25 08:28:35 $";
    private static final Location trc =
            Location.getLocation(KwXmlDocument.class.getName());

    // document
    protected Document document;

    // gives the level of messages to be displayed
    protected short messLevel = ActionMessage.WARNING;

    /**
     *Constructor.
     */
    public KwXmlDocument() {
        super();
        this.document = null;
    } //constructor

    /*
     * Methods for the ActionDocument Interface
     *
     */

    /**
     * Set the xml document read by the parser.
     *
     * @param document - The read document
     */
    public void setXmlDocument(Document document) {
        this.document = document;
    } //setXmlDocument

    /**
     * Get the xml document.
     *
     * @return - the xml document.
     */
    public Document getXmlDocument() {
        return document;
    } //getXmlDocument

    /*
     * Methods for this special document
     *
     */

    /**
     * sets the new message level.
     *
     * @param newMessageLevel - the new message level.
     */
    public void setMessageLevel(short newMessageLevel) {
        this.messLevel = newMessageLevel;

    } //setMessageLevel

    /**
     * replaces the text node of the "base" tag with the url.
     *
     * @param request  - http request content.
     */
    public void setBaseUrl(HttpServletRequest request) {
        StringBuffer buf = new StringBuffer(request.getScheme());

        buf.append("://");
        buf.append(request.getServerName());

        if (!("http".equals(request.getScheme()) &&
                (80 == request.getServerPort()))
                &&
                !("https".equals(request.getScheme()) &&
                        (443 == request.getServerPort()))) {
            buf.append(":");
            buf.append(request.getServerPort());
        }

        buf.append(request.getContextPath());
        buf.append("/xxxx.html");

        // Only the first "base" element below the root is changed. If the document has none, this
        // throws a NullPointerException.
        replaceTextOfElement("base", buf.toString());
    } //setBaseUrl

    /**
     * Sets the context information within the xml document.
     * Throws a Null Pointer Exception if there is no context
     * element in the document.
     *
     * @param contAsProp - The context properties.
     * @param contAsQuery - The context as an URL query string
     */
    public void setKwContext(Properties contAsProp, String contAsQuery) {

        Element contextElem = null;//context element

        // getting context from document
        contextElem = (Element) document.getElementsByTagName(
                "context").item(0);
        // Only the first "context" element receives the attributes. Each property becomes one
        // attribute, and a property whose name matches an existing attribute overwrites it.
        contextElem.setAttribute("asQuery", contAsQuery);

        // Filling the xml document with context info
        final Enumeration names = contAsProp.propertyNames();

        while (names.hasMoreElements()) {

            final String name = (String) names.nextElement();
            final String value = contAsProp.getProperty(name);

            contextElem.setAttribute(name, value);

        } // while

    } // setKwContext

    /**
     * adds the action messages up to the message level and replaces
     * the texts of all text elements with an id by the localized message.
     *
     * @param messages    - the message resources.
     * @param actMessages - the action messages to be added.
     * @param defLoc      - locale used, if the context has no language.
     */
    public void setMessages(Messages messages,
                            ActionMessages actMessages,
                            Locale defLoc) {
        Element messagesElem = null;
        Element messageElem = null;
        NodeList nl = null;
        Element textElem = null;
        List allActMess = null;
        Iterator it = null;
        String messAsString = null;
        String messId = null;
        String lang = getCtxtLang();
        Locale loc;

        // The context language is lowercased before it becomes a Locale. Without a LANGUAGE
        // attribute the caller's default locale is used, and if both are missing a
        // NullPointerException is thrown below.
        if (lang != null) {
            loc = new Locale(lang.toLowerCase());
        } else {
            loc = defLoc;
        }

        if (messages == null) {
            throw new NullPointerException(
                    "KwDomChange, setMessages: messages is null");
        }
        if (document == null) {
            throw new NullPointerException(
                    "KwDomChange, setMessages: document is null");
        }
        if (loc == null) {
            throw new NullPointerException(
                    "KwDomChange, setMessages: lang is null");
        }

        // Messages are appended after any that are already present, so call removeMessages first
        // to replace them. The document must contain a "messages" element, otherwise appendChild
        // throws a NullPointerException.
        if (actMessages != null && actMessages.hasMessages()) {
            // getting messages element
            messagesElem = (Element) document.getElementsByTagName("messages")
                    .item(0);
            allActMess = actMessages.getMessages();
            if (!allActMess.isEmpty()) {
                it = allActMess.iterator();
                while (it.hasNext()) {
                    ActionMessage am = (ActionMessage) it.next();
                    short type = am.getType();
                    // types 3 and 4 are always shown, others up to the level
                    if (type != ActionMessage.SUCCESS && type != ActionMessage.INFO && type > messLevel) {
                        continue;
                    } //if
                    // Messages with parameters go through the parameterised lookup so their
                    // placeholders are filled in.
                    if (am.getNumberOfParameters() > 0) {
                        messAsString = messages.getMessage(am.getResource(),
                                am.getKey(), loc, am.getParameters());
                    } else {
                        messAsString = messages.getMessage(am.getResource(),
                                am.getKey(), loc);
                    } //if
                    trc.debugT("adding message, type "
                            + Short.toString(am.getType())
                            + " text " + messAsString);
                    messageElem = document.createElement("message");
                    messageElem.setAttribute("type",
                            Short.toString(am.getType()));
                    messageElem.appendChild(
                            document.createTextNode(messAsString));
                    messagesElem.appendChild(messageElem);
                } //while
            } //if
        } //if

        // replacing the texts of the elements text, text1 ... text9
        String tagName = "text";
        // Index 0 selects the tag "text" and indexes 1 to 9 select "text1" to "text9", giving ten
        // tag names in all.
        int index = 0;
        while (index < 10) {
            if (index > 0) {
                tagName = "text" + String.valueOf(index);
            }
            index++;
            nl = document.getElementsByTagName(tagName);
            for (int i = 0; i < nl.getLength(); i++) {
                textElem = (Element) nl.item(i);
                messId = textElem.getAttribute("id");
                // Only elements with a non-empty id are localised, which leaves the "text"
                // children of generated options alone because they carry no id. An id without a
                // message in "actions" keeps the element's current text.
                if (messId != null && messId.length() > 0) {
                    messAsString = messages.getMessage("actions", messId, loc);
                    if (messAsString != null && messAsString.length() > 0) {
                        replaceTextOfElement(textElem, messAsString);
                    } else {
                        trc.debugT("no message found for language " + lang
                                + " key " + messId);
                    } //if
                } //if
            } //for i
        } //while
    } //setMessages

    /**
     * removes all messages from the xml document.
     *
     */

    public void removeMessages() {
        Element messagesElem = null;
        Node childNode = null;

        // getting messages element
        if (document == null) {
            throw new NullPointerException(
                    "KwDomChange, setMessages: document is null");
        }
        // The document must contain a "messages" element; otherwise a NullPointerException is
        // thrown.
        messagesElem = (Element) document.getElementsByTagName("messages")
                .item(0);
        while (messagesElem.hasChildNodes()) {
            childNode = messagesElem.getFirstChild();
            messagesElem.removeChild(childNode);
        } //while
    } //removeMessages

    /*
     * Methods for providing usual DOM commands
     *
     */

    /**
     * replaces text in xml documebt for the first occurence of the
     * element given.
     *
     * @param elemName    - element name where the text has to be changed.
     * @param replacement - new text to be applied.
     */
    public void replaceTextOfElement(String elemName, String replacement) {

        NodeList nl = null;
        Node node = null;
        // The search covers only descendants of the root element and takes the first match. A
        // missing element causes a NullPointerException.
        Element el = (Element) document.getDocumentElement()
                .getElementsByTagName(elemName).item(0);

        if (el.hasChildNodes()) {

            nl = el.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                node = nl.item(i);

                if (node.getNodeType() == Node.TEXT_NODE) {
                    // remove the text node
                    el.removeChild(node);

                } //if
            } //for i
        } //if

        // A null or empty replacement leaves the element with its text removed and no new text
        // added.
        if (replacement != null && replacement.length() > 0) {
            // add a new text node
            node = el.getOwnerDocument().createTextNode(replacement);

            el.appendChild(node);
        } //if

    } //replaceTextOfElement

    /**
     * replaces text in xml documebt for the element given.
     *
     * @param element    - element where the text has to be changed.
     * @param replacement - new text to be applied.
     */
    public void replaceTextOfElement(Element element, String replacement) {

        NodeList nl = null;
        Node node = null;

        // Only text nodes are removed, so child elements remain in place and the new text is
        // appended after them.
        if (element.hasChildNodes()) {

            nl = element.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                node = nl.item(i);

                if (node.getNodeType() == Node.TEXT_NODE) {
                    // remove the text node; the next node moves to index i
                    element.removeChild(node);
                    i--;

                } //if
            } //for i
        } //if

        // A null or empty replacement clears the element's text.
        if (replacement != null && replacement.length() > 0) {
            // add a new text node
            node = element.getOwnerDocument().createTextNode(replacement);

            element.appendChild(node);
        } //if

    } //replaceTextOfElement

    /*
     * Methods for the specifial handling
     *
     */

    /**
     * returns language contained in context tag. Return null, if
     * not found.
     *
     * @return - language out of the context element.
     */
    public String getCtxtLang() {
        Element ctxtElem = (Element)
                document.getDocumentElement()
                        .getElementsByTagName("context")
                        .item(0);
        String lang = null;
        if (ctxtElem != null) {
            // getAttribute returns an empty string when the attribute is absent, and that result
            // is mapped to null here so callers have a single "no language" case.
            lang = ctxtElem.getAttribute("LANGUAGE");
            if (lang.length() == 0) {
                lang = null;
            }
        }

        return lang;
    } // getCtxtLang


    /**
     * removes options for element type select.
     *
     * @param selectName - name of selection set.
     */
    public void removeOptions(String selectName) {

        Element selElem = null;
        Element optionsElem = null;

        // getting the select element
        selElem = getSelectElement(selectName);
        if (selElem == null) {
            throw new NullPointerException(
                    "Illegal call to removeOption, selectName = "
                            + selectName + " was not found!");
        }

        optionsElem = (Element) selElem
                .getElementsByTagName("options")
                .item(0);

        // An options element is created if missing, so a later addOptions on this select always
        // finds one.
        if (optionsElem == null) {
            // create an options node
            optionsElem = document.createElement("options");
            selElem.appendChild(optionsElem);
        } //if

        // removing existing options
        while (optionsElem.hasChildNodes()) {
            optionsElem.removeChild(
                    optionsElem.getFirstChild());
        } //while
    } //removeOptions

    /**
     * adds options for element type select.
     *
     * @param selectName    - name of select set.
     * @param valsAndNames  - Array of values and names.
     * @param actualValue   - actual selection value.
     */
    public void addOptions(String selectName,
                           String[][] valsAndNames,
                           String actualValue) {

        Element optionsElem = null;

        // getting the select element
        Element selElem = getSelectElement(selectName);
        // A missing select element makes getSelectElement throw a NullPointerException.
        optionsElem = (Element) selElem
                .getElementsByTagName("options")
                .item(0);
        if (optionsElem == null) {
            // create an options node
            optionsElem = document.createElement("options");
            selElem.appendChild(optionsElem);
        } //if

        // Each row holds the option value at [0] and the displayed text at [1]. A row shorter than
        // two entries throws ArrayIndexOutOfBoundsException. Options are appended, so call
        // removeOptions first to replace the list.
        int size = valsAndNames.length;

        // inserting new Options
        for (int i = 0; i < size; i++) {
            optionsElem.appendChild(
                    createOptionElement(valsAndNames[i][0],
                            valsAndNames[i][1],
                            actualValue));

        } //for i
    } //addOptions

    /**
     * adds options for element type select.
     *
     * @param selectName   - name of select set.
     * @param valAndNameList  - list of values and names.
     * @param actualValue   - actual selection value.
     */
    public void addOptions(String selectName,
                           List valAndNameList,
                           String actualValue) {

        Element optionsElem = null;

        // getting the select element
        Element selElem = getSelectElement(selectName);
        optionsElem = (Element) selElem
                .getElementsByTagName("options")
                .item(0);
        if (optionsElem == null) {
            // create an options node
            optionsElem = document.createElement("options");
            selElem.appendChild(optionsElem);
        } //if

        // Every list entry must be a KwCtxtInfoElem, otherwise a ClassCastException is thrown. The
        // entry's name becomes the option value and its value becomes the displayed text.
        int size = valAndNameList.size();

        // inserting new Options
        for (int i = 0; i < size; i++) {
            final KwCtxtInfoElem kwElem =
                    (KwCtxtInfoElem) valAndNameList.get(i);
            optionsElem.appendChild(
                    createOptionElement(kwElem.getName(),
                            kwElem.getValue(),
                            actualValue));

        }
    } //addOptions

    /**
     * Removes all Childnodes from element.
     *
     * @param elem  the element, where the children are to be removed.
     */
    void removeChildren(Element elem) {

        while (elem.hasChildNodes()) {
            Node node = elem.getFirstChild();
            elem.removeChild(node);
        } //while


    } //removeChildren

    /**
     * Removes all Childrennodes with given name from
     * an element.
     *
     * @param elem     the element, where the children are to be removed.
     * @param name     name of children node.
     */
    void removeChildren(Element elem, String name) {

        NodeList nl = elem.getChildNodes();
        // getChildNodes is live, so removing a node shifts the next one down to index i. The
        // decrement makes sure that node is not skipped. Only direct children are checked, not
        // deeper descendants.
        for (int i = 0; i < nl.getLength(); i++) {

            Node node = nl.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE &&
                    node.getNodeName().equals(name)) {
                elem.removeChild(node);
                i--; // one element less
            } //if
        } //for i
    } //removeChildren

    /**
     * Sets text of the elem name. Is only to execute, if
     * both parameter are NOT null.
     *
     * @param elemName  the elements name
     * @param value     the elements value.
     */
    void setElementText(String elemName, String value) {
        // Only the first element with this tag anywhere in the document is changed. If no such
        // element exists, nothing happens.
        if (elemName != null && value !=null) {
            // get the element
            Element elem = (Element) document.getElementsByTagName(elemName)
                    .item(0);
            if (elem != null) {
                // set the new text
                replaceTextOfElement(elem, value);
            }
        }
    } //setElementText

    /**
     * looks for the select Element with name.
     *
     * @param  selectName  - name of option.
     * @throws NullPointerException  if the element wasn't found
     * @return - select element found.
     */
    private Element getSelectElement(String selectName) {
        Element elem = null;
        Element selElem = null;
        // get all select elements
        NodeList nl = document.getElementsByTagName("select");
        int nlLen = nl.getLength();
        // search for the given element
        for (int i = 0; i < nlLen &&
                selElem == null; i++) {
            elem = (Element) nl.item(i);
            if (selectName.equals(elem.getAttribute("name"))) {
                // got it
                selElem = elem;
            } //if
        } //for i
        // Element found?
        if (selElem == null) {
            throw new NullPointerException(
                    "Illegal call to removeOption, selectName = "
                            + selectName + " was not found!");
        }
        return selElem;
    } //getElement


    /**
     * creates a new Option based on the given parameters.
     *
     * @param value         value of option
     * @param text          text to be displayed in option  box
     * @param setAsSelected selected value
     * @return option element.
     */
    private Element createOptionElement(String value,
                                         String text,
                                         String setAsSelected) {
        Element valueElem = null;
        Element textElem = null;
        Element optionElem = null;

        // A null selection is mapped to a string so the equals call below needs no null check.
        if (setAsSelected == null) {
            setAsSelected = "";
        }

        // This produces option[selected="yes"] containing a value element followed by a text
        // element, which is the layout setSelected reads.
        optionElem = document.createElement("option");
        if (setAsSelected.equals(value)) {
            optionElem.setAttribute("selected", "yes");
        }

        valueElem = document.createElement("value");
        optionElem.appendChild(valueElem);
        Text nodeText = document.createTextNode(value);
        valueElem.appendChild(nodeText);

        textElem = document.createElement("text");
        optionElem.appendChild(textElem);
        nodeText = document.createTextNode(text);
        textElem.appendChild(nodeText);

        return optionElem;
    } //createOptionElement

    /**
     * Sets the child named inpType under the element selectName
     * to the actual position in the XML document totally to be
     * selected.
     *
     * @param inpType (radio, checkbox)
     * @param selectName Name of radio/checkbox set.
     * @param actualValue Actual position to be set to absolute selected.
     */
    void setSelected(String inpType, String selectName, String actualValue) {
        Element radElem = null;
        Element optionsElem = null;
        Element optionElem = null;
        Element valueElem = null;

        // get all radio elements
        NodeList nl = document.getElementsByTagName(inpType);
        int nlLen = nl.getLength();
        // search for the given element
        for (int i = 0; i < nlLen && radElem == null; i++) {
            Element elem = (Element) nl.item(i);
            if (selectName.equals(elem.getAttribute("name"))) {
                // got it
                radElem = elem;
            } //if
        } //for i
        // Element found?
        if (radElem == null) {
            throw new NullPointerException(
                    "Illegal call to setSelected, selectName = "
                            + selectName + " was not found!");
        }
        optionsElem = (Element) radElem.getElementsByTagName("options").item(0);
        if (optionsElem == null) {
            throw new NullPointerException(
                    "Illegal call to setSelected, options not found!");
        }
        nl = optionsElem.getElementsByTagName("option");
        int size = nl.getLength();
        // Every existing selection is cleared first, and then every option whose value text equals
        // actualValue is marked, so duplicate values are all selected. A null actualValue selects
        // nothing. The option count stays fixed because only attributes change.
        for (int i = 0; i < size; i++) {
            optionElem = (Element) nl.item(i);
            if (optionElem.getAttribute("selected").length() > 0) {
                // removing old selection
                optionElem.removeAttribute("selected");
            } //if
            valueElem = (Element) optionElem.getElementsByTagName("value")
                    .item(0);
            if (valueElem != null && valueElem.hasChildNodes()) {
                if (valueElem.getFirstChild().getNodeType() == Node.TEXT_NODE &&
                        valueElem.getFirstChild().getNodeValue()
                                .equals(actualValue)) {
                    optionElem.setAttribute("selected", "yes");
                } //if
            } //if
        } //for i

    } //setSelected

    /**
     * Sets the radio button named selectName under the element  input
     * to the actual position in the XML document checked.
     *
     * @param selectName Name of radio set.
     * @param actualValue Actual position to be set to absolute selected.
     */
    void setChecked(String selectName, String actualValue) {
        setSelected("radio", selectName, actualValue);
    } // setChecked

    /**
     * Sets the value element under the element input
     * to the actual position in the XML document.
     *
     * @param name  name attribute value of the input element.
     * @param value the value to be set.
     */
    public void setValueInInput(String name, String value) {
        NodeList nl = document.getElementsByTagName("input");
        Element elem = null;
        boolean found = false;
        String nameOfElem;

        int num = nl.getLength();

        // The first input with this name is used. If no input has the name, nothing changes. A
        // null name never matches.
        for (int i = 0; (i < num) && (!found); i++) {
            elem = (Element) nl.item(i);
            nameOfElem = elem.getAttribute("name");
            if (nameOfElem.equals(name)) {
                found = true;
            } //if
        } //for i

        if (found) {
            elem.setAttribute("value", value);
        }
    } //setValueInInput
    
    /**
     * Sets the attribute element under the element input
     * to the actual position in the XML document.
     *
     * @param name     name attribute value of the input element.
     * @param attrName name of the attribute to be set.
     * @param value    the value to be set.
     */
    public void setAttributeInInput(String name, String attrName, String value) {
        NodeList nl = document.getElementsByTagName("input");
        Element elem = null;
        boolean found = false;
        String nameOfElem;

        int num = nl.getLength();

        // The first input with this name is used. If no input has the name, nothing changes.
        for (int i = 0; (i < num) && (!found); i++) {
            elem = (Element) nl.item(i);
            nameOfElem = elem.getAttribute("name");
            if (nameOfElem.equals(name)) {
                found = true;
            } //if
        } //for i

        if (found) {
            elem.setAttribute(attrName, value);
        }
    } //setAttributeInInput

    /**
     * Removes the attribute element under the element input
     * to the actual position in the XML document.
     *
     * @param name     name attribute value of the input element.
     * @param attrName name of the attribute to be removed.
     */
    public void remAttributeInInput(String name, String attrName) {
        NodeList nl = document.getElementsByTagName("input");
        Element elem = null;
        boolean found = false;
        String nameOfElem;

        int num = nl.getLength();

        // The first input with this name is used. If no input has the name, nothing changes.
        for (int i = 0; (i < num) && (!found); i++) {
            elem = (Element) nl.item(i);
            nameOfElem = elem.getAttribute("name");
            if (nameOfElem.equals(name)) {
                found = true;
            } //if
        } //for i

        if (found) {
            elem.removeAttribute(attrName);
        }
    } //remAttributeInInput

} //KwXmlDocument
