package com.sap.kw.actions;

import com.sap.kw.access.KwShell;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.tc.logging.Location;

import java.security.GeneralSecurityException;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Servlet action to handle navigation tree events.
 */
public final class NaviTreeAction extends WebAction {

	private static final Location trc = Location.getLocation (NaviTreeAction.class.getName());

	// Revision information of this class
	static final String rcsId = "NaviTreeAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

	/**
	 * Executes the requested navigation.
	 *
	 * @param request
	 *        The servlet request we are processing
	 * @param response
	 *        The servlet reponse we are producing
	 * @param mapping
	 *        The ActionParameter used to select this instance
	 */
	@Override
	public String execute(
		final HttpServletRequest		request,
		final HttpServletResponse		response,
		final ActionParameter				mapping
	) {
		String			thisMethod = "execute";
		HttpSession		session;
		String			nextpage;
		String			path;
		ActionMessages	messages;
		
		// Without an existing session there is no "USER" attribute to read, so no session is
		// created here and the request is sent to the logon page instead.
		session = request.getSession (false);
		// Stays the result when the path matches none of the known navigation paths, or when a
		// login or security exception is caught below.
		nextpage = "error.sap";

		path = mapping.getPath();
		messages = getActionMessages (request);
		try {
			if ( session == null ) {
				nextpage = "/logonFromUrl.sap";		// no session available
			}
			else if (path.equals ("/navTreeOpen")) {
				// open the tree entry
				nextpage = doNavigationTree (request, response, session, true);
			}
			else if (path.equals ("/navTreeClose")) {
				// close the tree entry
				nextpage = doNavigationTree (request, response, session, false);
			}
			else if (path.equals ("/topNavigation")) {
				// show the top structure
				nextpage = doTopNavigation (request, response, session);
			}
			else if (path.equals("/newNavigation")) {
				// navigate to the requested location
				nextpage = doNewNavigation (request, response, session);
			}
			else if (path.equals ("/navTreeOpenAll")) {
				// open the whole tree
				nextpage = openOrCloseAll (request, session, true);
			}
			else if (path.equals ("/navTreeCloseAll")) {
				// close the whole tree
				nextpage = openOrCloseAll (request, session, false);
			}
		}
		catch (LoginException le) {
			// Both caught exceptions leave nextpage at its value before the failing call, which is
			// "error.sap" unless a handler had already returned.
			trc.catching (thisMethod, le);
			messages.addMessage (new ActionMessage ("actions", ActionMessage.INFO, "error.jco.exception.login"));
		}
		catch (GeneralSecurityException gse) {
			trc.catching (thisMethod, gse);
			messages.addMessage (new ActionMessage ("actions", ActionMessage.INFO, "error.jco.exception.security"));
		}

		return nextpage;

	}

