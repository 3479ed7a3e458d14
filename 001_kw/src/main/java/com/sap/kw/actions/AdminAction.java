/*
 * Serves the administrator page that shows, tests and changes the application configuration held
 * in an XML form document. execute first asks the user management API whether the logged-in user
 * holds an admin role. It then picks the working document (session copy, then the one kept in
 * ApplConfig, then the action's template), stores it in the session and dispatches on the request
 * path. Each handler rewrites the same few form nodes (internalStatus, the confForm action and the
 * submitButton label) to move the form between read-only, help, test and change states, and queues
 * an ActionMessage. Testing either opens a temporary JCO client pool or builds a static help URL;
 * changing writes every request parameter into ApplConfig and reinitialises it.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwShell;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.kw.framework.XmlDocuments;
import com.sap.mw.jco.JCO;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This action shows, tests and changes the application configuration for administrators.
 *
 */
public final class AdminAction extends WebAction {
    //~ Static/Initializer members ————————————————————————————————————
    static final String rcsId =
        "AdminAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

    /**
     * Trace location for the debug and catching output of the test and privilege checks.
     */
    private static final Location trc = Location.getLocation(AdminAction.class.getName());

    //~ Methods ———————————————————————————————————————————————————————
    @Override
    public String execute(HttpServletRequest request, HttpServletResponse response,
                          ActionParameter actionPara) {
        HttpSession session = request.getSession();
        String nextpage = null;
        String path = actionPara.getPath();
        Document doc = null;
        // Computed once up front and passed to each handler, which decides by itself what a
        // non-admin sees.
        boolean isAdmin = doChckAdminPriv(request, response);

        // RFC Verbindung mit xxxxx als Destination
        setNameOfDestination("xxxxx");

        // Read from a shared context attribute; it must be present whenever the session holds no
        // AdminDoc, because appls is dereferenced in that branch.
        ApplConfig appls = (ApplConfig) context.getAttribute("com.sap.fin.webbase.framework.APPLCONFIG");
        doc = (Document) session.getAttribute("AdminDoc");

        // Document priority is the session copy from an earlier request, then one kept in
        // ApplConfig, then the template. The chosen document is written back to the session so
        // form changes made by the handlers carry over to the next request.
        if (null != doc) {
            //gerettetes aktuelles Dokument ist vorhanden
            actionDocument.setXmlDocument(doc);
        } else if (appls.xmlConfSet()) {
            // ein eventuell im AppConfig noch vorhandenes Dokument nachladen
            doc = appls.getXmlConf();
            actionDocument.setXmlDocument(doc);
        } else {
            // das Template, wird im weiteren Verlauf veraendert.
            doc = actionDocument.getXmlDocument();
        }

        session.setAttribute("AdminDoc", doc);
        ((KwXmlDocument) actionDocument).removeMessages();

        // With no path, the logon page.
        if (path == null) {
            // NAV_LOGON is "/logon"; substring(1) drops the slash, so this yields "logon.sap".
            nextpage = ActionsConstants.NAV_LOGON.substring(1) + ".sap";
        } else if (path.equals(ActionsConstants.SHOWADMIN)) {
            nextpage = doPrepareShow(request, isAdmin);
        } else if (path.equals(ActionsConstants.CHGAPPLCONFIGPARAMS)) {
            nextpage = doChangeApplConfigParams(request, isAdmin);
        } else if (path.equals(ActionsConstants.TESTAPPLCONFIGPARAMS)) {
            nextpage = doTestApplConfigParams(request, isAdmin);
        } else {
            nextpage = doUnknown();
        }

        return nextpage;
    }

