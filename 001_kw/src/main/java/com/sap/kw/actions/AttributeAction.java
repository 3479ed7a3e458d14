package com.sap.kw.actions;

import com.sap.kw.access.KwAreaTemplate;
import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwFileContentBinary;
import com.sap.kw.access.KwIOAccessInfo;
import com.sap.kw.access.KwIOProperty;
import com.sap.kw.access.KwInfoObject;
import com.sap.kw.access.KwShell;
import com.sap.kw.access.KwStatics;
import com.sap.kw.access.KwTopicClass;
import com.sap.kw.access.KwWhereUsedList;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.kw.kpro.PhioAccess;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * AttributeAction performs all actions required for the 'lean authoring' output. The
 * following are the tasks that the actions of this class perform:
 * <ul>
 * <li>showAttributes - get the object's properties
 * <li>editContent - lock the phio of the given instance and get its properties and access
 * information
 * <li>cancelEdit - cancel editing and unlock the phio
 * <li>saveContent - change the properties and add, delete or replace attachments
 * <li>selectClass - select the topic class and the template which shall be used for a new content
 * <li>newContent - create a new content
 * <li>deleteContent - delete the content
 * </ul>
 */
public final class AttributeAction extends WebAction {

    private static final Location trc = Location.getLocation(AttributeAction.class.getName());

    /** Name of 'submit' HTML input control for the 'Save' button. */
    private static final String SAVE_ALL = "SAVE_ALL";
    /** Charset of the form data that was sent as part of the POST request. */
    private static final String FORM_CHARSET = "UTF-8";
    /** Name of the primary file part (file to add and not to replace). */
    private static final String FILE_ADD = "FILE_ADD";
    /** Prefix of the name of the replaced file parts (files to replace). */
    private static final String FILE_UPLOAD = "FILE_UPLOAD_";
    /** Prefix of the name of the deleted components. */
    private static final String FILE_DELETE = "FILE_DELETE_";
    /** Name of the 'NEW_TYPE' request parameter. */
    private static final String NEW_TYPE = "NEW_TYPE";
    /** Char delimiting the loio class and id of a template in the template selection listbox. */
    private static final String DELIMITER = "~";

    // the RCS version id
    static final String rcsId = "AttributeAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

