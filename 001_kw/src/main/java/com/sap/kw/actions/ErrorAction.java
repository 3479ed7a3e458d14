/*
 * Builds the error page document for a failed request and logs it. The action clears the response
 * first. doError then fills the shared KwErrorXmlDocument from the session user, the request's
 * parsed query and context, and the standard javax.servlet.error request attributes. Finally it
 * writes the whole document as one error log entry and returns the page name "display".
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwShell;
import com.sap.kw.basics.DOMUtil;
import com.sap.kw.basics.XmlR3FuncException;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ErrorAction extends WebAction
{


    private static final Location trc = Location.getLocation(ErrorAction.class.getName());
    private static final Category log = Category.getCategory(Category.APPLICATIONS,
            Logging.CATEGORY);

    /**
     * Uses getSession(false) so handling an error never creates a session; session is null when
     * none exists.
     */
    @Override
    public String execute(HttpServletRequest request, HttpServletResponse response, ActionParameter actionParameter)
    {
        HttpSession session;

        session = request.getSession(false);
        // Discards any buffered output and headers from the failed request before the error page
        // is written; the servlet API throws IllegalStateException here if the response is already
        // committed.
        response.reset();

        return doError(request, response, session);
    }

    private String doError(HttpServletRequest request, HttpServletResponse response, HttpSession session)
    {
        String nextpage = "display";

        // The action document is expected to be a KwErrorXmlDocument, and every field gathered
        // below is written into it.
        KwErrorXmlDocument xmlDoc = (KwErrorXmlDocument) this.actionDocument;
        KwShell kwShell = (KwShell) this.context.getAttribute("KW_SHELL");

        KwHttpRequest kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");

        String userName = null;
        String id = null;
        // User name and id come only from an existing session holding a USER object; without one,
        // setUser is not called and id stays null.
        if (session != null)
        {
            KwUserSession kwUserSession = (KwUserSession) session.getAttribute("USER");
            if (kwUserSession != null)
            {
                userName = kwUserSession.getUser();
                id = kwUserSession.getId();

                xmlDoc.setUser(userName);
            }
        }
        KwContext kwContext = null;
        // The context needs the parsed query, the shell and the session id together; if any is
        // missing, no context is written and the time below uses the default locale.
        if (kwQuery != null && kwShell != null && id != null)
        {
            kwContext = KwQueryUtil.getContext(kwQuery,  kwShell, id);
            if (kwContext != null)
            {
                xmlDoc.setKwContext(kwContext.getContextAsProp(), kwContext.getContextAsQuery());
            }
        }
        // http error code
        Integer errCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        xmlDoc.setHttpErrorCode(errCode);

        // servlet message
        String errMessage = (String) request.getAttribute("javax.servlet.error.message");
        xmlDoc.setServletMessage(errMessage);

        // exception type
        Class errExceptionType = (Class) request.getAttribute("javax.servlet.error.exception_type");

        // servlet exception
        Throwable errException = (Throwable) request.getAttribute("javax.servlet.error.exception");
        // For an XmlR3FuncException, the exception from getJcoException is reported in its place,
        // its class overrides the servlet's exception_type, and the DOM function text goes into
        // r3fu-call.
        if (errException instanceof XmlR3FuncException)
        {
            XmlR3FuncException ex = ((XmlR3FuncException) errException);
            Exception jcoEx = ex.getJcoException();

            errExceptionType = jcoEx.getClass();
            xmlDoc.setException(jcoEx, errExceptionType);
            xmlDoc.setR3FuCall(ex.getDomFunc());
        }
        else
        {
            xmlDoc.setException(errException, errExceptionType);
        }

        // exception request uri
        String errRequestUri = null;
        // Prefers the original URL with its raw query string, and falls back to the container's
        // request_uri attribute when there is no parsed query or it yields null.
        if (kwQuery != null)
        {
            errRequestUri = kwQuery.getOriginalURL();
        } 
        if (errRequestUri == null)
        {
            errRequestUri = (String) request.getAttribute("javax.servlet.error.request_uri");
        }
        xmlDoc.setRequestUrl(errRequestUri);

        // servlet name
        String errServletName = (String) request.getAttribute("javax.servlet.error.servlet_name");
        xmlDoc.setServletName(errServletName);

        // current time
        String lang = null;
        if (kwContext != null)
        {
        	lang = kwContext.getLanguage(); 	
        }
        xmlDoc.setCurrentTime(lang);

        String logMsg = DOMUtil.XMLDocToString(xmlDoc.getXmlDocument());
        log.errorT(trc, logMsg);

        return nextpage;
    }


}
