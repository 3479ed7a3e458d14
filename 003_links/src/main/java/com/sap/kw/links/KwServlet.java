package com.sap.kw.links;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet converts KW link requests (old ~KWSYM~ symbols or servlet paths made of
 * class/loio blocks) into query URLs and redirects to them.
 */
public class KwServlet extends RedirectServet {
	
	private final static String STRUC = "_SLOIO" ;
	private final static String SCLASS = "_SCLASS" ;
	private final static String LOIO = "_LOIO" ;
	private final static String LCLASS = "_CLASS" ;
	private final static String BLOCK_SEPARATOR = "/" ;
    private final static String VALUE_SEPARATOR = "~" ;
	
	private final static String EMBEDDED = "!embedded";
	
	private final static String TREE_URL_DEFAULT = "/SAPIKS2/navTreeShow.sap" ;
	private final static String TREE_URL_PARAM = "treeURL";
	private final static String OLD_TREE_URL = "~KWSYM~STRUCT"; // emulation
	private String treeUrl;
	
	private final static String SEARCH_URL_DEFAULT = "/SAPIKS2/jsp/searchSimple_html.jsp" ;
	private final static String SEARCH_URL_PARAM = "searchURL";
	private final static String OLD_SEARCH_URL = "~KWSYM~SEARCH"; // emulation
	private String searchUrl;
	
	private final static String PROPS_URL_DEFAULT = "/SAPIKS2/content_props.sap" ;
	private final static String PROPS_URL_PARAM = "propsURL";
	private final static String OLD_PROPS_URL = "~KWSYM~PROPS"; // emulation
	private String propsUrl;
	
	private final static String CREATE_URL_DEFAULT = "/SAPIKS2/content_create.sap" ;
	private final static String CREATE_URL_PARAM = "createURL";	
	private final static String OLD_CREATE_URL = "~KWSYM~CREATE"; // emulation
	private String createUrl;
	
	private final static String COMP_URL_DEFAULT = "/SAPIKS2/component_get.sap" ;
	private final static String COMP_URL_PARAM = "compRedirectURL";
	private String compUrl;
	