	/**
	 * Handles the navigation tree interaction. The <TT>XmlDocument</TT> is filled
	 * with the structure tree for this user, and <TT>request_query_string</TT> is
	 * filled with the calling query.
	 *
	 * @param open
	 *        true to open the entry, false to close its subtree first
	 */
	private String doNavigationTree (
		final HttpServletRequest	request,
		final HttpServletResponse	response,
		final HttpSession				session,
		final boolean						open
	)  throws GeneralSecurityException {
		ActionMessages			messages = getActionMessages (request);
		String							nextpage;
		// The shared action document is filled in place, so every handler below writes its tree
		// data into the same object.
		KwNavContXmlDocument	xmlDoc = (KwNavContXmlDocument) actionDocument; // to hold structure, node info

		nextpage = "display";

		{
			KwUserSession	userSession;										// user information
			String				id;														// user session id
			KwShell				kwShell;											// kw domain business object for structure, content
			String				struc;											// structure id
			String				sClass;											// structure class
			String				loioCont;										// content id
			String				lClass;											// content class
			int						seqNum;
			KwHttpRequest	kwQuery;											// normalized kw query string

			// Assumes a live session always holds a "USER" attribute; if it is missing, the getId
			// call below throws a NullPointerException.
			userSession = (KwUserSession) session.getAttribute("USER");
			id = userSession.getId();
			kwShell = (KwShell) context.getAttribute ("KW_SHELL");
			kwQuery = (KwHttpRequest) request.getAttribute ("REQUEST_QUERY_STRING");
			// A request without query parameters has no structure or node to act on, so only an
			// error message is queued and the page stays "display".
			if (!kwQuery.isNoParams()) {
				// Must run before the getters below, which read the structure, content and
				// sequence number that this analysis settles on the query.
				KwActionsUtils.prepareNavigationState (kwQuery, userSession, kwShell, session, messages);
				// now get result of state analysis and proceed
				struc = kwQuery.getStrucId();
				sClass = kwQuery.getStrucClass();
				loioCont = kwQuery.getContentId();
				lClass = kwQuery.getContentClass();
				seqNum = kwQuery.getSeqNumAsInt();

				// Closing collapses the subtree below the node at seqNum before the document is
				// re-read, so the rebuilt tree already shows it closed.
				if(!open){
					// close the whole subtree
					kwShell.close( id, struc, seqNum );
				
				}

				// (Re-)read the xml document data from the persistence
				// fill xml document and request_query_string with navigation data
				if ( KwActionsUtils.prepareKwNavContDoc (xmlDoc, struc, sClass, loioCont, lClass, userSession, seqNum, kwQuery, kwShell, messages, session) ) {
					// The query is stored in the session only when the document was filled, so a
					// failed fill keeps the previous navigation state.
					kwQuery.saveToSession (session);			// save the query string settings
				}
			}
			else {
				messages.addMessage (new ActionMessage ("actions", ActionMessage.ERROR, "error.contentGet.query", kwQuery.getOrigQueryString()));
			}
		}

		return nextpage;
	}

	/**
	 * Shows the top structure in navigation and content panel.
	 */
	private String doTopNavigation (
		final HttpServletRequest	request,
		final HttpServletResponse	response,
		final HttpSession				session
	) throws GeneralSecurityException {

		// A null structure id makes the next overload look up the user's root structure, and
		// sequence number 0 starts at the top entry.
		return doNewNavigation (request, response, session, null, null, 0);
	}

	/**
	 * Sets the new navigation location from the tree and content panel.
	 */
	private String doNewNavigation (
		final HttpServletRequest	request,
		final HttpServletResponse	response,
		final HttpSession				session
	) throws GeneralSecurityException {
		KwHttpRequest	kwQuery;											// normalized kw query string

		kwQuery = (KwHttpRequest) request.getAttribute ("REQUEST_QUERY_STRING");
		// Passes the structure from the query string; if that is null, this too falls back to the
		// root structure.
		return doNewNavigation (request, response, session,
				kwQuery.getStrucClass(), kwQuery.getStrucId(), kwQuery.getSeqNumAsInt());
	}