    /**
     * Action layer entry.
     */
    @Override
    public String execute(HttpServletRequest request, HttpServletResponse response,
            ActionParameter parameter) {
        String thisMethod = "execute";

        HttpSession session = request.getSession(false);

        // The error page is the result for any path not listed below and for the caught login and
        // security errors.
        String nextpage = "error.sap";
        String path = parameter.getPath();
        ActionMessages messages = getActionMessages(request);

        try {
            // Without a session there is no logged-on user, so the client is sent to the logon
            // page before any path is evaluated.
            if (session == null) {
                nextpage = "logon.sap";
            } else if (path.equals("/showAttributes")) {
                nextpage = doShowAttributes(request, session);
            } else if (path.equals("/editContent")) {
                nextpage = doEditContent(request, session, true, true);
            } else if (path.equals("/cancelEdit")) {
                nextpage = doCancelEdit(request, response, session);
            } else if (path.equals("/saveContent")) {
                nextpage = doSaveContent(request, response, session);
            } else if (path.equals("/selectClass")) {
                nextpage = doSelectClass(request, response, session);
            } else if (path.equals("/newContent")) {
                nextpage = doNewContent(request, response, session);
            } else if (path.equals("/deleteContent")) {
                nextpage = doDeleteContent(request, response, session);
            }

        } catch (LoginException le) {
            // Only login and security failures are turned into messages here; runtime exceptions
            // thrown by the handlers propagate out of this method.
            trc.catching(thisMethod, le);
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                    "error.jco.exception.login"));

        } catch (GeneralSecurityException gse) {
            trc.catching(thisMethod, gse);
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                    "error.jco.exception.security"));
        } catch (IllegalStateException ise) {
            // an incomplete query: its message is queued, the error page shows it
            trc.catching(thisMethod, ise);
        }
        return nextpage;
    }

    /**
     * Process a 'showAttributes' action.
     */
    private String doShowAttributes(HttpServletRequest request, HttpSession session) throws GeneralSecurityException {
        KwAttrXmlDocument xmlDoc = (KwAttrXmlDocument)actionDocument;

        String nextPage = "display";
        KwUserSession userSession = (KwUserSession)session.getAttribute("USER");
        String id = userSession.getId();

        // get the shell from the application context
        KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
        ActionMessages messages = getActionMessages(request);

        // get the query string from the request
        KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
        String loioId = kwQuery.getContentId();
        String loioCl = kwQuery.getContentClass();

        // If the query names no content, the loio is taken from a PhioAccess left in the session,
        // so showAttributes also works when called after a PHIOACCESS operation.
        if (loioId == null) {
            // no loio given in the query
            PhioAccess phioAcc = (PhioAccess)session.getAttribute("PHIOACCESS");
            if (phioAcc != null) {
                // get loio data from the phioAccess (this features the case when
                // showAttributes is called after a PHIOACCESS operation)
                loioId = phioAcc.getLoioObjId();
                loioCl = phioAcc.getLoioObjCl();
            }
        } else if (loioCl == null) {
            // get the loio class
            loioCl = kwShell.getObjClass(loioId);
        }

        // A message is queued, and execute catches the IllegalStateException, so the caller sees
        // the error page.
        if (loioId == null || loioCl == null) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
                    "error.contentGet.query", kwQuery.getOrigQueryString()));
            throw new IllegalStateException("HTTP query incomplete");
        }

        xmlDoc.setEditMode(false);
        // build xml elements of id query section
        xmlDoc.setObjectId(loioId, loioCl, kwShell.isStruct(loioCl), kwShell.isDirectory(loioCl));

        // create the context section
        KwContext kwContext = KwQueryUtil.getContext(kwQuery, kwShell, id);
        xmlDoc.setKwContext(kwContext.getContextAsProp(), kwContext.getContextAsQuery());

        // get properties of the information object
        boolean setIwbState = false;

        String lIwbState = kwQuery.getParameter("IWB_STATE");
        if (lIwbState != null) {
            // Only the exact value RELEASED switches on the released-state lookup; any other
            // value, or no value, is treated as false.
            if ("RELEASED".equals(lIwbState)) setIwbState = true;
        }

        // Properties are read without edit intent (fourth argument false), unlike the edit and
        // save paths, which pass true.
        KwIOProperty[] props = kwShell
                .getPropsOfLoio(id, loioCl, loioId, false, setIwbState);
        if (props != null && props.length != 0) {
            xmlDoc.setProperties(props, false);
        } else {
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                    "info.properties.noResults"));
        }

        // get the access rights
        KwIOAccessInfo info = kwShell.getAccessInfoOfLoio(id, loioCl, loioId, setIwbState);

        if (info != null && !(info.isEmpty())) {
            xmlDoc.setAccessInfo(info, false);
        } else {
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                    "info.access.noResults"));
        }

        return nextPage;
    }

    /**
     * Process an 'editContent' action.
     */
    private String doEditContent(HttpServletRequest request, HttpSession session,
	boolean editProps, boolean editComps) throws GeneralSecurityException {

	String nextPage = "error.sap";
	KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");

	KwUserSession userSession = (KwUserSession)session.getAttribute("USER");
	// get the shell from the application context
	KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
	ActionMessages messages = getActionMessages(request);
        // get the xml document bean 
        KwAttrXmlDocument xmlDoc = (KwAttrXmlDocument)actionDocument;

        // get the loio id and class
        String loioId = kwQuery.getContentId();
        String loioCl = kwQuery.getContentClass();

        // get the ID, properties and access conditions
        if (loioId == null || loioCl == null) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
													"error.contentGet.query",
                                                    kwQuery.getOrigQueryString()));
            return nextPage;

        }

        // check if WebAuthoring is supported for this loio class
        if (!(kwShell.supportsWebAuthoring(loioCl))) {
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
					"error.web.authoring.not.supported", loioCl));
            return nextPage;
        }
        // get the properties of the loio
	String id = userSession.getId();
        // The properties must be read before the lock check, because the checkout state and
        // checkout user are derived from them.
        KwIOProperty[] props = kwShell.getPropsOfLoio(id, loioCl, loioId, true, false);
        if (props == null || props.length == 0) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
													"info.properties.noResults"));
            return nextPage;
        }
        // get the context
        KwContext kwContext = KwQueryUtil.getContext(kwQuery, kwShell, id);
	Properties contextAsProp = kwContext.getContextAsProp();
        String phioId = null;
        String phioCl = null;

        // check if the loio is already checked out
        if (kwShell.isCheckedOut(props)) {
	    // Users are compared in upper case, so for example "jdoe" and "JDOE" count as the same
	    // user.
	    String user = userSession.getUser();
	    String checkOutUser = kwShell.getCheckOutUser(props).toUpperCase();
	    String techUser = kwShell.getTechUserName().toUpperCase();
	    String upperCasedUser = user.toUpperCase();

	    // The user can only continue editing if the document was checked out by the same
	    // user, or if an anonymous user accesses a document checked out by the technical user
	    if (!upperCasedUser.equals(checkOutUser)
		&& !(user.startsWith("anonym") && checkOutUser.equals(techUser))) {
		// display message that document cannot be edited
		// and reload the properties and access information
		messages
		    .addMessage(new ActionMessage("actions", ActionMessage.INFO,
						  "info.object.locked", checkOutUser));

		// The lock is held by someone else, so the read-only display is shown instead of an edit
		// form.
		nextPage = doShowAttributes(request, session);
		return nextPage;
	    }

	    // get the phio 
	    PhioAccess phioAcc = KwActionsUtils.getPhioAccess(kwShell, id, loioCl, loioId,
							      contextAsProp);
	    phioId = phioAcc.getPhioObjId();
	    phioCl = phioAcc.getPhioObjCl();

        } else {

    	    // the loio is not yet checked out -> call check out
            KwInfoObject lockedPhio = kwShell.editRequest(id, loioCl, loioId);
            phioId = lockedPhio.getObjId();
            phioCl = lockedPhio.getObjClass();
        }

        // Both phio keys are needed later by save and cancel, so a missing key aborts the request
        // instead of showing an edit form that cannot be saved.
        if (phioId == null || phioCl == null) {
            throw new RuntimeException("No physical object was locked!");
        }

        KwIOAccessInfo info = kwShell.getAccessInfoOfLoio(id, loioCl, loioId);
        if (info != null && !(info.isEmpty())) {
            // The access information is editable only when the caller asked to edit components.
            xmlDoc.setAccessInfo(info, editComps);
        } else {
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
													"info.access.noResults"));
        }

	// put all information needed for the display to the xml document bean
	xmlDoc.setEditMode(true);
	xmlDoc
	    .setObjectId(loioId, loioCl, kwShell.isStruct(loioCl), kwShell.isDirectory(loioCl));
	xmlDoc.setProperties(props, editProps);
	xmlDoc.setKwContext(contextAsProp, kwContext.getContextAsQuery());
	xmlDoc.setPhioId(phioId, phioCl);

	nextPage = "display";

        return nextPage;
    }

    
    /** 
     * Process a 'cancelEdit' action.
     *
     * The appropriate KW Shell API is tried first. If no error occurs, the client is redirected
     * to the showAttributes action. If sending the redirect fails, the error page is returned.
     */
    private String doCancelEdit(HttpServletRequest request, HttpServletResponse response,
								HttpSession session) throws GeneralSecurityException {
        String thisMethod = "doCancelEdit";

        KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
        ActionMessages messages = getActionMessages(request);

        String nextPage = "error.sap";
        KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
        KwUserSession userSession = (KwUserSession)session.getAttribute("USER");

        String loioId = kwQuery.getContentId();
        String loioCl = kwQuery.getContentClass();

        if (loioId == null || loioCl== null) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
													"error.contentGet.query",
                                                    kwQuery.getOrigQueryString()));
            return nextPage;

        }

        // send cancel edit request if we do not have a topic collection here
        if (!kwShell.isDirectory(loioCl) && !KwShell.isStruct(loioCl)) {
	    String phioId = kwQuery.getPhioId();
	    String phioCl = kwQuery.getPhioClass();

	    kwShell.cancelEditRequest(userSession.getId(), loioCl, loioId, phioCl, phioId);
        }

        // construct the new redirect URL (remove the parameters concerning the phio)
        kwQuery.removeParameter("_PCLASS");
        kwQuery.removeParameter("_PHIO");
        // The leading slash is cut off, so the redirect is relative, e.g. "showAttributes.sap?"
        // followed by the remaining query.
        String url = ActionsConstants.SHOWATTRIBUTES.substring(1) + ".sap?" + kwQuery.getQuery();

        // send it to the client
        try {
            response.sendRedirect(url);
            // "none" tells the framework that the response has already been committed by the
            // redirect.
            nextPage = "none";
        } catch (IOException ioe) {
            trc.catching(thisMethod, ioe);
			// the error page is returned
        }

        return nextPage;
    }
    
    /** 
     * Process a 'saveContent' action. This transfers the properties and
     * the attached files back to the IWB.
     */
    private String doSaveContent(HttpServletRequest request, HttpServletResponse response,
							 HttpSession session) throws GeneralSecurityException {
        String thisMethod = "doSaveContent";

	// The encoding must be set before any form item is read, or the multipart parser would decode
	// the fields with the container default.
	try {
	    // set the encoding of the passed form items
	    request.setCharacterEncoding(FORM_CHARSET);
	} catch (UnsupportedEncodingException e) {
	    // should never happen!
	    trc.catching(thisMethod, e);
	}

	String nextPage = "error.sap";
        KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
        KwUserSession userSession = (KwUserSession)session.getAttribute("USER");
        KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
        ActionMessages messages = getActionMessages(request);

	String loioId = kwQuery.getContentId();
        String loioCl = kwQuery.getContentClass();
	String phioId = kwQuery.getPhioId();
        String phioCl = kwQuery.getPhioClass();

        // Saving needs both the loio and the phio that was locked by editContent, so all four keys
        // are required.
        if (loioId == null || loioCl == null || phioId == null || phioCl == null) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
													"error.contentGet.query",
                                                    kwQuery.getOrigQueryString()));
            return nextPage;

        }

        // check if WebAuthoring is supported for this loio class
        if (!(kwShell.supportsWebAuthoring(loioCl))) {
            // the pattern of this loio class does no longer support
            // web authoring
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
					"error.web.authoring.not.supported", loioCl));
            return nextPage;
        }

	// know the user we are working with
	String id = userSession.getId();
        KwIOProperty[] props = kwShell.getPropsOfLoio(id, loioCl, loioId, true, false);
        if (props == null || props.length == 0) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
						"info.properties.noResults"));
            return nextPage;
        }

	// check if the object is still checked out
	if (!kwShell.isCheckedOut(props)) {
	    // we want to transfer the properties to an object we did not check out before
	    // (object might have changed in the repository)

	    // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
						"error.web.authoring.not.checked.out"));
	    nextPage = doShowAttributes(request, session);
	    return nextPage;
	}

        // check if object is checked out by another user
        String user = userSession.getUser();
        String checkOutUser = kwShell.getCheckOutUser(props).toUpperCase();
        String techUser = kwShell.getTechUserName().toUpperCase();
        String upperCasedUser = user.toUpperCase();

        // The user can only continue editing if the document was checked out by the same
        // user, or if an anonymous user accesses a document checked out by the technical user
        if (!upperCasedUser.equals(checkOutUser)
            && !(user.startsWith("anonym") && checkOutUser.equals(techUser))) {
	    // display message that document cannot be edited
	    // and reload the properties and access information
	    messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
                                                  "info.object.locked", checkOutUser));
            nextPage = doShowAttributes(request, session);
            return nextPage;
        }

	// save the form items
	KwMultipartFormData data = new KwMultipartFormData(request, FORM_CHARSET);
	        
	// get the input items (from the document we're working with)
	Properties inputs = data.getInputs();
	// get the file items 
	List files = data.getFileParts();

	// mandatory contents: SAVE_ALL
	String save_all = inputs.getProperty(SAVE_ALL);
	// Without the SAVE_ALL field the form did not come from the expected edit page, which is
	// treated as a programming error.
	if (save_all == null) {
	    throw new RuntimeException("The name of the submit button must be \"" +
				       SAVE_ALL + "\"");
	}

        // get context, because we'll need it to get the PHIO
	KwContext kwContext = KwQueryUtil.getContext(kwQuery, kwShell, id);
	Properties contextAsProp = kwContext.getContextAsProp();
	KwAttrXmlDocument xmlDoc = (KwAttrXmlDocument)actionDocument;

        // Check if at least all mandatory properties have values.
	if (!isMandatoryPropsSet(props, inputs)) {
	    messages.addMessage(
	        new ActionMessage("actions", ActionMessage.INFO,
		    "error.web.authoring.required.props.missing"));

	    // collect all information required for the jsp to edit properties and access conditions
	    KwIOAccessInfo info = kwShell.getAccessInfoOfLoio(id, loioCl, loioId);

	    // getAccessInfoOfLoio may return null here; unlike editContent, the result is passed on
	    // without a null or empty check.
	    xmlDoc.setAccessInfo(info, true /* edit mode */);
	    xmlDoc.setEditMode(true);
	    xmlDoc.setObjectId(loioId, loioCl, kwShell.isStruct(loioCl),
                                kwShell.isDirectory(loioCl));
	    xmlDoc.setProperties(props, true);
	    xmlDoc.setKwContext(contextAsProp, kwContext.getContextAsQuery());
	    xmlDoc.setPhioId(phioId, phioCl);
		
	    nextPage = "display";
	    return nextPage;
	}
	           
        // get the new properties from the form data
	Object[] sortResult = sortOutProperties(props, inputs, messages, false);
	// Index 2 of the result is a Boolean error flag; indexes 0 and 1 are the lists of changes and
	// deletions.
	if (((Boolean)sortResult[2]).booleanValue()) {
	    // the new value of one of the properties is not allowed
	    return nextPage;
	}

	List propsToChange = (List)sortResult[0];
	List propsToDelete = (List)sortResult[1];
        // Deletions must be collected first, because extractCompsFromFiles adds replaced files to
        // the same map.
        Map compsToDelete = extractCompsToDelete(inputs);
        Map compsToAdd = extractCompsFromFiles(files, compsToDelete);

	// If nothing changed, no save call is made, and the method only releases the lock and
	// redirects.
	if (propsToChange.size() != 0 || propsToDelete.size() != 0
	    || compsToDelete.size() != 0 || compsToAdd.size() != 0) {
	    // something has been changed
	    PhioAccess phioAcc = KwActionsUtils.getPhioAccess(kwShell, id, loioCl, loioId,
							      kwContext.getContextAsProp());
	    // The primary component name is needed to detect whether the main file is about to be
	    // removed.
	    String primComp = KwActionsUtils.getPrimComponent(phioAcc);

	    // check if the primary component is to be deleted without replacement
	    if (compsToDelete.get(primComp) != null && compsToAdd.get(primComp) == null) {
		messages.addMessage(
		    new ActionMessage("actions", ActionMessage.INFO,
			"error.web.authoring.prim.comp.deleted", new String[]{primComp}));
		// The entered values are copied into props so the re-displayed form keeps them.
		preserveEnteredValues(props, inputs);

		// collect all information required for the jsp
		KwIOAccessInfo info = kwShell.getAccessInfoOfLoio(id, loioCl, loioId);

		xmlDoc.setAccessInfo(info, true /* edit mode */);
		xmlDoc.setEditMode(true);
		xmlDoc.setObjectId(loioId, loioCl, kwShell.isStruct(loioCl), kwShell.isDirectory(loioCl));
		xmlDoc.setProperties(props, true);
		xmlDoc.setKwContext(contextAsProp, kwContext.getContextAsQuery());
		xmlDoc.setPhioId(phioId, phioCl);

		nextPage = "display";
		return nextPage;
	    }

	    // transfer the modified properties and the added/replaced file to the IWB
	    KwFileContentBinary[] comps = new KwFileContentBinary[compsToAdd.size()];
	    Iterator iterator = compsToAdd.values().iterator();
	    int i = 0;
	    while (iterator.hasNext()) {
		KwMultipartFormFile file = (KwMultipartFormFile)iterator.next();
		comps[i] = new KwFileContentBinary(file.getFileName(), file.getFileContentType(),
						   file.getContent());
		i++;
	    }
	    // The loio is given with its currently locked phio; saving returns the resulting phio,
	    // which may differ from the one that was locked.
	    KwInfoObject newPhio = 
		kwShell.saveObject(id, new KwInfoObject(loioCl, loioId), new KwInfoObject(phioCl, phioId),
				   null, (KwIOProperty[])propsToChange.toArray(new KwIOProperty[0]),
				   (KwIOProperty[])propsToDelete.toArray(new KwIOProperty[0]), phioAcc, comps,
				   primComp, (String[])compsToDelete.keySet().toArray(new String[0]),
				   false);

            if (newPhio == null) {
                throw new RuntimeException("No physical object was saved!");
            }

	    // The returned phio replaces the old keys, so the lock below is released on the object
	    // that now exists.
	    phioCl = newPhio.getObjClass();
	    phioId = newPhio.getObjId();
        }

	// The lock is released on both paths, after a save and when nothing had changed.
	kwShell.cancelEditRequest(id, loioCl, loioId, phioCl, phioId);

	    // construct the new redirect URL (remove the parameters concerning the phio)
	kwQuery.removeParameter("_PHIO");
	kwQuery.removeParameter("_PCLASS");
	String url = ActionsConstants.SHOWATTRIBUTES.substring(1) + ".sap?" + kwQuery.getQuery();

	// send it to the client
	try {
	    response.sendRedirect(url);
	} catch (IOException ioe) {
	    // At this point the save is already done, so a failed redirect is rethrown instead of
	    // showing the error page.
	    throw new RuntimeException(ioe);
	}

	nextPage = "none";

	return nextPage;
    }

    /**
     * Sorts the new property values, taken from the form inputs (Properties) or from the
     * request, into properties to change and properties to delete. The third element of
     * the returned array tells whether a new value was not allowed.
     */
    @SuppressWarnings("unchecked")
	private Object[] sortOutProperties(KwIOProperty[] oldProps, Object newContainer,
									   ActionMessages messages, boolean acceptUnchanged) {
	// this is the list for all properties to be changed (created or
	// deleted are treated as changed here)
	List propsToChange = new ArrayList();

	// this is the list for all values of multi-value properties to be deleted
	List propsToDelete = new ArrayList();
	boolean error = false;

	// sort out the properties
	for (int i = 0; i < oldProps.length; i++) {
	    String name = oldProps[i].getName();

	    // check if property is maintainable
	    KwIOProperty prop = oldProps[i];
	    // Properties the user may not maintain are never sent, whatever the form contains.
	    if (!prop.isMaintainable()) {
		continue;
	    }

	    // newContainer is either the parsed multipart inputs or the plain request; any other type
	    // fails on the cast.
	    String value =
		(newContainer instanceof Properties) ? ((Properties)newContainer).getProperty(name)
		    : ((HttpServletRequest)newContainer).getParameter(name);

	    // With acceptUnchanged false, a missing field or an unchanged value is skipped. With true,
	    // as on creation, every maintainable property is processed, including absent ones whose
	    // value is null.
	    if (!acceptUnchanged && (value == null || value.equals(prop.getValue()))) {
		// property was not changed, so do not treat it
		continue;
	    }

	    // check if the new value of the property is valid
	    if (!prop.isAllowedValue(value)) {
		// the new value of this property is not allowed
		messages.addMessage(
		    new ActionMessage("actions", ActionMessage.ERROR,
			"error.web.authoring.wrong.value", new String[]{value, name}));
		error = true;
		// Processing stops at the first invalid value, so only one wrong-value message is produced
		// per request.
		break;
	    }
	    
	    // known the property value shall be changed or deleted. Sort out into
	    // changed or deleted resp.
	    if (prop.isUnique()) {
		// single-value properties (include both deleted and added properties in the changed
		// list)
		propsToChange.add(new KwIOProperty(name, null, value, null));
	    } else {
		// multi-value properties
		List toDelete = prop.splitValue();
		List toAdd = prop.splitValue(value);

		// check which values appeared and which disappeared
		toDelete.removeAll(toAdd);
		int len = toDelete.size();
		for (int j = 0; j < len; j++) {
		    propsToDelete.add(new KwIOProperty(name, null, (String)toDelete.get(j), null));
		}
		len = toAdd.size();
		for (int j = 0; j < len; j++) {
		    propsToChange.add(new KwIOProperty(name, null, (String)toAdd.get(j), null));
		}
            }
        }

	return new Object[] { propsToChange, propsToDelete, Boolean.valueOf(error) };
    }

    /**
     * Extract all information about attached files to be deleted from the Java Properties.
     */
    private Map extractCompsToDelete(Properties inputs) {
        // The keys are component names and the values are only markers, so the same name submitted
        // twice collapses into one entry.
        Map result = new HashMap();

        for (Enumeration names = inputs.propertyNames(); names.hasMoreElements();) {
            String name = (String)names.nextElement();
            if (name.startsWith(FILE_DELETE)) {
                // The component name is taken from the field value, not from the part of the field
                // name after the prefix.
                result.put(inputs.getProperty(name), Boolean.TRUE);
            }
        }
        return result;
    }

    /**
     * Extract all information about attached files to be added from the list of all files
     * in the form data. A file replacing an existing one under a different name marks the
     * existing one for deletion.
     */
    private Map extractCompsFromFiles(List files, Map compsToDelete) {
        // The map is keyed by file name, so two uploads with the same name keep only the last
        // part.
        Map result = new HashMap();

        for (int i = 0, filesSize = files.size(); i < filesSize; i++) {
            KwMultipartFormFile part = (KwMultipartFormFile)files.get(i);
            String fileName = part.getFileName();

            // An empty file name means the upload control was left blank, so that part is ignored.
            if (fileName.length() > 0) {
                result.put(fileName, part);
                String inputName = part.getInputName();
                if (inputName.startsWith(FILE_UPLOAD)) {
                    // this is a file to be replaced (file upload control was filled) - so be
                    // sure to delete the old one first
		    String exFileName = inputName.substring(FILE_UPLOAD.length());
		    if (!exFileName.equals(fileName)) {
			// delete only if the new file has a different name
			compsToDelete.put(exFileName, Boolean.TRUE);
		    }
                }
            }
        }
        return result;
    }

    /** 
     * Process a 'selectClass' action.
     */
    private String doSelectClass(HttpServletRequest request, HttpServletResponse response,
								 HttpSession session) throws GeneralSecurityException {
        String nextPage = "error.sap";
        KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
        KwUserSession userSession = (KwUserSession)session.getAttribute("USER");
        KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
        ActionMessages messages = getActionMessages(request);

	String loioCl = kwQuery.getContentClass();
	String loioId = kwQuery.getContentId();

        if (loioCl == null || loioId == null) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
													"error.contentGet.query",
                                                    kwQuery.getOrigQueryString()));
            return nextPage;
        }
	
	// New content can only be created under a folder or a structure.
	if (!(kwShell.isDirectory(loioCl) || KwShell.isStruct(loioCl))) {
	    // the parent must be a folder or a structure

	    messages.addMessage(
	        new ActionMessage("actions", ActionMessage.ERROR,
				  "error.web.authoring.not.a.structure", new String[]{loioCl, loioId}));
	    return nextPage;
	}

	String id = userSession.getId();
	// Topic classes come back with their templates attached, which the class selection page offers
	// for choice.
	KwTopicClass[] classes = getTopicClasses(id, loioCl, loioId, kwShell);
	if (classes == null || classes.length == 0) {
	    messages.addMessage(
	        new ActionMessage("actions", ActionMessage.ERROR,
			          "error.web.authoring.no.topic.class"));
	    return nextPage;
	}

	KwClassXmlDocument xmlDoc = (KwClassXmlDocument)actionDocument;
	// create the context section
	KwContext kwContext = KwQueryUtil.getContext(kwQuery, kwShell, id);

	// set all appropriate data and return the document
	xmlDoc.setKwContext(kwContext.getContextAsProp(), kwContext.getContextAsQuery());
	xmlDoc.setTopicClasses(classes);
	xmlDoc.setObjectId(loioId, loioCl);

	nextPage = "display";
        return nextPage;
    }

    /** 
     * Process a 'newContent' action.
     */
    private String doNewContent(HttpServletRequest request, HttpServletResponse response,
				HttpSession session) throws GeneralSecurityException {
        String thisMethod = "doNewContent";
	// This must run before the multipart form is parsed, because KwMultipartFormData decodes text
	// fields with this encoding.
	try {
	    // set the encoding, this encoding is also used by the KwMultipartFormData class to
	    // convert the non-binary form items
	    // (must be called before any item of the form is read)
	    request.setCharacterEncoding(FORM_CHARSET);
	} catch (UnsupportedEncodingException e) {
	    // should never happen!
	    trc.catching(thisMethod, e);
	}

        String nextPage = "error.sap";
        KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
        KwUserSession userSession = (KwUserSession)session.getAttribute("USER");
        KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
        ActionMessages messages = getActionMessages(request);

	String loioCl = kwQuery.getContentClass();
	String loioId = kwQuery.getContentId();

        if (loioCl == null || loioId == null) {
            // something went wrong
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
													"error.contentGet.query",
                                                    kwQuery.getOrigQueryString()));
            return nextPage;
        }
	
	if (!(kwShell.isDirectory(loioCl) || KwShell.isStruct(loioCl))) {
	    // the parent must be a folder or a structure

	    messages.addMessage(
	        new ActionMessage("actions", ActionMessage.ERROR,
				  "error.web.authoring.not.a.structure", new String[]{loioCl, loioId}));
	    return nextPage;
	}

	KwMultipartFormData data = null;
	Properties inputs = null;
	List files = null;

	// check first if we have to save the content or have to display the attributes to get
	// more data. No content will be posted to the server, when calling this page from the
	// class selection page.
	boolean save = false;
	// NEW_TYPE as an ordinary request parameter means the call came from the class selection page:
	// no multipart data is parsed, inputs and files stay null, and save stays false.
	String templateLoioClass = request.getParameter(NEW_TYPE);

	if (templateLoioClass == null) {
	    // Otherwise the call is a post of the attribute form, and NEW_TYPE is read from the
	    // multipart inputs.
	    data = new KwMultipartFormData(request, FORM_CHARSET);
	    inputs = data.getInputs();
	    files = data.getFileParts();

	    // save only if SAVE_ALL was submitted
	    save = (inputs.getProperty(SAVE_ALL) != null);

	    templateLoioClass = inputs.getProperty(NEW_TYPE);
	    if (templateLoioClass == null) {
		throw new RuntimeException("Request does not contain the required parameters");
	    }
	}

	// extract template loio class and id from the string obtained from the jsp
	String templateLoioId = "";
	// Example: "CLASS~ID" splits into class "CLASS" and id "ID". Without a delimiter the whole
	// string is the class and the id stays empty, which marks a blank template.
	int pos = templateLoioClass.indexOf(DELIMITER);
	if (pos > -1) {
	    templateLoioId = templateLoioClass.substring(pos + 1);
	    templateLoioClass = templateLoioClass.substring(0, pos);
	}

	// check if new class is supported by web authoring
	if (!(kwShell.supportsWebAuthoring(templateLoioClass))) {
	    // the pattern of this loio class does no longer support
	    // web authoring
	    messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
						"error.web.authoring.not.supported", templateLoioClass));
	    return nextPage;
	}
	
	String id = userSession.getId();
	KwTopicClass[] classes = getTopicClasses(id, loioCl, loioId, kwShell);
	if (classes == null || classes.length == 0) {
	    messages.addMessage(
	        new ActionMessage("actions", ActionMessage.ERROR,
			          "error.web.authoring.no.topic.class"));
	    return nextPage;
	}

	// get the template PHIO
	KwInfoObject templatePhio = getTemplatePhio(templateLoioClass, templateLoioId, classes, kwShell);

	// No template was found in the topic classes, and no phio source class exists for this loio
	// class.
	if (templatePhio == null) {
	    messages.addMessage(
	        new ActionMessage("actions", ActionMessage.ERROR,
			          "error.web.authoring.unable.to.create"));
	    return nextPage;
        }

	// get all properties of the new object
	KwIOProperty[] props = kwShell.getPropsForCreate(id, templateLoioClass, templateLoioId,
                templatePhio.getObjClass(), templatePhio.getObjId());
	if (props == null || props.length == 0) {
	    // something is wrong here
	    messages.addMessage(new ActionMessage("actions", ActionMessage.INFO,
						"info.properties.noResults"));
	    return nextPage;
        }
	
	// check if the responsible user property is set and use the right user to set it
	// (if the anonymous http user is the current one, use the RFC user for the setting)
	presetUser(props, userSession.getUser(), kwShell.getTechUserName());

	if (save) {
	    // but if not all required properties are set, don't save the content
	    if (!isMandatoryPropsSet(props, inputs)) {
		messages.addMessage(
		    new ActionMessage("actions", ActionMessage.INFO,
			"error.web.authoring.required.props.missing"));
		save = false; // we will display the page for further inputs
	     }
	}
	    
	// and the primary attachment has to be added, if blank templates (without a primary
	// attachment) are given
	if (save && templateLoioId.length() == 0 && !isPrimaryCompAdded(files)) {
	    messages.addMessage(
		new ActionMessage("actions", ActionMessage.INFO,
			"error.web.authoring.required.comp.missing"));
	    preserveEnteredValues(props, inputs);
	    save = false; // we will display the page for further inputs
        }

	// get context information
	KwContext kwContext = KwQueryUtil.getContext(kwQuery, kwShell, id);
	    
	// if a template is given, get its primary component from the Phio Access
	PhioAccess phioAcc = null;
	String primComp = null;
	Map compsToDelete = null;
	Map compsToAdd = null;
	List propsToChange = null;
	List propsToDelete = null;

	if (save) {
	    if (templateLoioId.length() > 0) {
		phioAcc = KwActionsUtils.getPhioAccess(kwShell, id, templateLoioClass, templateLoioId,
						       kwContext.getContextAsProp());
		// primComp stays null if the template's phio access fails the check; checkPhioAccess may
		// queue its own messages.
		if (phioAcc != null && KwActionsUtils.checkPhioAccess(phioAcc, messages)) {
		    primComp = KwActionsUtils.getPrimComponent(phioAcc);
		}
	    }

	    compsToDelete = extractCompsToDelete(inputs);
	    compsToAdd = extractCompsFromFiles(files, compsToDelete);

	    // The template's primary component may only be dropped if a file of the same name replaces
	    // it.
	    if (primComp != null && compsToDelete.get(primComp) != null && compsToAdd.get(primComp) == null) {
		messages.addMessage(
		    new ActionMessage("actions", ActionMessage.INFO,
			"error.web.authoring.prim.comp.deleted", new String[]{primComp}));
		preserveEnteredValues(props, inputs);
		save = false;
	    } else if (primComp == null) {
		primComp = getAddedFileName(files);
	    }

	    // get the new properties from the form data
	    Object[] sortResult = sortOutProperties(props, inputs, messages, true);
	    if (((Boolean)sortResult[2]).booleanValue()) {
		// the new value of one of the properties is not allowed
		return nextPage;
	    }

	    propsToChange = (List)sortResult[0];
	    propsToDelete = (List)sortResult[1];
	}

	// This branch covers the first call from class selection and every failed validation; the
	// template string is rebuilt with the delimiter so the next post can split it again.
	if (!save) {
		// display the attributes page for further inputs
		KwAttrXmlDocument xmlDoc = (KwAttrXmlDocument)actionDocument;
		xmlDoc.setEditMode(true);
		xmlDoc
		    .setObjectId(loioId, loioCl, kwShell.isStruct(loioCl), kwShell.isDirectory(loioCl));
		xmlDoc.setNewStatus(true);
		xmlDoc.setTemplate(templateLoioClass + DELIMITER + templateLoioId);
		xmlDoc.setProperties(props, true);
		xmlDoc.setKwContext(kwContext.getContextAsProp(), kwContext.getContextAsQuery());

		KwIOAccessInfo info = null;
		// A blank template has no loio, so info stays null and is passed on as null.
		if (templateLoioId.length() > 0) {
		    info = kwShell.getAccessInfoOfLoio(id, templateLoioClass, templateLoioId);
		}
		xmlDoc.setAccessInfo(info, true); // get all access conditions for template
	    
		nextPage = "display";
	} else {
		// transfer the modified properties and the added/replaced file to the IWB
		KwFileContentBinary[] comps = new KwFileContentBinary[compsToAdd.size()];
		Iterator iterator = compsToAdd.values().iterator();
		for (int i = 0; iterator.hasNext(); i++) {
		    KwMultipartFormFile file = (KwMultipartFormFile)iterator.next();
		    comps[i] = new KwFileContentBinary(file.getFileName(), file.getFileContentType(),
						   file.getContent());
		}

		// The final true marks this call as a creation; the parent loio is passed so the new
		// object is placed under it.
		KwInfoObject newLoio = 
		    kwShell.saveObject(id, new KwInfoObject(templateLoioClass, templateLoioId),
				       templatePhio, new KwInfoObject(loioCl, loioId),
				       (KwIOProperty[])propsToChange.toArray(new KwIOProperty[0]),
				       (KwIOProperty[])propsToDelete.toArray(new KwIOProperty[0]), phioAcc,
				       comps, primComp, (String[])compsToDelete.keySet().toArray(new String[0]),
				       true);

		if (newLoio == null) {
		    throw new RuntimeException("There was an error creating the object!");
        }
	
		// construct the new redirect URL
		String url = ActionsConstants.SHOWATTRIBUTES.substring(1) + ".sap?" + kwQuery.getQuery();

		// send it to the client
		try {
		    response.sendRedirect(url);
		    nextPage = "none";
		} catch (IOException ioe) {
		    trc.catching(thisMethod, ioe);
			throw new RuntimeException(ioe);
		}
	}

        return nextPage;
	}

    /**
     * Collect all topic classes of a folder or structured iDoc. The templates of these classes
     * will be added.
     */
    private KwTopicClass[] getTopicClasses(String id, String loioCl, String loioId,
					   KwShell kwShell) throws GeneralSecurityException {
	// collect topic classes of the parent object
	KwTopicClass[] classes = kwShell.getTopicClasses(id, loioCl, loioId);

	// A null result from getTopicClasses is returned unchanged; callers treat null and empty
	// alike.
	if (classes != null) {
	    // get the templates and add them to the topic class objects
	    String areaName = kwShell.getAreaName(loioCl);
	    // Templates are looked up per area, and the area is derived from the parent's class.
	    KwAreaTemplate[] templates = kwShell.getAreaTemplates(id, areaName);

	    if (templates != null) {
		for (int i = 0; i < classes.length; i++) {
		    String topicClass = classes[i].getTopicClass();

		    for (int j = 0; j < templates.length; j++) {
			// A template belongs to a topic class when its loio class equals that topic class.
			if (topicClass.equals(templates[j].getLoioClass())) {
			    classes[i].addTemplate(templates[j]);
			}
		    }
		}
	    }
	}

	return classes;
    }


    /**
     * Get the physical object of the template with LOIO class templateLoioClass and id
     * templateLoioId.
     */
    private KwInfoObject getTemplatePhio(String templateLoioClass, String templateLoioId,
                                         KwTopicClass[] classes, KwShell kwShell) throws GeneralSecurityException {
        KwInfoObject templPhio = null;

        // find the information which iDoc type is connected to the chosen id
        for (int i = 0; i < classes.length; i++) {
            // Only the first topic class with a matching template is used; the flag ends the outer
            // loop once the template is found.
            if (classes[i].getTopicClass().equals(templateLoioClass)) {
                KwAreaTemplate[] templates = classes[i].getTemplates();
                boolean stop = false;

		for (int j = 0; j < templates.length; j++) {
		    if (templates[j].getLoioId().equals(templateLoioId)) {
			// found the correct template
                        templPhio = new KwInfoObject(templates[j].getPhioClass(), templates[j].getPhioId());
                        stop = true;
		    break;
		}
            }

                if (stop) {
                    break;
                }
            }
        }

        // A blank template, with an empty id, matches no template, so it falls through to the phio
        // source class.
        if (templPhio == null) {
            // no template found - try to use the physical object class
            // connected to the loio class
            String templPhioClass = kwShell.getPhioSrcClassFromLoioClass(templateLoioClass);

            if (templPhioClass != null) {
                // The phio is created with an empty id, so it carries only the class from which
                // the new object is created.
                templPhio = new KwInfoObject(templPhioClass, "");
            }
        }

        return templPhio;
    }

    /**
     * Preset the responsible user property.
     */
    private void presetUser(KwIOProperty[] props, String httpUser, String rfcUser) {
        // user of the RFCConnectionPool (in upper case)
        String upperCasedRfcUser = rfcUser.toUpperCase();
        // user of the HTTP Request (in upper case)
	String upperCasedHttpUser = httpUser.toUpperCase();
	// An anonymous HTTP user is recorded as the technical RFC user; both choices are upper-cased.
	String user = (httpUser.startsWith("anonym") ? upperCasedRfcUser : upperCasedHttpUser);
	    
	// search for the responsible user property to set it
        for (int i = 0; i < props.length; i++) {
	    // Only the first property named IWB_RESPONSIBLE is set.
	    if (KwStatics.IWB_RESPONSIBLE.equals(props[i].getName())) {
		props[i].setValue(user);
		break;
	    }
	}
    }

    /**
     * Check whether all maintainable mandatory properties have values.
     */
    private boolean isMandatoryPropsSet(KwIOProperty[] origProps, Properties newProps) {
        boolean result = true;

        for (int i = 0; i < origProps.length; i++) {
		    KwIOProperty prop = origProps[i];
		    // Only properties that are both maintainable and mandatory are checked; an empty
		    // string counts as missing.
		    if (!prop.isMaintainable() || !prop.isMandatory()) {
		        // we are not interested in the property
		        continue;
		    }
		    String name = prop.getName();
		    String newValue = newProps.getProperty(name);
		    if (newValue == null || newValue.length() == 0) {
		        // mandatory creation parameter not given
		        result = false;
		        break;
		    }
		}

		// On failure, the entered values are copied into origProps, so callers need not call
		// preserveEnteredValues again.
		if (!result) {
		    // if not all mandatory properties are set the result is false and the input fields still have
		    // to be filled. So set all entered values for the newly created attachment.
		    preserveEnteredValues(origProps, newProps);
		}

		return result;
    }

    /**
     * Preserve the values entered by the user also for creation of the new topic.
     */
    private void preserveEnteredValues(KwIOProperty[] origProps, Properties newProps) {
	for (int i = 0; i < origProps.length; i++) {
	    KwIOProperty prop = origProps[i];
	    if (!prop.isMaintainable()) {
	        // we are not interested in the property
	        continue;
	    }
	    String name = origProps[i].getName();
	    String newValue = newProps.getProperty(name);
	    // A field that is absent keeps the stored value, but an empty field overwrites it with an
	    // empty string.
	    if (newValue != null) {
	        prop.setValue(newValue);
	    }
	}
    }

    /**
     * Check whether the primary attachment was added for the new iDoc.
     */
    private boolean isPrimaryCompAdded(List addedFiles) {
        boolean result = false;

        for (int i = 0, addedFilesSize = addedFiles.size(); i < addedFilesSize; i++) {
            KwMultipartFormFile part = (KwMultipartFormFile)addedFiles.get(i);
            String input = part.getInputName();
	    String file = part.getFileName();
	    // Only the FILE_ADD field counts; files uploaded through replace fields do not satisfy
	    // this check.
	    if (FILE_ADD.equals(input) && file != null && file.length() > 0) {
                result = true;
		break;
            }
        }
        return result;
    }

    /**
     * Get the file name of the primary attachment added for the new iDoc.
     */
    private String getAddedFileName(List addedFiles) {
        String result = null;

        for (int i = 0, addedFilesSize = addedFiles.size(); i < addedFilesSize; i++) {
            KwMultipartFormFile part = (KwMultipartFormFile)addedFiles.get(i);
            String input = part.getInputName();
	    String file = part.getFileName();
	    // This uses the same rule as isPrimaryCompAdded and returns the first matching file name,
	    // or null.
	    if (FILE_ADD.equals(input) && file != null && file.length() > 0) {
                result = file;
		break;
            }
        }
        return result;
    }
    
    /**
     * Delete the attachment and its attributes.
     */
    private String doDeleteContent(HttpServletRequest request, HttpServletResponse response,
                                         HttpSession session) throws GeneralSecurityException {
        String thisMethod = "doDeleteContent";

	String nextPage = "error.sap";
	KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
                KwUserSession userSession = (KwUserSession)session.getAttribute("USER");
                KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
                ActionMessages messages = getActionMessages(request);
                String loioCl = kwQuery.getContentClass();
                String loioId = kwQuery.getContentId();

                if (loioCl == null || loioId == null) {
                    // something went wrong
                    messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
                                                          "error.contentGet.query",
                                                          kwQuery.getOrigQueryString()));
                    return nextPage;
                }

	if (!(kwShell.supportsWebAuthoring(loioCl))) {
		// the pattern of this loio class does no longer support web authoring
		messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
							  "error.web.authoring.not.supported", loioCl));
    	    		return nextPage;
                }


        // the content must be contained in exactly one structure
        String id = userSession.getId();
	// Deletion removes the object from its containing structure, so exactly one container is
	// required to know which one to use.
	KwWhereUsedList whereused = kwShell.getWhereUsedListSimple(id, loioCl, loioId);

        if (whereused.getLength() == 0) {
            messages.addMessage(new ActionMessage("actions", ActionMessage.ERROR,
					      "error.web.authoring.no.containing.structure"));
                    return nextPage;
                }

        if (whereused.getLength() > 1) {
            messages
                .addMessage(new ActionMessage("actions", ActionMessage.ERROR,
                                              "error.web.authoring.many.containing.structures"));
                    return nextPage;
                }

		    // The single container is also used to choose where the user is redirected after the
		    // deletion.
		    KwInfoObject struc = whereused.getStrucObject(0);

        // delete the selected content
                kwShell.deleteObject(id, new KwInfoObject(loioCl, loioId), struc);

        // construct the redirect query from the content_get query: we have found the new content
        // id and class in the struc members (only one member possible because of the limitation
        // above). Set to current content.
		kwQuery.setContentClass(struc.getObjClass());
		kwQuery.setContentId(struc.getObjId());

	// construct the redirect URL
	String url = ActionsConstants.GET_CONTENT.substring(1) + ".sap?" + kwQuery.getQuery();

	try {
	    response.sendRedirect(url);
	} catch (IOException ioe) {
	    trc.catching(thisMethod, ioe);
		// The deletion has already happened, so a failed redirect is rethrown instead of returning
		// the error page.
		throw new RuntimeException(ioe);
	}

	nextPage = "none";
        return nextPage;
    }
}
