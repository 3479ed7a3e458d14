/*
 * Serves legacy .asp help links. A request for /standard.asp forwards to the image under /images
 * named by the lowercased "name" parameter. Any other path with ".asp" after its first character
 * gets an HTML page that refreshes at once to the inherited redirect URL, with the object class
 * added to the query string. Every other path gets an empty line.
 */
package com.sap.kw.links;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SapIksExtHelp extends RedirectServet {
	
	/**
	 * Filled by init, so the class check in doGet needs init to have run first. Classes listed
	 * here are sent as _SCLASS, all others as _CLASS.
	 */
	private static ArrayList listOfStrucClasses = new ArrayList(5);
	
	public void init(ServletConfig sConfig) throws ServletException {
		super.init(sConfig);
		listOfStrucClasses.add("IWB_STRUCT");
		listOfStrucClasses.add("IWB0ENTRY");
		listOfStrucClasses.add("IWB2STRUCT");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String servletPath = request.getServletPath();
		String queryString = request.getQueryString();
		String imgName = null;
		RequestDispatcher reqDisp = null;
		PrintWriter out = null; 
		String htmlOut = null;
		
		if(servletPath != null) {
			String lowCasedPath = servletPath.toLowerCase();
			if("/standard.asp".equals(lowCasedPath)) {
				imgName = request.getParameter("name");
				
				// names leaving the images directory are not served
				if(imgName != null && imgName.indexOf("..") < 0) {
					imgName = imgName.toLowerCase();
					reqDisp = request.getRequestDispatcher("/images/" + imgName);
					reqDisp.forward(request, response);
				}  // end of if(imgName ...
			} else
			if(lowCasedPath.indexOf(".asp") > 0) {
				int idxAsp = lowCasedPath.indexOf(".asp");
				int idxSlash = servletPath.indexOf("/");
				// The class is the uppercased text between the first slash and ".asp"; for
				// example, "/Iwb_Struct.asp" gives idxSlash 0 and idxAsp 11, so "IWB_STRUCT".
				String objClass = servletPath.substring(idxSlash + 1, idxAsp).toUpperCase();
				response.setContentType("text/html; charset=ISO-8859-1"); 
				// An incoming query is kept and the class added after "&"; for example, "a=1" with
				// IWB0ENTRY gives "a=1&_SCLASS=IWB0ENTRY".
				String queryPrefix = (queryString == null) ? "" : queryString + "&";
				if(listOfStrucClasses.contains(objClass)) {	
					queryString = queryPrefix + "_SCLASS="+ objClass;
				} else {
					queryString = queryPrefix + "_CLASS="+ objClass;
				}
				// The target URL is escaped because it sits inside the quoted content attribute,
				// where a raw '"' or '&' from the query would break the markup.
				htmlOut = 
					"<html>\n" +
					"<head>\n" +
					"<meta http-equiv=\"content-type\" content=\"text/html; charset=ISO-8859-1\">\n" +
					"<meta http-equiv=\"refresh\"      content=\"0"+
					"; URL=" + escapeHtml(getRedirectUrl() + "?" + queryString) + "\">\n" +					
					"</head>\n<body>\n" +
					"</body>\n</html>\n"
				;
				out = response.getWriter();
				out.println(htmlOut);
			} else {
				out = response.getWriter();
				out.println("");
			}
		} // end of if(servletPath...
	}

	// escapes text for use inside an HTML attribute value
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
