/*
 * Fills the error page document with the user, HTTP status, servlet message and name, request URL,
 * optional function call text, the current time and a nested tree of exceptions. Each exception
 * element holds its message, class and stack trace. Its cause is nested inside it, down the whole
 * cause chain.
 */
package com.sap.kw.actions;

import com.sap.tc.logging.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KwErrorXmlDocument extends KwXmlDocument
{
    private static final Location trc = Location.getLocation(KwErrorXmlDocument.class.getName());

    public KwErrorXmlDocument()
    {
        super();
    }

    public void setUser(String user)
    {
        setElementText("user-login-name", user);
    }

    /**
     * A null code leaves the http-error-code element as it was.
     */
    public void setHttpErrorCode(Integer code)
    {
        if (code != null)
        {
            setElementText("http-error-code", code.toString());
        }
    }

    public void setServletMessage(String msg)
    {
        setElementText("servlet-message", msg);
    }

    public void setServletName(String name)
    {
        setElementText("servlet-name", name);
    }

    public void setRequestUrl(String url)
    {
        setElementText("request-URL", url);
    }

    /**
     * Clears earlier exception elements under the error element first, so repeated calls do not
     * pile up; a null throwable leaves none.
     */
    public void setException(Throwable t, Class tClass)
    {
        Element errElem = (Element) document.getElementsByTagName("error").item(0);
        removeChildren(errElem, "exception");

        if (t != null)
        {
            setException(t, errElem, tClass);
        }
    }

    /**
     * Writes the time twice: as a 12-digit year-to-minute stamp on the root's timestamp attribute,
     * and as readable text. The readable text shows the month name in the given language, taken as
     * a language code, or in the default locale when lang is null.
     */
    public void setCurrentTime(String lang)
    {
        // default locale
        Locale locale = Locale.getDefault();

        if (lang != null)
        {
	        locale = new Locale(lang);
        }

        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmm");
        SimpleDateFormat userFormat = new SimpleDateFormat("d MMM yyyy HH:mm", locale);
        Date now = new Date(System.currentTimeMillis());

        String timestamp = stampFormat.format(now);
        String timeUser = userFormat.format(now);

        // set time stamp and user readable time in document
        Element root = document.getDocumentElement();
        root.setAttribute("timestamp", timestamp);

        setElementText("timestamp", timeUser);
    }

    /**
     * Appends one exception element under parent and recurses for its cause. tClass overrides the
     * reported class only at the top level; nested causes pass null and report their own class.
     */
    private void setException(Throwable t, Node parent, Class tClass)
    {
        Element exMsg = null;
        Element exClass = null;
        Element exStack = null;
        String exMsgStr = null;
        String exClassStr = null;

        // exception node itself
        Element exception = document.createElement("exception");
        parent.appendChild(exception);

        // exception-message
        exMsg = document.createElement("exception-message");
        exMsgStr = t.getMessage();
        // A missing message becomes an empty text node rather than no node.
        if (exMsgStr == null)
        {
        	exMsgStr = "";
        }
        trc.debugT("exception-message: " + exMsgStr);

        exMsg.appendChild(document.createTextNode(exMsgStr));
        exception.appendChild(exMsg);

	// exception class
        if (tClass == null)
        {
            tClass = t.getClass();
        }

        exClass = document.createElement("exception-class");
        exClassStr = tClass.getName();
        trc.debugT("exception-class: " + exClassStr);
        exClass.appendChild(document.createTextNode(exClassStr));

        exception.appendChild(exClass);

        // exception-stack-trace
        exStack = document.createElement("exception-stack-trace");
        fillInStackTrace(t.getStackTrace(), exStack);
        exception.appendChild(exStack);

	// possible root cause(s)
	if (t instanceof ServletException)
	{
            // get "root cause"
            t = ((ServletException) t).getRootCause();
	}
	else
                {
            // get "cause"
            t = t.getCause();
        }

        // t now holds the ServletException's root cause, or otherwise getCause; a non-null one is
        // nested inside this exception element, one level per cause.
        if (t != null)
        {
            trc.debugT("Root Cause found.");
            setException(t, exception, null);
        }
        else
        {
            trc.debugT("No Root Cause found.");
        }
    }

    private void fillInStackTrace(StackTraceElement[] stackTrace, Node parent)
    {
        String fileName = null;
        String className = null;
        String methodName = null;
        String lineNumber = null;
        int line;

        int len = stackTrace.length;
        for (int i = 0; i < len; i++)
        {
            StackTraceElement ste = stackTrace[i];
            Element elem = document.createElement("stack-trace-element");


            fileName = ste.getFileName();
            className = ste.getClassName();
            methodName = ste.getMethodName();
            line = ste.getLineNumber();

            // Negative line numbers, which StackTraceElement gives when the line is unavailable,
            // are written as "Unknown"; a line of 42 is written as "42".
            if (line > -1)
            {
                lineNumber = Integer.toString(line);
            }
            else
            {
                lineNumber = "Unknown";
            }

            trc.debugT(className + "." + fileName + "." + methodName + " at " + lineNumber);

            elem.setAttribute("fileName", fileName);
            elem.setAttribute("className", className);
            elem.setAttribute("methodName", methodName);
            elem.setAttribute("lineNumber", lineNumber);

            parent.appendChild(elem);
        }
    }

    public void setR3FuCall(String xmlDoc)
    {
        setElementText("r3fu-call", xmlDoc);
    }


}
