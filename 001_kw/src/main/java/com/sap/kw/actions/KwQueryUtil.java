package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwInfoObject;
import com.sap.kw.access.KwShell;
import com.sap.kw.kpro.PhioAccess;

import java.security.GeneralSecurityException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * KwQueryUtil  
 * Utility for getting specific parameters from the query string.
 *
 */
public class KwQueryUtil {

    static final String rcsId = "KwQueryUtil: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";
     
        
    /**
     * Extracts a specified (name) parameter from a query string. If there are multiple appearances of this parameter, the
     * first one is returned. If the ignoreCase-parameter is true the parameter name is compared ignoring case, otherwise
     * it has to match exactly. The value is returned as it appears in the query.
     *
     * @param qString the query string from which the parameter shall be extracted
     * @param name the name of the parameter to extract
     * @param ignoreCase true iff the parameter name shall be compared ignoring case
     *
     * @return String parameter value. null if parameter was not found
     */
    public static String getQueryValue(String qString, String name, boolean ignoreCase) {
        String value = null;
        String valStr = null;
        StringTokenizer stque = null, stval = null;
                
        if (qString == null) {
            value = null;        
        } else {
            stque = new StringTokenizer(qString, "&");
    
            if (stque.countTokens() == 0) {
                value = null;        
            } else {
                while (value == null && stque.hasMoreTokens()) {            
                    valStr = stque.nextToken();
                    stval = new StringTokenizer(valStr, "=");
    
                    if (stval.countTokens() != 2) {
                        continue;
                    }
                    if (ignoreCase) {
                        if ((name).equalsIgnoreCase(stval.nextToken())) {
                            value = stval.nextToken();
                        }
                    }
                    else {
                        if ((name).equals(stval.nextToken())) {
                            value = stval.nextToken();
                        }                
                    }
                }                
            }
        }
        return value;
    }


    /**
     * Extracts the structure information from query string. 
     * Looks inside KW query for the _SCLASS, _SLOIO pair.
     *
     * @param query the query string
     *
     * @return KwInfoObject created according to the query string. null if information could not be extracted
     */
    public static KwInfoObject getStrucInfObj(String query) {
        KwInfoObject kwInfObj = null;
        
        if (query != null && query.length() > 0) {
            kwInfObj = getInfObj(query, "_SCLASS", "_SLOIO");
        }
    
        return kwInfObj;
    }


    /**
     * Extracts the content information from query string.
     * Looks inside KW query for the _CLASS, _LOIO pair.
     *
     * @param query the query string
     *
     * @return KwInfoObject created according to the query string. null if information could not be extracted
     */
    public static KwInfoObject getContInfObj(String query) {
        KwInfoObject kwInfObj = null;
        
        if (query != null && query.length() > 0) {
            kwInfObj = getInfObj(query, "_CLASS", "_LOIO");
        }
    
        return kwInfObj;    
    }
    
    /**
     * Extracts a KwInfoObject from the query string. 
     * The parameter names are compared ignoring case.
     *
     * @param query the query string
     * @param className EG: _CLASS or _SCLASS (*NOT* CLASS or SCLASS)
     * @param loioName EG: _LOIO or _SLOIO (*NOT* LOIO or SLOIO)
     *
     * @return KwInfoObject OR null if given loio/loioClass could not be found.
     */    
    private static KwInfoObject getInfObj(String query, String className, String loioName) {
        KwInfoObject kwInfObj = null;
        String classVal;
        String loioVal;
        
        // Both names ignore case and both values are upper-cased before use.
        classVal  = getQueryValue(query, className, true); 
        loioVal   = getQueryValue(query, loioName, true); 

        if (classVal != null && loioVal != null) {
            kwInfObj = new KwInfoObject(classVal.toUpperCase(), loioVal.toUpperCase());
        } 
      
        return kwInfObj;
    }
    
