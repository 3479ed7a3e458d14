package com.sap.kw.links;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Generalized servlet, which can redirect request to the redirect Url
 * By default this url is /SAPIKS2/logonFromUrl.sap
 */
public class RedirectServet extends HttpServlet {

	private static final String REDIRECT_URL_DEFAULT = "/SAPIKS2/logonFromUrl.sap";

	private static final String REDIRECT_URL_PARAM = "redirectURL";

	/**
	 * Set once in init and read by subclasses through getRedirectUrl.
	 */
	private String redirectURL;

    public void init(ServletConfig sConfig) throws ServletException {
		super.init(sConfig);
		redirectURL = initFromParam(sConfig, REDIRECT_URL_PARAM, REDIRECT_URL_DEFAULT);				
	}
	
    /**
     * @return the configured redirect URL
     */
    String getRedirectUrl() {
    	return redirectURL;
    }
	 
    /**
     * Returns the init parameter, or dflt only when it is absent; an empty value is kept as is.
     */
    String initFromParam(ServletConfig sConfig, String param, String dflt) {
    	String result = sConfig.getInitParameter(param);
		if (result==null) {
			result = dflt;
		}
		return result;
	}
}
