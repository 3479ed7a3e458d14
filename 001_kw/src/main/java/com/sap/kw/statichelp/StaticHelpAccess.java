/*
 * Turns a help request into a browser redirect to a static help server. The constructor copies
 * server name, path, fallback language and variant from a StaticHelpParams, rejecting a null
 * server name, path or language with a NullPointerException. RedirectRequest combines those stored
 * values with the request's language, LOIO and tree flag into a URL and redirects the client
 * there. getTestUrl builds an image URL from the same stored settings.
 */
package com.sap.kw.statichelp;

import com.sap.kw.actions.KwHttpRequest;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class StaticHelpAccess  { 

	private static final Location trc = Location.getLocation(StaticHelpAccess.class.getName());
    private static final Category log = Category.getCategory(Category.APPLICATIONS, Logging.CATEGORY);
	private static final String PREFIX_HTTP = "http://";
	private static final String DISPLAY_CONTENT_ONLY = "content.htm";
	private static final String DISPLAY_STRUCT = "frameset.htm"; 
	/**
	 * Set only in the constructor, which makes sure the first three are non-null; variant may
	 * still be null.
	 */
	private String fallbackLanguage = null;
	private String servname = null;
	private String helppath = null;
	private String variant = null;
	
	public StaticHelpAccess(StaticHelpParams statconfigparams) {
		
		if (statconfigparams.getSvrName() == null)
			throw new NullPointerException("Server name not supplied for static help");
		if(statconfigparams.getPath() == null)
			throw new NullPointerException("Path not specified for static help");
		if(statconfigparams.getLanguage() == null)	
			throw new NullPointerException("Fallback language not specified for static help");
			
		fallbackLanguage = statconfigparams.getLanguage(); 
		servname = statconfigparams.getSvrName(); 
		helppath = statconfigparams.getPath(); 
		variant = statconfigparams.getVariant();	
		
	 }

	/**
	 * Throws ServletException before any redirect if the LOIO is missing or shorter than two
	 * characters, so nothing is sent to the client in that case.
	 */
	public void RedirectRequest(HttpServletResponse response, KwHttpRequest requestParams)throws 
	javax.servlet.ServletException, java.io.IOException {
		String fname = "staticHelp_RedirectRequest";

		// A LANGUAGE request parameter overrides the configured fallback language, which is used
		// only when the parameter is absent.
		String language = (requestParams.getParameter("LANGUAGE") != null) ?
						  requestParams.getParameter("LANGUAGE") : fallbackLanguage;
		String loio = requestParams.getParameter("_LOIO");
		String hideTree = requestParams.getParameter("_HIDETREE");
		String staticURL = null; 
		PrintWriter    out        = null;
        String htmlOut = null;

		if (servname == null || helppath == null)
		{
			log.fatalT(trc, fname, "Missing server name and/or path for static Help");
			throw new javax.servlet.ServletException(
						"Static Help configuration is incorrect! Missing Server Name and/or path!");
		}
		// The LOIO is split below into its first two characters and the rest, so a shorter value
		// is rejected here along with a missing one.
		if (loio == null || loio.length() < 2 || language == null)
		{
			log.fatalT(trc,fname, "Missing LOIO & Language parameters not supplied "  );
			throw new javax.servlet.ServletException(
						"ERROR: Invalid Request! \nIKS is configured to run in Static Help mode. Unable to serve this request in this mode. ");
		}
		
		// http://<server>/<path>/<language>/<first two LOIO chars>/<rest of LOIO>/<page>
		staticURL = PREFIX_HTTP.concat(servname.concat("/").concat(helppath).concat("/"));
		staticURL = staticURL.concat(language).concat("/"); 
		// With server host, path help, language en and LOIO ab1234, the segments after the prefix
		// become host, help, en, ab and 1234, each followed by a slash.
		staticURL = staticURL.concat(loio.substring(0, 2)).concat("/");
		staticURL = staticURL.concat(loio.substring(2)).concat("/");
		// Only an explicit "yes" (any case), hiding the tree, selects the content-only page; a
		// missing or other value selects the frameset.
		if (hideTree != null && hideTree.equalsIgnoreCase("yes"))	 
              staticURL = staticURL  + DISPLAY_CONTENT_ONLY;
        else
              staticURL = staticURL  + DISPLAY_STRUCT;
              
		trc.debugT(staticURL);		      
     
		try {
			// A failure here is printed and passed on to the caller.
			response.sendRedirect(staticURL);      
		}catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Uses no request values, only the stored server, path and fallback language, and ends in a
	 * fixed image path rather than a LOIO page.
	 */
	public String getTestUrl(){
  		   final String SAP_IMG_JPG = "images/sap_theme.jpg";
		   String staticTestURL =  null;
		   staticTestURL = PREFIX_HTTP.concat(servname.concat("/").concat(helppath).concat("/"));
		   staticTestURL = staticTestURL.concat(fallbackLanguage).concat("/").concat(SAP_IMG_JPG); 
 		   return staticTestURL;
 	}
}