    /**
     * Calculates the KwContext from the current query of the request.
     *
     * @param query the query string
     *
     * @return KwContext OR null if no context could be created.
     */    
    public static KwContext getContextFromQuery(String query) {
        KwContext kwCtxt = null;
        
        try {
	        // Any failure while building the context is swallowed and null returned.
	        kwCtxt = new KwContext(
	        		getQueryValue(query, "LANGUAGE", false),
	        		getQueryValue(query, "RELEASE", false),
	        		getQueryValue(query, "IWB_INDUSTRY", false),
	        		getQueryValue(query, "IWB_COUNTRY", false),
					getQueryValue(query, "TMP_IWB_TASK", false));
        } catch (Exception e) {
            // Context could not be created; null is returned.
        }        
      
        return kwCtxt;
    }    
        
    /**
     * Determines what area the current loio is assigned to
     * @param request the http request object
     * @param session the session object
     * @param context the servlet context
     *
     * @return String contains the name of the area the loios are classified in. null if the area could not be determined
     */
    public static String getArea(HttpServletRequest request, HttpSession session, ServletContext context) throws GeneralSecurityException{
        // Lookup order: structure from the query, content from the query, then the session's
        // _SLOIO, then the PHIOACCESS loio class; the first non-null area wins.
        String area = null;
        // Both attributes must be set beforehand or a NullPointerException follows.
        KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");        
        KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
    
        String objCl = kwQuery.getStrucClass();
        String objId = kwQuery.getStrucId();
        if (objCl == null && objId != null) objCl = kwShell.getObjClass(objId);
        area = getAreaFromClass(objCl, kwShell);        
        
        if (area != null) return area;

        objCl = kwQuery.getContentClass();
        objId = kwQuery.getContentId();
        if (objCl == null && objId != null) objCl = kwShell.getObjClass(objId);        
        area = getAreaFromClass(objCl, kwShell);        

        if (area != null) return area;

        if (session != null) {
            objId = (String)session.getAttribute("_SLOIO");
            if (objId != null) {
                objCl = kwShell.getObjClass(objId);
                area = getAreaFromClass(objCl, kwShell);            
                if (area != null) return area;               
            }
            
            PhioAccess phioAcc = (PhioAccess) session.getAttribute("PHIOACCESS");
            if (phioAcc != null) {
                objCl = phioAcc.getLoioObjCl();
                area = getAreaFromClass(objCl, kwShell);            
            }    
        }
                    
        return area;
    }
    
    /**
     * Determines what area the object for the class is assigned to
     * @param objCl the class of the object
     * @param kwShell a reference to the KwShell
     *
     * @return String contains the lower cased name of the area of the object. null if something fails
     */
    private static String getAreaFromClass(String objCl, KwShell kwShell) throws GeneralSecurityException {
        String area = null;
                
        if (objCl != null) {
            area = kwShell.getAreaName(objCl);
            if (area != null) {
                return area.toLowerCase();
            }
        }
        
        return area;
    }
    
    /**
     * Returns whether the tree in the navigation area shall be hidden or not.     
     * The _HIDETREE request parameter is checked first; if it is missing,
     * the tree is hidden whenever the session holds a _HIDETREE attribute.
     *
     * @param request the http request object
     * @param session the session object
     *
     * @return boolean specifies whether the tree shall be hidden or not.
     */
    public static boolean getHideTree(HttpServletRequest request, HttpSession session) {
        boolean result = false;
        
        String hide = request.getParameter("_HIDETREE");
        
        if (hide != null) {            
            result = hide.equals("yes");
        } else {
            hide = (String)session.getAttribute("_HIDETREE");            
            // Any session value hides the tree, even "no", unlike the KwHttpRequest variant which
            // requires "yes".
            result = hide != null; // if hideTree was set then the tree shall be hidden
        }
        
        return result;
    }
    
    /**
     * Returns whether the tree in the navigation area shall be hidden or not.     
     * Checks first whether the hide tree value is set in the query. If not,
     * the _HIDETREE attribute of the session is used and stored in the query.
     * 
     * @param queryString the query which may carry the hide tree value
     * @param session the session of the user
     *
     * @return boolean TRUE iff the tree shall be hidden
     */
    public static boolean getHideTree(KwHttpRequest queryString, HttpSession session) {
        boolean result = false;
        
        String hide = queryString.getHideTree();
        
        if (hide != null) { // set iff the query carries the value
            result = hide.equals("yes");
        } else {
            hide = (String)session.getAttribute("_HIDETREE");            
            if (hide != null) {
                queryString.setHideTree(hide); // add value to query
                result = hide.equals("yes"); 
            }

        }
        
        return result;
    }    
    