    /**
     * Writes the given destination into the value attribute of the destServ input of the
     * configuration document, then serialises that whole document to standard output with an
     * identity transformer. Returns false if building or running the transformer fails, and true
     * otherwise. A null configuration document, or a null or empty name, throws
     * NullPointerException instead. execute calls it on every request and ignores the result.
     */
    public static boolean setNameOfDestination(String nameOfDestination) {
        KwXmlDocument xmlDocument = (KwXmlDocument) XmlDocuments.getConfigDocument();
        boolean success = true;

        if (xmlDocument == null) {
            throw new NullPointerException("No xml document for configuration available.");
        }

        if ((nameOfDestination != null) && (nameOfDestination.length() != 0)) {
            xmlDocument.setAttributeInInput("destServ", "value", nameOfDestination);

            try {
                // No output properties are set, so the default identity transform writes the DOM
                // as XML unchanged.
                Source source = new DOMSource(xmlDocument.getXmlDocument());
                Result result = new StreamResult(System.out);
                Transformer xformer = TransformerFactory.newInstance().newTransformer();

                xformer.transform(source, result);
            } catch (TransformerConfigurationException e) {
                success = false;
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            return success;
        } else {
            throw new NullPointerException("No name for destination service available.");
        }
    }

    /**
     * Prepares the initial admin view and returns DISPLAY in both cases. Admins get the helpMode
     * status, a confForm posting to the test action and a continue button, so their first submit
     * goes to doTestApplConfigParams. Others get a read-only form with an empty button label and
     * an info message.
     */
    private String doPrepareShow(HttpServletRequest request, boolean isAdmin) {
        ActionMessages actionmessages = getActionMessages(request);
        KwXmlDocument xmlDocument = (KwXmlDocument) actionDocument;

        if (isAdmin) {
            /* change the document for a test-able form
                        <ADMINFORM>
                          <internalStatus>helpMode</internalStatus>
                          <action>testApplConfigParams.sap</action>
                          <submitButton>continue</submitButton>
                        </ADMINFORM>

            */
            setInternalStatus(xmlDocument, "helpMode");
            setAction(xmlDocument, "confForm", "testApplConfigParams.sap");
            setSubmitButton(xmlDocument, "continue");
        } else {
            /* Not allowed
               Disable the forms, not allowed for non-Admin
               disable all attributes in pattern XYZForm

               Challanges:
                 Modify attribute <selected>no</selected> for the selections options.
                 remove Submit Button

             */
            actionmessages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                                                        "info.admin.required"));
            setInternalStatus(xmlDocument, "readOnly");
            setSubmitButton(xmlDocument, "");
        }