	/**
	 * Sets the new navigation location from the tree and content panel.
	 */
	private String doNewNavigation (
		final HttpServletRequest	request,
		final HttpServletResponse	response,
		final HttpSession				session,
		String									strucClass,
		String									struc,
		int											seqNum
	) throws GeneralSecurityException {
		KwNavContXmlDocument	xmlDoc = (KwNavContXmlDocument) actionDocument; // to hold structure, node info
		ActionMessages				messages = getActionMessages (request);
		KwHttpRequest					kwQuery;											// normalized kw query string
		String								nextPage;

		kwQuery = (KwHttpRequest) request.getAttribute ("REQUEST_QUERY_STRING");
		nextPage = "error.sap";

		{
			KwShell				kwShell;											// kw domain business object for structure, content
			KwUserSession	userSession;										// user information
			String				id;														// user session id
			String				loioCont;										// content id
			String				lClass;											// content class

			kwShell = (KwShell) context.getAttribute ("KW_SHELL");

			userSession = (KwUserSession) session.getAttribute ("USER");
			id = userSession.getId();

			// find top structure (if struc == null), otherwise use given struc
			if (struc == null) {
				// The root id is looked up per user session id, and the class is fetched only when
				// a root exists; otherwise strucClass stays as passed in.
				if ((struc = kwShell.getRootObjId( id )) != null) {
					strucClass = kwShell.getObjClass(struc);
				}
				// The looked-up root is written back into the query so that prepareNavigationState
				// works on it; this can write null when no root exists.
				kwQuery.setStrucId (struc);
				kwQuery.setStrucClass (strucClass);
			}

			// Still null here means there is neither a requested nor a root structure, so the user
			// gets the error page rather than an empty display.
			if (struc == null) {
				messages.addMessage (new ActionMessage("actions", ActionMessage.ERROR, "error.contentGet.query", kwQuery.getOrigQueryString()));
				nextPage = "error.sap";
			}
			else {
				// May replace the structure passed in, which is why struc and the other values are
				// read back from the query afterwards.
				KwActionsUtils.prepareNavigationState (kwQuery, userSession, kwShell, session, messages);
				// now get result of state analysis and proceed
				struc = kwQuery.getStrucId();
				strucClass = kwQuery.getStrucClass();
				loioCont = kwQuery.getContentId();
				lClass = kwQuery.getContentClass();
				seqNum = kwQuery.getSeqNumAsInt();
		
				// (Re-)read the xml document data from the persistence
				// fill xml document and request_query_string with navigation data
				if ( KwActionsUtils.prepareKwNavContDoc (xmlDoc, struc, strucClass, loioCont, lClass, userSession, seqNum, kwQuery, kwShell, messages, session)) {
					kwQuery.saveToSession (session);			// save the query string settings
				}
		
				// The display page is shown even when the document fill fails; the messages queued
				// during the fill then carry the reason.
				nextPage = "display";
			}
		}

		return nextPage;
	}

	/**
	 * Opens or closes the whole navigation tree.
	 */
	private String openOrCloseAll (
		final HttpServletRequest	request,
		final HttpSession				session,
		final boolean						openStruc
	)  throws GeneralSecurityException {
		ActionMessages				messages = getActionMessages (request);
		String								nextpage;
		KwNavContXmlDocument	xmlDoc = (KwNavContXmlDocument) actionDocument; // to hold structure, node info
		KwShell								kwShell;											// kw domain business object for structure, content
		KwUserSession					userSession;										// user information
		String								id;														// user session id
		KwHttpRequest					kwQuery;

		nextpage = "display";

		kwShell = (KwShell) context.getAttribute ("KW_SHELL");
		userSession = (KwUserSession) session.getAttribute ("USER");
		id = userSession.getId();
		kwQuery = (KwHttpRequest) request.getAttribute ("REQUEST_QUERY_STRING");
		if (!kwQuery.isNoParams()) {
			KwActionsUtils.prepareNavigationState (kwQuery, userSession, kwShell, session, messages);
			// now get result of state analysis and proceed
			{
				String				struc;											// structure id
				String				sClass;											// structure class
				String				loioCont;										// content id
				String				lClass;											// content class
				int						seqNum;
		
				struc = kwQuery.getStrucId();
				sClass = kwQuery.getStrucClass();
				loioCont = kwQuery.getContentId();
				lClass = kwQuery.getContentClass();
				seqNum = kwQuery.getSeqNumAsInt();

				// Opening or closing the whole structure for this user must happen before the
				// document is re-read below.
				if (openStruc) {
					// Complete tree will be shown
					kwShell.openStruc( id, struc );
				}
				else {
					// Only the top level entry of the tree will be shown
					kwShell.closeStruc( id, struc );
					// After closing everything only the top entry remains, so the sequence number
					// is reset to point at it.
					seqNum = 0;
				}

				// (Re-)read the xml document data from the persistence
				// fill xml document and request_query_string with navigation data
				if ( KwActionsUtils.prepareKwNavContDoc (xmlDoc, struc, sClass, loioCont, lClass, userSession, seqNum, kwQuery, kwShell, messages, session) ) {
					kwQuery.saveToSession (session);			// save the query string settings
				}
			}
		}
		else {
			messages.addMessage (new ActionMessage ("actions", ActionMessage.ERROR, "error.contentGet.query", kwQuery.getOrigQueryString()));
		}

		return nextpage;
	}

}