    /**
     * Returns whether the upper banner in the navigation area shall be hidden or not.     
     * The _HIDEBANNER request parameter is checked first; if it is missing,
     * the banner is hidden whenever the session holds a _HIDEBANNER attribute.
     *
     * @param request the http request object
     * @param session the session object
     *
     * @return boolean specifies whether the banner shall be hidden or not.
     */
    public static boolean getHideBanner(HttpServletRequest request, HttpSession session) {
        boolean result = false;
        
        String hide = request.getParameter("_HIDEBANNER");
        
        if (hide != null) {            
            result = hide.equals("yes");
        } else {
            hide = (String)session.getAttribute("_HIDEBANNER");            
            // Any session value hides the banner, even "no".
            result = hide != null; // if hideBanner was set then the banner shall be hidden
        }
                
        return result;
    }
    
    /**
     * Returns whether the upper banner in the navigation area shall be hidden or not.     
     * Checks first whether the hide banner value is set in the query. If not,
     * the _HIDEBANNER attribute of the session is used and stored in the query.
     * 
     * @param queryString the query which may carry the hide banner value
     * @param session the session of the user
     *
     * @return boolean TRUE iff the banner shall be hidden
     */
    public static boolean getHideBanner(KwHttpRequest queryString, HttpSession session) {
        boolean result = false;
        
        String hide = queryString.getHideBanner();
        
        if (hide != null) { // set iff the query carries the value
            result = hide.equals("yes");
        } else {
            hide = (String)session.getAttribute("_HIDEBANNER");            
            if (hide != null) {
                queryString.setHideBanner(hide); // add value to query
                result = hide.equals("yes"); 
            }
            // else false nothing was set
        }
        
        return result;
    }    

    /**
     * Query value first, else the session's SHOWNOTE value, copied into the query; true only for
     * "yes".
     */
    public static boolean getShowNote(KwHttpRequest queryString, HttpSession session) {
        boolean result = false;
        
        String show = queryString.getShowNote();
        
        if (show != null) { // set iff the query carries the value
            result = show.equals("yes");
        } else {
            show = (String)session.getAttribute("SHOWNOTE");            
            if (show != null) {
                queryString.setShowNote(show); // add value to query
                result = show.equals("yes"); 
            }
            // else false nothing was set
        }
        return result;
    }    
    

    /**
     * Returns the context of the query. If a user is given, the user's context is
     * fetched from the shell instead and stored into the query if it is not null.
     *
     * @param queryString the query to read the context from and store the new context in
     * @param kwShell the shell to get the user's context from
     * @param user the user whose context shall be fetched
     */
    public static KwContext getContext(KwHttpRequest queryString, KwShell kwShell, String user) {
        KwContext kwContext = queryString.getContext();
        
        // A given user's stored context replaces the query's, and is written back only when not
        // null.
        if (user != null) {
            kwContext = kwShell.getContext(user);
            if (kwContext != null) 
                queryString.setContext(kwContext);                
        }
        
        return kwContext;
    }
    
    /**
     * Build a KW url which points to the content loio passed as parameter.
     * The view context is taken from the passed context.
     * 
     * @return String representation of url which points to the contentURL.
     *                return empty string in case the content URL could not be created.
     */
    public static String makeContentURL(String loioId, String loioClass, KwContext kwContext) {
        String url = "";
        
        if (loioId != null && loioClass != null && kwContext != null) {
            KwHttpRequest query = new KwHttpRequest();
            query.setContentId(loioId);
            query.setContentClass(loioClass);
            query.setContext(kwContext);
            
            // Yields "content_get.sap?" followed by the query.
            url = ActionsConstants.GET_CONTENT.substring(1) + ".sap?" + query.getQuery();    
        }
        
        return url;
    }
    
}
