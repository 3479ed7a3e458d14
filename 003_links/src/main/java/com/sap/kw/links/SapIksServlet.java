/*
 * Redirects any path containing /KW/ to that path cut to start at /KW/, keeping the request query,
 * and fails with a ServletException otherwise.
 */
package com.sap.kw.links;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SapIksServlet extends HttpServlet {

	private static final String KW_ROOT = "/KW/";

	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {	
			
			
		// redirect to the part of servletPath starting at /KW/
		
		String servletPath = request.getServletPath();
		int idx = servletPath.indexOf(KW_ROOT);
		if (idx < 0) {
			throw new ServletException("Unknown ServletPath: " + servletPath);
		}
		
		// For example, "/iks/KW/doc" becomes "/KW/doc", and query "x=1" gives "/KW/doc?x=1".
		String url = servletPath.substring(idx);
		
		// append the request query	
		String query = request.getQueryString();
		if(query != null) {
			url = url + "?" + query;
		}
			
		response.sendRedirect(url);
	}
}
