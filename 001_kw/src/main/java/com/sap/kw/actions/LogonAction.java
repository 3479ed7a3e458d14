package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwInfoObject;
import com.sap.kw.access.KwShell;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This action controls the logon and logoff.
 */
public final class LogonAction extends WebAction {
	private static final Location trc = Location
			.getLocation(LogonAction.class.getName());
	static final String rcsId = "LogonAction: $Revision: #1 $ $Change: 47288 $ "
			+ "$DateTime: 2013/02/25 08:28:35 $";

	/**
	 * executes the logon or logoff.
	 * 
	 * @param request - request content of servlet
	 * @param response
	 *            - response content of servlet
	 * @param parameter
	 *            - actual parameter of the action
	 */
	@Override
	public String execute(HttpServletRequest request,
			HttpServletResponse response, ActionParameter parameter) {
		String nextpage = null;

		String path = parameter.getPath();

		// A missing path is treated as a logon. Any path other than the two handled here logs the
		// user out.
		if (path == null)
			path = "/logon";

		if (path.equals("/logon")) {
			nextpage = doLogon(request, response, parameter);
		} else if (path.equals("/logonFromUrl")) {
			nextpage = doLogonFromUrl(request, response, parameter);
		} else {
			nextpage = doLogout(request, response, parameter);
		}

		trc.debugT("logon action method execute nextpage: " + nextpage);
		return (nextpage);
	} // execute

	/**
	 * Performs the standard logon.
	 * 
	 * @param request
	 *            - Http Servlet request
	 * @param response
	 *            - Http Servlet response
	 * @param parameter
	 *            - Action parameter
	 */
	private String doLogon(HttpServletRequest request,
			HttpServletResponse response, ActionParameter parameter) {

		KwUserSession kwUserSession; // the KW user session object
		KwLogonXmlDocument xmlDocument = (KwLogonXmlDocument) actionDocument; // the xml document
		HttpSession session = request.getSession(false);
		ActionMessages messages = getActionMessages(request); // messages

		String nextPage = "display"; // where to go next
		boolean login = true; // true, if logon have to be inserted
		if (session != null) {
			// session is type of KwUserSession only!
			kwUserSession = (KwUserSession) session
					.getAttribute("USER");
			// A session holding a non-anonymous user skips the logon form and goes straight to the
			// top navigation.
			if (kwUserSession != null && kwUserSession.getUser() != null && !KwActionsUtils.isAnonym(kwUserSession.getUser())) {
				// substring(1) drops the first character of the constant before ".sap" is
				// appended.
				nextPage = ActionsConstants.TOPNAVIGATION.substring(1) + ".sap";
				login = false;
			}
		}

		// logon needed?
		if (login) {
			// get the action
			String action = ActionsConstants.NAV_LOGON.substring(1) + ".sap";

			// get redirectUrl, if given
			String redirUrl = request.getParameter("redirectUrl");
			if (redirUrl == null) {
				// try to get it as an attribute
				redirUrl = (String) request.getAttribute("redirectUrl");
			}

			// The form posts to this server only: of an absolute URL its path and query stay.
			if (redirUrl != null) {
				try {
					URI uri = new URI(redirUrl);
					String redirPath = uri.getRawPath();
					if (redirPath != null && redirPath.startsWith("/") && !redirPath.startsWith("//")) {
						action = redirPath + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
					}
				} catch (URISyntaxException e) {
					trc.catching("doLogon", e);
				}
			}

			// get msg, if given
			String msg = request.getParameter("msg");
			if (msg == null) {
				// try to get it as an attribute
				msg = (String) request.getAttribute("msg");
			}

			if (msg != null) {
				// msg is used as a key in the "actions" resource. INFO messages are always shown,
				// whatever the message level.
				messages.addMessage(new ActionMessage(
						"actions", ActionMessage.INFO, msg));
			}

			xmlDocument.replaceTextOfElement("action", action);

		}

		return (nextPage);
	} // doLogon

