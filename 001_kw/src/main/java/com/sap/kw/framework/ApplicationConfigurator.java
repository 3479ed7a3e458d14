package com.sap.kw.framework;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Implementations are created by reflection from the "class" attribute, so they need a public
 * no-argument constructor.
 */
public interface ApplicationConfigurator {

	/**
	 * This Method is called by the FrontController Servlet during 
	 * initialization process. 
	 * 
	 * @param path				The pathname of the application configuration file.
	 * @param context			The Servlet context
	 * @throws ServletException
	 */
	public void init(String path, ServletContext context)
			throws ServletException;

	/**
	 * Returns the backend configuration of the application. 
	 * Expected is a set<br/>
	 * - system name of ABAP backend instances<br/> 
	 * - complete connection strings<br/>
	 * There may be more than one system. A system typically has a system
	 * name and a corresponding connection string.
	 * 
	 * @return		The application specific backend configuration
	 */
	public Properties getConfiguration();

}