        return ActionsConstants.DISPLAY;
    }

    /**
     * Applies submitted configuration values for an admin; non-admins get the read-only refusal,
     * and both paths return DISPLAY. Before any value changes, ApplConfig either saves its current
     * state or, on first use, adopts this form document as its XML configuration. Each request
     * parameter is then passed to setValue, the config is written, and reInit runs only if at
     * least one parameter was present. A successful reInit gives a read-only form with a test
     * button; a failed or throwing reInit reopens the form in write status posting to the test
     * action.
     */
    private String doChangeApplConfigParams(HttpServletRequest request, boolean isAdmin) {
        KwXmlDocument xmlDocument = (KwXmlDocument) actionDocument;
        ActionMessages actionmessages = getActionMessages(request);
        ActionMessage actionMessage = null;
        ApplConfig appls = (ApplConfig) context.getAttribute("com.sap.fin.webbase.framework.APPLCONFIG");
        Enumeration enumtor = request.getParameterNames();

        String paraName = null;
        String paraValue = null;

        String nextPage = null;
        boolean success = true;
        boolean connectChange = false;

        if (!isAdmin) {
            /* Not allowed
               Disable the forms, not allowed for non-Admin
               disable all attributes in pattern XYZForm

               Challanges:
                 Modify attribute <selected>no</selected> for the selections options.
                 remove Submit Button

             */
            actionmessages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                                                        "info.admin.required"));
            setInternalStatus(xmlDocument, "readOnly");
            setSubmitButton(xmlDocument, "");
            nextPage = ActionsConstants.DISPLAY;
        } else {
            nextPage = ActionsConstants.DISPLAY;

            if (appls.xmlConfSet()) {
                appls.saveApplConfig();
            } else {
                appls.setXmlConf(xmlDocument.getXmlDocument());
            }

            // Every parameter, including any submit field, is handed to setValue as is;
            // connectChange only records that the request carried at least one.
            while (enumtor.hasMoreElements()) {
                paraName = (String) enumtor.nextElement();
                paraValue = request.getParameter(paraName);
                appls.setValue(paraName, paraValue);
                connectChange = true;
            }

            appls.writeApplConfig();

            if (connectChange) {
                try {
                    // A thrown exception is treated the same as a false result.
                    success = appls.reInit(this.context);
                } catch (Exception ex) {
                    success = false;
                }

                if (success) {
                    actionMessage = new ActionMessage("actions", ActionMessage.INFO,
                                                      "info.KwBackEnd.change");
                    setInternalStatus(xmlDocument, "readOnly");
                    setSubmitButton(xmlDocument, "test");
                } else {
                    actionMessage = new ActionMessage("actions", ActionMessage.FATAL,
                                                      "error.KwBackEnd.change");
                    setInternalStatus(xmlDocument, "write");
                    setAction(xmlDocument, "confForm", "testApplConfigParams.sap");
                    setSubmitButton(xmlDocument, "test");
                }

                actionmessages.addMessage(actionMessage);
            }
        }

        return nextPage;
    }

    /**
     * Checks submitted settings without applying them; non-admins get the read-only refusal. A
     * request with a helpMode parameter only switches the radio selection (value connection picks
     * the JCO mode, anything else the static HTML mode) and shows the test form. Otherwise every
     * parameter except submit goes into the form inputs, and into the connection properties when
     * non-empty, and is then tested in the previously selected mode. Success turns the form into a
     * read-only change form; failure keeps the test form and stores the JCO error text as a
     * request attribute.
     */
    private String doTestApplConfigParams(HttpServletRequest request, boolean isAdmin) {
        KwXmlDocument xmlDocument = (KwXmlDocument) actionDocument;
        ActionMessages actionmessages = getActionMessages(request);
        ActionMessage actionMessage = null;
        Properties newConnProps = new Properties();
        Enumeration enumtor = request.getParameterNames();

        String paraName = null;
        String paraValue = null;
        String thisMethod = "doTestApplConfigParams";
        String nextPage = null;
        String jcoErrors = "";
        String testPoolName = "test-pool";
        boolean success = true;
        // Read from the document as it stands before this request's values are copied into it.
        boolean isConnSel = this.isConnectionSelected(xmlDocument);

        if (!isAdmin) {
            /* Not allowed
               Disable the forms, not allowed for non-Admin
               disable all attributes in pattern XYZForm

               Challanges:
                 Modify attribute <selected>no</selected> for the selections options.
                 remove Submit Button

             */
            actionmessages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                                                        "info.admin.required"));
            setInternalStatus(xmlDocument, "readOnly");
            setSubmitButton(xmlDocument, "");
            nextPage = ActionsConstants.DISPLAY;
        } else if (request.getParameter("helpMode") != null) {
            /* Set the radio buttons and the relevant attributes in the form
               */
            paraValue = request.getParameter("helpMode");

            if (paraValue.equals("connection")) {
                setSelected(xmlDocument, "connection");
            } else {
                setSelected(xmlDocument, "plainHtmlhttp");
            }

            setSubmitButton(xmlDocument, "test");
            setAction(xmlDocument, "confForm", "testApplConfigParams.sap");
            nextPage = ActionsConstants.DISPLAY;
        } else {
            nextPage = ActionsConstants.DISPLAY;
            // unicodesystem starts as an empty property; a non-empty request value of the same
            // name overwrites it, and an empty one leaves it empty.
            newConnProps.setProperty("unicodesystem", "");

            while (enumtor.hasMoreElements()) {
                paraName = (String) enumtor.nextElement();
                paraValue = request.getParameter(paraName);

                if (paraName.equals("submit") != true) {
                    if (paraValue == null) {
                        paraValue = "";
                    }

                    // Empty values still reach the form inputs, so cleared fields are shown
                    // cleared, but they are kept out of the pool properties.
                    if (paraValue.length() > 0) {
                        newConnProps.setProperty(paraName, paraValue);
                    }

                    xmlDocument.setValueInInput(paraName, paraValue);
                }
            }

            if (isConnSel) {
                // Test with a JCO pool
                try {
                    // Opens a pool named test-pool, limited to 2 connections, from the submitted
                    // properties. If this fails, the next block still tries to get a client, and
                    // the pool is removed afterwards in either case.
                    KwShell.getMyJcoPoolManager().addClientPool(testPoolName, 2, newConnProps);
                } catch (Exception ex) {
                    success = false;
                    trc.catching(thisMethod, ex);
                }

                try {
                    // Getting and immediately releasing one client is the actual connectivity
                    // check. Only JCO.Exception is caught here; its string form and message are
                    // appended to jcoErrors for the failure message.
                    JCO.Client test = KwShell.getMyJcoPoolManager().getClient(testPoolName);
                    KwShell.getMyJcoPoolManager().releaseClient(test);
                    trc.debugT(thisMethod, "Pool-Test succesfull!");
                } catch (JCO.Exception jcoEx) {
                    success = false;
                    trc.debugT(thisMethod, "Pool-Test failed!");
                    trc.debugT(thisMethod, jcoEx.toString());
                    jcoErrors += (jcoEx.toString() + "\n");
                    trc.debugT(thisMethod, jcoEx.getMessage());
                    jcoErrors += jcoEx.getMessage();
                    trc.catching(thisMethod, jcoEx);
                }

                try {
                    // Runs after a failed test too, so the temporary pool does not stay
                    // registered; a removal error is only traced.
                    KwShell.getMyJcoPoolManager().removeClientPool(testPoolName);
                } catch (Exception rmEx) {
                    trc.catching(thisMethod, rmEx);
                }

                if (success) {
                    actionMessage = new ActionMessage("actions", ActionMessage.INFO,
                                                      "info.KwBackEnd.test");
                }
            } else {
                final String testURL = "http://";
                // Static mode needs svrname, path and language. The first one found missing or
                // empty fails the test, and jcoErrors stays empty in that case.
                String servPort = newConnProps.getProperty("svrname");
                String language = newConnProps.getProperty("language");
                String path = newConnProps.getProperty("path");

                trc.debugT(thisMethod, "Static help!");

                if ((servPort == null) || (servPort.length() == 0)) {
                    success = false;
                } else if ((path == null) || (path.length() == 0)) {
                    success = false;
                } else if ((language == null) || (language.length() == 0)) {
                    success = false;
                } else { // everthing is ok

                    language = language.toUpperCase();
                    servPort = testURL + servPort + "/" + path + "/" + language + "/images/";
                }

                if (success) {
                    trc.debugT(thisMethod, servPort);
                    actionMessage = new ActionMessage("actions", ActionMessage.INFO,
                                                      "info.StaticUrl.test", servPort);
                }
            }

            if (success) {
                // change Document to "change" mode
                setInternalStatus((KwXmlDocument) actionDocument, "readOnly");
                setAction(xmlDocument, "confForm", "chgApplConfigParams.sap");
                setSubmitButton(xmlDocument, "change");
            } else {
                // change Document to "Test" mode
                request.setAttribute(ActionsConstants.JCO_MESSAGE, jcoErrors);
                // Replaces any info message set above, so the FATAL message carrying jcoErrors is
                // the one queued; in the static branch jcoErrors is the empty string.
                actionMessage = new ActionMessage("actions", ActionMessage.FATAL,
                                                  "error.KwBackEnd.test", jcoErrors);
                // A failure keeps the mode that was tested selected.
                setSelected(xmlDocument, isConnSel ? "connection" : "plainHtmlhttp");
                setAction(xmlDocument, "confForm", "testApplConfigParams.sap");
                setSubmitButton(xmlDocument, "test");
            } // error case

            // Both branches set actionMessage on success and the failure branch above sets it
            // otherwise, so a non-null message is added on every test run.
            actionmessages.addMessage(actionMessage);
        }

        return nextPage;
    }

    /**
     * Returns true when the logged-in user has a role whose lower-cased name contains
     * sap_j2ee_admin or kw_administrator; for example, a role named KW_Administrator_Read matches
     * by substring. The first loop only traces each role name. The second loop fetches a fresh
     * iterator and stops at the first match. A null user yields false.
     */
    private boolean doChckAdminPriv(HttpServletRequest request, HttpServletResponse response) {
        IUser iUser = UMFactory.getLogonAuthenticator().forceLoggedInUser(request, response);

        boolean isInAdminRole = false;
        Iterator rolesIterator = null;
        String rolename;

        if (iUser != null) {
            rolesIterator = iUser.getRoles(true);

            while (rolesIterator.hasNext() && !isInAdminRole) {
                rolename = (String) rolesIterator.next();

                trc.debugT("Roles assigned to user: " + rolename);
            }

            rolesIterator = iUser.getRoles(true);

            while (rolesIterator.hasNext() && !isInAdminRole) {
                rolename = (String) rolesIterator.next();

                // Make rolename lower case, for checking role
                rolename = rolename.toLowerCase();

                // sap_j2ee_admin
                if (rolename.indexOf("sap_j2ee_admin") >= 0) {
                    isInAdminRole = true;
                }
                // KW_ADMINISTRATOR
                else if (rolename.indexOf("kw_administrator") < 0) {
                    continue;
                } else {
                    isInAdminRole = true;
                }
            }
        }

        if (isInAdminRole) {
            trc.debugT("A administrator role is assigned");
        } else {
            trc.debugT("NO administrator role is assigned");
        }

        return isInAdminRole;
    }

    private String doUnknown() {
        return ActionsConstants.LOGON;
    }

    /**
     * Reads the selected attribute of the first connection element and compares it with yes,
     * ignoring case; the template must contain a connection element.
     */
    private boolean isConnectionSelected(KwXmlDocument xmlDocument) {
        Element rootElem = xmlDocument.getXmlDocument().getDocumentElement();
        Element elem = null;
        boolean isConnSel = false;

        elem = (Element) rootElem.getElementsByTagName("connection").item(0);

        if (elem.getAttribute("selected").equalsIgnoreCase("yes")) {
            isConnSel = true;
        }

        return isConnSel;
    }

    /*
    set the selection in the radio button form
     */
    private void setSelected(KwXmlDocument xmlDocument, String selected) {
        // Also overwrites internalStatus with the mode name itself, connection or plainHtmlhttp.
        // In the first radio element, each option whose value text equals the mode gets
        // selected=yes and the rest get no. The connection and plainHtmlhttp elements are then
        // flagged, so isConnectionSelected sees the choice on the next request. Any mode other
        // than connection selects plainHtmlhttp.
        Element rootElem = xmlDocument.getXmlDocument().getDocumentElement();
        Element elem = null;
        Element optValue = null;
        int num = 0;

        setInternalStatus(xmlDocument, selected);

        elem = (Element) rootElem.getElementsByTagName("radio").item(0);

        NodeList nl = elem.getElementsByTagName("option");
        num = nl.getLength();

        for (int i = 0; i < num; i++) {
            elem = (Element) nl.item(i);

            optValue = (Element) elem.getElementsByTagName("value").item(0);

            // Each option needs a value element with a text child, because the comparison reads
            // getFirstChild of that element.
            if (selected.equals(optValue.getFirstChild().getNodeValue())) {
                elem.setAttribute("selected", "yes");
            } else {
                elem.setAttribute("selected", "no");
            }
        }

        if (selected.equals("connection")) {
            elem = (Element) rootElem.getElementsByTagName("connection").item(0);
            elem.setAttribute("selected", "yes");
            elem = (Element) rootElem.getElementsByTagName("plainHtmlhttp").item(0);
            elem.setAttribute("selected", "no");
        } else {
            elem = (Element) rootElem.getElementsByTagName("plainHtmlhttp").item(0);
            elem.setAttribute("selected", "yes");
            elem = (Element) rootElem.getElementsByTagName("connection").item(0);
            elem.setAttribute("selected", "no");
        }
    }

    /**
     * Replaces the text of the first internalStatus element. That element must already hold a text
     * node, since only its first child's value is changed and no node is created. setAction and
     * setSubmitButton follow the same pattern.
     */
    private void setInternalStatus(KwXmlDocument xmlDoc, String newStatus) {
        Element rootElem = xmlDoc.getXmlDocument().getDocumentElement();
        Element elem = null;
        Node node = null;

        elem = (Element) rootElem.getElementsByTagName("internalStatus").item(0);
        node = elem.getFirstChild();
        node.setNodeValue(newStatus);
    }

    private void setAction(KwXmlDocument xmlDoc, String formElement, String newAction) {
        Element rootElem = xmlDoc.getXmlDocument().getDocumentElement();
        Element elem = null;
        Element actionElem = null;
        Node node = null;

        elem = (Element) rootElem.getElementsByTagName(formElement).item(0);
        actionElem = (Element) elem.getElementsByTagName("action").item(0);
        node = actionElem.getFirstChild();
        node.setNodeValue(newAction);
    }

    /**
     * An empty name leaves the submitButton text node empty; the non-admin refusal paths use this.
     */
    private void setSubmitButton(KwXmlDocument xmlDoc, String name) {
        Element rootElem = xmlDoc.getXmlDocument().getDocumentElement();
        Element elem = null;
        Node node = null;

        elem = (Element) rootElem.getElementsByTagName("submitButton").item(0);
        node = elem.getFirstChild();
        node.setNodeValue(name);
    }
}
