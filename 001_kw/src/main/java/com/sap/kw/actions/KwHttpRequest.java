/*
 * Holds one request's query parameters as Properties, together with the raw query string and
 * request URL it came from. The parsing constructor splits the query string into decoded
 * name/value pairs, and the setters, addParams and setContext change them. The getQuery variants
 * and getCompleteURL turn the current pairs back into an encoded query, optionally without the
 * content or structure keys. getOriginalURL instead returns the URL as received, and saveToSession
 * copies a few display settings into the session.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwInfoObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class KwHttpRequest
{

    // holds all non-empty query parameters
    private Properties params;
    // the original query string
    private String origQueryString = null;
    // the request URL
    private String requestURL = null;

    /**
     * The request URL is stored as text after the other constructor has parsed the query string.
     */
    public KwHttpRequest(String queryString, StringBuffer requestURL)
    {
        this(queryString);
        this.requestURL = requestURL.toString();
    }

    /**
     * Pairs without exactly one non-empty name and one non-empty value are skipped, because
     * StringTokenizer drops empty tokens: "a=" and "=b" give one token, and "a=b=c" gives three.
     * Example: "_LOIO=ab12&x=1&y=" stores _LOIO=AB12 and x=1. A later duplicate name overwrites an
     * earlier one.
     */
    public KwHttpRequest(String queryString)
    {
        this();
        String name = null;
        String value = null;
        String valStr = null;
        StringTokenizer stque = null;
        StringTokenizer stval = null;

        this.origQueryString = queryString;
        if (queryString != null)
        {
            stque = new StringTokenizer(queryString,"&");
            while(stque.hasMoreTokens())
            {
                valStr = stque.nextToken();
                stval = new StringTokenizer(valStr,"=");

                if (stval.countTokens() != 2)
                {
                    continue;
                }

                name = stval.nextToken();
                // Decoding happens after splitting, so an encoded & or = inside a value does not
                // split it.
                value = decode(stval.nextToken());

                if (name.length() > 0 && value.length() > 0)
                {
                    // Object id parameters are stored upper-case, matching what the id setters do.
                    if (name.equals("_LOIO") || name.equals("_SLOIO") || name.equals("_PHIO"))
                    {
                        value = value.toUpperCase();
                    }

                    this.params.setProperty(name, value);
                }
            }
        }
    }

    public KwHttpRequest()
    {
        this.params = new Properties();
    }

    /**
     * Uses the given Properties object itself, so changes show up on both sides; the query string
     * and URL stay null, so both URL getters return null.
     */
    public KwHttpRequest(Properties params)
    {
        this.params = params;
    }

    public KwHttpRequest(HttpServletRequest request)
    {
        this(request.getQueryString(), request.getRequestURL());
    }

    public Properties getParams()
    {
        return this.params;
    }

    public String getOrigQueryString()
    {
        return this.origQueryString;
    }

    /**
     * Rebuilds the URL from the current, possibly changed parameters: request URL U with a=1 gives
     * U?a=1, and with no parameters just U. Returns null when no request URL was given.
     */
    public String getCompleteURL()
    {
        String result = null;
        String query = null;

        if (this.requestURL != null)
        {
            // build query
            query = getQuery();
            // build URL
            if (query != null && query.length() > 0)
            {
                result = this.requestURL + "?" + query;
            }
            else
            {
                result = this.requestURL;
            }
        }

        return result;
    }

    /**
     * Returns the URL exactly as received, with the raw query string; null when the request URL is
     * null or empty. Parameter changes do not affect it.
     */
    public String getOriginalURL()
    {
        String result = null;

        if (this.requestURL != null && this.requestURL.length() > 0)
        {
            // build URL
            result = this.requestURL;
            if (this.origQueryString != null && this.origQueryString.length() > 0)
            {
                result = result + "?" + this.origQueryString;
            }
        }

        return result;
    }

    public String getParameter(String name)
    {
        return this.params.getProperty(name);
    }

    /**
     * Returns the previous value or null; the value must not be null, as Properties rejects null
     * values.
     */
    public String setParameter(String name, String value)
    {
        return (String)this.params.setProperty(name, value);
    }

    public void removeParameter(String name)
    {
        this.params.remove(name);
    }

    public String getStrucId()
    {
        return getParameter("_SLOIO");
    }

    /**
     * Upper-cases the id like the parser does; a null value is not accepted.
     */
    public String setStrucId(String value)
    {
        value = value.toUpperCase();

        return setParameter("_SLOIO", value);
    }

    public String getStrucClass()
    {
        return getParameter("_SCLASS");
    }

    public String setStrucClass(String value)
    {
        return setParameter("_SCLASS", value);
    }

    public String getSeqNum()
    {
        return getParameter("_SEQNUM");
    }

    /**
     * A missing or non-numeric sequence number yields 0; for example "12" gives 12 and "x" gives
     * 0.
     */
    public int getSeqNumAsInt()
    {
        String seqNumber = getSeqNum();
        int seqNum = 0;

        try
        {
            seqNum = Integer.parseInt(seqNumber);
        }
        catch (Exception ex)
        {
            // return 0
        }

        return seqNum;
    }

    public String setSeqNum(String value)
    {
        return setParameter("_SEQNUM", value);
    }

    public String setSeqNum(int value)
    {
        return setSeqNum(String.valueOf(value).trim());
    }

    public String getPhioId()
    {
        return getParameter("_PHIO");
    }

    public String setPhioId(String value)
    {
        value = value.toUpperCase();

        return setParameter("_PHIO", value);
    }

    public String getPhioClass()
    {
        return getParameter("_PCLASS");
    }

    public String setPhioClass(String value)
    {
        return setParameter("_PCLASS", value);
    }

    public String getContentClass()
    {
        return getParameter("_CLASS");
    }

    public String setContentClass(String value)
    {
        return setParameter("_CLASS", value);
    }

    public String getContentId()
    {
        return getParameter("_LOIO");
    }

    public String setContentId(String value)
    {
        value = value.toUpperCase();

        return setParameter("_LOIO", value);
    }

    public String setComponentName(String value)
    {
        return setParameter("_COMP", value);
    }

    public String getComponentName()
    {
        return getParameter("_COMP");
    }

    public String getHideTree()
    {
        return getParameter("_HIDETREE");
    }

    public String setHideTree(String value)
    {
        return setParameter("_HIDETREE", value);
    }

    public String getHideBanner()
    {
        return getParameter("_HIDEBANNER");
    }

    public String setHideBanner(String value)
    {
        return setParameter("_HIDEBANNER", value);
    }

    public String getShowNote()
    {
        return getParameter("SHOWNOTE");
    }

    public String setShowNote(String value)
    {
        return setParameter("SHOWNOTE", value);
    }

    /**
     * Builds the context from five parameters; any exception from the KwContext constructor is
     * swallowed and yields null.
     */
    public KwContext getContext()
    {
        KwContext kwCtxt = null;

        try
        {
            kwCtxt = new KwContext(getParameter("LANGUAGE"), getParameter("RELEASE"),
                                   getParameter("IWB_INDUSTRY"), getParameter("IWB_COUNTRY"), getParameter("TMP_IWB_TASK"));
        }
        catch (Exception e)
        {
        }

        return kwCtxt;
    }

    /**
     * Copies every non-empty context value into the parameters, overwriting existing values of the
     * same name.
     */
    public void setContext(KwContext kwCtx)
    {
        String name = null;
        String value = null;
        Properties props = kwCtx.getContextAsProp();
        Enumeration names = props.propertyNames();

        while (names.hasMoreElements())
        {
            name = (String)names.nextElement();
            value = props.getProperty(name);
            if (value != null && value.length() != 0)
            {
                this.params.setProperty(name, value);
            }
        }
    }

    /**
     * Needs both parameters present and returns null otherwise; id and class are both upper-cased
     * before building the object.
     */
    public KwInfoObject getInfoObject(String paramLoioId, String paramLoioClass)
    {
        String loioId = null;
        String loioClass = null;
        KwInfoObject io = null;

        loioId = getParameter(paramLoioId);
        loioClass = getParameter(paramLoioClass);
        if (loioId != null && loioClass != null)
        {
            io = new KwInfoObject(loioClass.toUpperCase(), loioId.toUpperCase());
        }

        return io;
    }

    public KwInfoObject getContentObject()
    {
        return getInfoObject("_LOIO", "_CLASS");
    }

    public KwInfoObject getStrucObject()
    {
        return getInfoObject("_SLOIO", "_SCLASS");
    }

    public String getQuery()
    {
        return getQuery(true, true);
    }

    public String getQueryNoLoio()
    {
        return getQuery(false, true);
    }

    public String getQueryNoStruc()
    {
        return getQuery(true, false);
    }

    public String getQueryNoLoioNoStruc()
    {
        return getQuery(false, false);
    }

    /**
     * Joins the non-empty parameters as name=value pairs separated by &, URL-encoding values but
     * not names. includeLoio false drops _LOIO and _CLASS, and includeStruc false drops _SLOIO and
     * _SCLASS. The pair order follows the Properties enumeration, not the parsing order. Example:
     * _LOIO=A and x=b c with includeLoio false give x=b+c; no parameters give an empty string.
     */
    public String getQuery(boolean includeLoio, boolean includeStruc)
    {
        StringBuffer buf = new StringBuffer();
        Enumeration names = this.params.propertyNames();
        String name = null;
        String value = null;
        boolean first = true;

        while (names.hasMoreElements())
        {
            name = (String)names.nextElement();
            if (!includeLoio && name.equals("_LOIO") ||
                !includeLoio && name.equals("_CLASS") ||
                !includeStruc && name.equals("_SLOIO") ||
                !includeStruc && name.equals("_SCLASS"))
            {
                continue;
            }
            value = this.params.getProperty(name);
            if (value != null && value.length() != 0)
            {
                value = encode(value);
                if (!first)
                {
                    buf.append("&");
                }
                else
                {
                    first = false;
                }
                buf.append(name);
                buf.append("=");
                buf.append(value);
            }
        }

        return buf.toString();
    }

    /**
     * True when there is no parameter map, which is possible only via the Properties constructor
     * given null, or when the map is empty.
     */
    public boolean isNoParams()
    {
        return this.params == null || this.params.size() == 0;
    }

    /**
     * Stores only the structure id and the three display settings, each only when present; absent
     * ones leave earlier session values in place.
     */
    public void saveToSession(HttpSession session)
    {
        String val = null;

	    //store parameters from last request into session
        val = getStrucId();
        if (val!=null)
        {
            session.setAttribute("_SLOIO", val);
        }
        val = getShowNote();
        if (val!=null)
        {
            session.setAttribute("SHOWNOTE", val);
        }
        val = getHideTree();
        if (val!=null)
        {
            session.setAttribute("_HIDETREE", val);
        }
        val = getHideBanner();
        if (val!=null)
        {
            session.setAttribute("_HIDEBANNER", val);
        }
    }

    /**
     * Adds only names not already present here, so this object's values win, unlike setContext,
     * which overwrites.
     */
    public void addParams(KwHttpRequest kwQuery)
    {
        String name = null;
        String value = null;
        Properties props = kwQuery.getParams();
        Enumeration names = props.propertyNames();

        while (names.hasMoreElements())
        {
            name = (String)names.nextElement();
            if (this.params.getProperty(name) == null)
            {
                value = props.getProperty(name);
                if (value != null && value.length() != 0)
                {
                    this.params.setProperty(name, value);
                }
            }
        }
    }

    /**
     * If the encoding is unavailable, the value is returned unencoded.
     */
    private String encode(String val)
    {
        String result = val;

        try
        {
            // always encoded in UTF-8
            result = URLEncoder.encode(val, "UTF-8");
        }
        // may never happen
        catch (UnsupportedEncodingException e)
        {
        }

        return result;
    }

    private String decode(String val)
    {
        String result = val;

        try
        {
            result = URLDecoder.decode(val, "UTF-8");
        }
        // the encoding may never be missing; a malformed escape keeps the value as it is
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
        }

        return result;
    }

}