	/**
	 * Performs the logon from URL and redirects to the requested content.
	 * 
	 * @param request
	 *            - Http Servlet request
	 * @param response
	 *            - Http Servlet response
	 * @param parameter
	 *            - Action parameter
	 */
	private String doLogonFromUrl(HttpServletRequest request,
			HttpServletResponse response, ActionParameter parameter) {
		final String thisMethod = "doLogonFromUrl";
		KwShell kwShell = (KwShell) context
				.getAttribute("KW_SHELL");
		HttpSession session = request.getSession(false);

		ActionMessages messages = getActionMessages(request);

		KwHttpRequest query = (KwHttpRequest) request
				.getAttribute("REQUEST_QUERY_STRING");

		KwUserSession kwUserSession;
		String id;

		// without a session, the logon page
		if (session == null) {
			return ActionsConstants.NAV_LOGON.substring(1) + ".sap";
		}
		// Callers must ensure the session holds a USER object and the request carries
		// REQUEST_QUERY_STRING; otherwise a NullPointerException is thrown.
		kwUserSession = (KwUserSession) session
				.getAttribute("USER");

		id = kwUserSession.getId();

		String nextPage = ActionsConstants.TOPNAVIGATION.substring(1) + ".sap";
		String loio = query.getContentId();
		String loioCl = query.getContentClass();
		String struc = query.getStrucId();

		KwContext kwContext = kwShell.getContext(id);

		boolean redirect = false;

		// The content class check takes precedence over the structure id, and the structure id
		// takes precedence over the content id. With none of them set, the top navigation page is
		// returned.
		if ("KWPWTST".equals(loioCl)) {
			nextPage = pawRedirect(kwShell, kwContext, loioCl, loio, response,
					messages);
		} else if (struc != null) {
			nextPage = ActionsConstants.CONTENTSHOW.substring(1) + ".sap?" + query.getQuery();
			redirect = true;
		} else if (loio != null) {
			nextPage = ActionsConstants.GET_CONTENT.substring(1) + ".sap?" + query.getQuery();
			redirect = true;
		}

		if (redirect) {
			try {
				response.sendRedirect(nextPage);
			} catch (IOException ioe) {
				trc.catching(thisMethod, ioe);
			}
			// The redirect already forms the response, so "none" is returned even when
			// sendRedirect failed and was only traced.
			nextPage = "none";
		}

		return (nextPage);
	} // doLogonFromUrl

	/**
	 * Performs the standard logoff.
	 * 
	 * @param request
	 *            - Http Servlet request
	 * @param response
	 *            - Http Servlet response
	 * @param parameter
	 *            - Action parameter
	 */
	private String doLogout(HttpServletRequest request,
			HttpServletResponse response, ActionParameter parameter) {
		HttpSession session = request.getSession(false);
		KwUserSession kwUserSession;
		KwShell kwShell;
		String nextPage = "none";

		String id = null;

		if (session != null) {
			kwUserSession = (KwUserSession) session
					.getAttribute("USER");

			if (kwUserSession != null) {
				id = kwUserSession.getId();
			}

			// The user is removed from the shell before the authenticator logout and before the
			// session is invalidated.
			if (id != null) {
				kwShell = (KwShell) context
						.getAttribute("KW_SHELL");
				kwShell.removeUser(id);
			}

			UMFactory.getAuthenticator().logout(request, response);
			// invalidate session
			try {
				// invalidate throws IllegalStateException if the session is already invalidated,
				// and any such failure is ignored so the redirect below still takes place.
				session.invalidate();
			}  catch (Exception ex) {
				// an exception at this point is ignored
			} 
		}

		try {
			// The redirect to the top navigation is sent even when no session existed.
			response.sendRedirect(ActionsConstants.TOPNAVIGATION.substring(1) + ".sap");
		} catch (IOException e) {
			throw new RuntimeException("Cannot redirect to home page.", e);
		}

		return (nextPage);
	} // doLogout

	/**
	 * Performs the PAW redirect.
	 * 
	 * @param kwShell
	 *            - shell that provides the redirect URL
	 * @param kwContext
	 *            - KW context that provides who to get the connection for the
	 *            redirect
	 * @param loioCl
	 *            - classification of the redirected object
	 * @param loio
	 *            - id of the redirected object
	 * @param response
	 *            - Http Servlet response
	 * @param messages
	 *            - messages to add errors to
	 * @return the next page
	 */
	private String pawRedirect(final KwShell kwShell,
			final KwContext kwContext, final String loioCl, final String loio,
			final HttpServletResponse response, final ActionMessages messages) {
		final String thisMethod = "pawRedirect";
		String nextPage = "error.sap";

		// Without a context no redirect URL can be requested, so a FATAL message is added and the
		// error page is returned.
		if (kwContext == null) {
			messages.addMessage(new ActionMessage(
					"actions",
					ActionMessage.FATAL,
					"error.context.incomplete"));
		} else {
			String redirectURL = null;
			try {
				redirectURL = kwShell.getRedirectURL(new KwInfoObject(loioCl,
						loio), kwContext);
			} catch (LoginException le) {
				trc.catching(thisMethod, le);
				messages.addMessage(new ActionMessage(
						"actions",
						ActionMessage.INFO,
						"error.jco.exception.login"));
			} catch (GeneralSecurityException gse) {
				trc.catching(thisMethod, gse);
				messages.addMessage(new ActionMessage(
						"actions",
						ActionMessage.INFO,
						"error.jco.exception.security"));
			}
			// If the lookup failed or returned null, the error page is kept.
			if (redirectURL != null) {
				try {
					// A 302 status is set with the Location header written directly. If setting it
					// fails, the logon page is returned.
					response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
					response.setHeader("Location", redirectURL);
					nextPage = "none";
				} catch (Exception e) {
					trc.catching(thisMethod, e);
					nextPage = "logon";
				}
			}
		}
		return (nextPage);
	} // pawRedirect

} // LogonAction