	/**
	 * read variables
	 */
    public void init(ServletConfig sConfig) throws ServletException {
		// The parent must initialise first so getRedirectUrl is set before any request uses
		// makeQuery.
		super.init(sConfig);
		
		// Each target URL falls back to its default when the init parameter is absent.
		treeUrl 	= initFromParam(sConfig, TREE_URL_PARAM, 		TREE_URL_DEFAULT);
		compUrl		= initFromParam(sConfig, COMP_URL_PARAM, 		COMP_URL_DEFAULT);
		searchUrl 	= initFromParam(sConfig, SEARCH_URL_PARAM, 	SEARCH_URL_DEFAULT);
		propsUrl 	= initFromParam(sConfig, PROPS_URL_PARAM, 	PROPS_URL_DEFAULT);
		createUrl 	= initFromParam(sConfig, CREATE_URL_PARAM, 	CREATE_URL_DEFAULT);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {

		String servletPath = request.getServletPath();
		String oldQuery = request.getQueryString();
		String url = null;
						
		    
		// Old ~KWSYM~ symbols are checked first and win over block parsing, in this order; a path
		// holding several symbols maps to the first match.
		if (servletPath.indexOf(OLD_TREE_URL) > -1) {
			// tree navigation
			url = treeUrl;
		} else if (servletPath.indexOf(OLD_SEARCH_URL) > -1) {
			// search
			url = searchUrl;
		} else if (servletPath.indexOf(OLD_PROPS_URL) > -1) {
			// object properties
			url = propsUrl;								
		} else if (servletPath.indexOf(OLD_CREATE_URL) > -1) {
			// create content object
			url = createUrl;
		} else {
			// servletPath holds the parameters as blocks, e.g. /<object_class>/<loio>
			String[] params = getParams(servletPath);		
			if(params != null) {
				url = makeQuery(params);
			}
		}
		
		if (url==null) {
			throw new ServletException("Request cannot be interpreted: " + servletPath);
		}
										
		// append the request query string with &
		if(oldQuery != null) {
			int idx = url.indexOf("?");
			int idxLast = url.length() - 1;
			if(idx < 0) {
				url = url + "?" + oldQuery;
			} else
			if(idx == idxLast) {
				url = url + oldQuery;
			} else			
			if(url.charAt(idxLast) == '&') {
				url = url + oldQuery;
			} else {
				url = url + "&" + oldQuery;
			}
		}			
					
		response.sendRedirect(url);
	}
	
	/**
	 * Analyze servlet path, convert it to HTML parameters format
	 * @param servletPath path holding /<object_class>/<loio> blocks
	 * @param twoParamsUrl destination URL for 2 parameters format
	 * @param fourParamsUrl destination URL for 4 parameters format
	 * @return <twoParamsUrl>?_CLASS=<class>&_LOIO=<loio>
	 * or <fourParamsUrl>?_SCLASS=<class>&_SLOIO=<loio>&_CLASS=<class>&_LOIO=<loio>,
	 * null if the path cannot be interpreted
	 */
	public static String servletPathToKwQuery(String servletPath, String twoParamsUrl, String fourParamsUrl) {		
		String query = null;
		if ((servletPath != null)  && (twoParamsUrl != null) && (fourParamsUrl != null)) {
			String[] values = getParams(servletPath);
			if (values != null) {
				query = makeQuery(values, twoParamsUrl, fourParamsUrl);
			}
		}
		return query;
	}
			
	/**
	 * Two-entry paths go to the component URL, four-entry paths to the inherited redirect URL.
	 */
	private String makeQuery(String[] params) {
		return makeQuery(params, compUrl, getRedirectUrl()); 
	}
	
	/**
	 * Splits the path into alternating blocks and values: each "/" starts a block and a following
	 * "~" starts a value, e.g. "/IWB_STRUCT~abc/IWB0ENTRY~def" gives four entries. Returns null
	 * when the path holds no "/".
	 */
	private static String[] getParams(String str) {		
		ArrayList ary = null;
		int posBlockSep=0;
		int posValueSep=0;
		while(posBlockSep > -1 && posValueSep > -1){
			posBlockSep = str.indexOf(BLOCK_SEPARATOR,posValueSep);			
			if(posBlockSep > -1) { 
				if(ary == null) {
					ary = new ArrayList();
				}
				// Text between a previous "~" and this "/" is only kept when non-empty, so "//" or
				// "~/" add nothing.
				if(posBlockSep > posValueSep + 1)
					ary.add( str.substring(posValueSep + 1, posBlockSep) );
				// Searching for "~" from the block start means a block without a value runs up to
				// the next "~" even past later "/".
				posValueSep = str.indexOf(VALUE_SEPARATOR,posBlockSep);
				if(posValueSep > -1) {
					ary.add( str.substring(posBlockSep + 1, posValueSep));
				} else {	
					//skip last separator if it's the last char
					if(posBlockSep + 1 != str.length())
						ary.add( str.substring(posBlockSep + 1) );
				}	
			}					
		}
		// After the loop ends on a missing "/", the tail after the last "~" is still pending and
		// is added here.
		if(posBlockSep == -1 && posValueSep > 0) {
			//skip last separator if it's the last char
			if(posValueSep + 1 != str.length())
				ary.add( str.substring(posValueSep + 1) );
		}
		String[] result = null; 
		if(ary != null) {
			result = (String[]) ary.toArray(new String[0]);
		}
		return result;
	}
		
	private static String makeQuery(String[] params, String twoParamsUrl, String fourParamsUrl) {						
		// analyze the number of parameters		
		String query = null;
		// Only two, three (with !embedded) or four entries give a query; any other count returns
		// null, which doGet turns into an exception.
		switch(params.length) { 
			case 2:
				/*
				 * <twoParamsUrl>?_CLASS=<class>&_LOIO=<loio>
				 */
				query = twoParamsUrl + "?" + LCLASS + "=" + params[0] + "&" + LOIO + "=" + params[1];
				break;
			case 3:
			    /*
				 * same as for two parameters, accepted only if the third
				 * parameter is the reserved word !embedded
				 */
				if(EMBEDDED.equals(params[2])) {
					query = twoParamsUrl + "?" + LCLASS + "=" + params[0] + "&" + LOIO + "=" + params[1];
				}
				break;
			case 4:
				/*
				 * the object is presented by a pair (loio, class):
				 * <fourParamsUrl> ? _SCLASS=<class>&_SLOIO=<loio>&_CLASS=<class>&_LOIO=<loio>
				 */
				query = fourParamsUrl + "?" + SCLASS + "=" + params[0] + "&" + STRUC + "=" + params[1] + 
						"&" + LCLASS + "=" + params[2] + "&" + LOIO + "=" + params[3];
				break;
			default:
				break;
		}
		
		return query;
	}
}
