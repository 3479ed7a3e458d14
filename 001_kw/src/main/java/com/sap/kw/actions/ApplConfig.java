package com.sap.kw.actions;

import com.sap.kw.access.KwShell;
import com.sap.kw.basics.StringCrypter;
import com.sap.kw.framework.ApplicationConfigurator;
import com.sap.kw.framework.XMLConfiguration;
import com.sap.kw.statichelp.StaticHelpAccess;
import com.sap.kw.statichelp.StaticHelpParams;
import com.sap.mw.jco.JCO;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the application configuration from an XML file under the servlet context and publishes the
 * connection properties, the KwShell or the static help access as context attributes. All state is
 * static, so every instance shares the last loaded configuration.
 */
public class ApplConfig implements ApplicationConfigurator {
	// For encryption/decryption
    protected static StringCrypter strCrypter;
    protected static String confIn;
    protected static XMLConfiguration xmlConf;
    protected static ServletContext context;

    static final String rcsId = "WebbaseConfig: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";
    private final static Location trc =
                                Location.getLocation(ApplConfig.class.getName());
    private final static Category log = Category.getCategory(
    										Category.APPLICATIONS,
    									    Logging.CATEGORY);
    static Properties defConProps = null;

    public void init(String configFile, ServletContext ctxt)
                                    throws ServletException {
        final String thisMethod = "init()";
        final String defaultConfIn = "/xml/config.xml";

        trc.entering(thisMethod);
        context = ctxt;

        // Values of elements whose name contains "password" or "passwd" are decrypted and
        // encrypted with this crypter in getInputValue, getValue and setValue.
        strCrypter = new StringCrypter("<STRING_CRYPTER_PASS_PHRASE>");

        // load configuration file
        confIn = context.getRealPath(configFile);
        try {
           	xmlConf = new XMLConfiguration(confIn);
        }
        catch(Exception ex) {
            trc.debugT(thisMethod, "No file: " + confIn + " found.");
        }
        // xmlConf is static and is only reset when a file loads, so a configuration loaded earlier
        // stays in use if this file is missing.
        if (xmlConf == null) {
            //make a last try to checkout the default configration
	        try {
	           	xmlConf = new XMLConfiguration(context.getRealPath(defaultConfIn));
    	    }
        	catch(Exception ex) {
	            trc.debugT(thisMethod, "No file: "
            	                       +context.getRealPath(defaultConfIn)
                	                   +" found, incomplete shipment, can't happen ...");
    	        // Without any configuration reInit cannot work, so init fails instead of leaving
    	        // xmlConf null.
    	        throw new NullPointerException("Missing file "
        	                                   +context.getRealPath(defaultConfIn)
            	                               +", which is a shipment problem");
	        }
        }
        reInit(context);

        trc.exiting();
    }


	/**
	 *
	 * @param doc DOM Document
	 */
    public void setXmlConf(Document doc){
        xmlConf = new XMLConfiguration(doc);
        // The new document is written straight to the path resolved in init, replacing the file on
        // disk.
        xmlConf.writeXMLConfiguration(confIn);
	}


	/**
	 *
	 * @return the xml configuration DOM document
	 */
    public Document getXmlConf(){
		Document doc = null;

        if( xmlConfSet() )
        { doc = xmlConf.getDocument(); }

        return doc;
	}


	public boolean xmlConfSet()
	{
		boolean isSet = true;

		if( xmlConf == null )
		{ isSet = false; }

		return isSet;
	}


    public Properties getConfiguration() {
		Properties retProps = null;

        // Before a successful non-static reInit there are no connection properties, so a
        // placeholder with only r3name is returned.
        if (defConProps == null) {
            retProps = new Properties();
	    	retProps.setProperty("r3name", 			"No information available");
		}
        else {
        	retProps =  defConProps;
    	}

    	return retProps;
    }

	/**
	 * initialize the ApplConfig object with the configuration params
	 * @param ctxt the servlet context
	 * @return true if all was OK, false if the KwShell could not be created
	 */
    public boolean reInit(ServletContext ctxt) throws ServletException {
    	final String	thisMethod = "reInit";
    	trc.entering(thisMethod);

        context = ctxt;

    	// values read from xml configuration
        String temp = null;
      	Properties loginProps = null;
		Enumeration e = null;

		StaticHelpParams stHelpP = null;
    	StaticHelpAccess stHelpAcc = null;

    	JCO.Client jClient = null;
    	KwShell	kwShell	= null;
    	boolean uniCode = false;	// unicode client
    	boolean	ret = true;

    	// the connection pool size is fixed and not read from the config
    	int	minNumOfConnPerPool = 20;
    	int numOfConnPerPool = 20;

        // reInit needs a loaded configuration, so it can only run after init or setXmlConf.
        if( xmlConf == null ) {
            throw new NullPointerException("call init first");
        }

        // In static mode no backend connection is built, and the return value stays true.
        if (isStatic()) {
	        // supply the static help access
    	    stHelpP = getStaticHelpParams();
            stHelpAcc = new StaticHelpAccess(stHelpP);
            context.setAttribute("STATICHELPACCESS", stHelpAcc);
            context.removeAttribute("KW_SHELL");
        }
        else {
        	// always set the default conn props
            // required parameters
            defConProps = new Properties();

		    temp = getInputValue("client", false);
		    defConProps.setProperty("client", 	temp);

			temp = getInputValue("lang", false);
			// convert language to upper case
			temp = temp.toUpperCase();
			// Only EN and DE are kept; any other language, including an empty one, falls back to
			// EN.
			if(  !temp.equals("EN") && !temp.equals("DE") ){
			    temp = "EN";
			}
			defConProps.setProperty("lang", 	temp);

			temp = getInputValue("sysnr", false);
			// Optional entries are only set when present, so an empty config value never reaches
			// the connection properties as an empty string.
			if( temp.length() != 0 )
		    { defConProps.setProperty("sysnr", temp); }

		    temp = getInputValue("r3name", false);
			if( temp.length() != 0 )
		    { defConProps.setProperty("r3name", temp); }

			temp = getInputValue("group", false);
		    if( temp.length() != 0 )
		    { defConProps.setProperty("group", temp); }

		    // r3name, group, mshost and ashost for load balancing

		    // message host
		    temp = getInputValue("mshost", false);
		    if( temp.length() != 0 )
		    { defConProps.setProperty("mshost", temp); }

		    // application server host
		    temp = getInputValue("ashost", false);
		    if( temp.length() != 0 )
		    { defConProps.setProperty("ashost", temp); }

		// set the basic connection props in context
		    context.setAttribute("CONN_PROPS", defConProps);

		    // values for login
		    loginProps = new Properties(defConProps);
		    e = defConProps.propertyNames();
		    while(e.hasMoreElements())
		    {
		        temp = (String)e.nextElement();
		        loginProps.setProperty(temp, defConProps.getProperty(temp));
		    }

            temp = getInputValue("user", false);
		    loginProps.setProperty("user", 	 temp);

		    temp = getInputValue("passwd", false);
		    loginProps.setProperty("passwd", temp);


			// due to dest service, the supplied connection parameters may be incomplete,
			// so the client creation can fail !

	    	try {
	    		// This test connection only checks the parameters; it is released again right
	    		// after and the shell builds its own pool.
	    		jClient = JCO.createClient(loginProps);
    	    	jClient.connect();
        	}
         	catch (Exception ex) {
         		trc.debugT("Failed to get a client from connection parameters, try to get a connection from destination service... ");
            	jClient = null;
        	 }

        	 // if the direct connection failed,
        	 // try to get a connection from destination service
        	 if(jClient == null){
            	temp = getInputValue("destServ", false);
            	//if one is supplied, use it
            	if(temp.length() != 0){
            		trc.debugT("Using connection name ["+temp+"] to get a connection from destination service... ");
            		//this overwrites the entries of defConProps ....
            		defConProps = getConnParamsFromDesService(temp);
            		// If no destination parameters are found, the defaults are null and
            		// createClient is expected to fail and be caught below.
            		loginProps = new Properties(defConProps);
            		try{
            		    jClient = JCO.createClient(loginProps);
    					jClient.connect();
    			    }
         	 		catch (Exception ex) {
         				trc.debugT("Failed to get a client from connection parameters, try to get a connection from destination service... ");
            			jClient = null;
        	 		}
        	   	}
        	 }

        	// jClient might be null
        	if( jClient != null ){
		        try {
	    	        JCO.releaseClient(jClient);
    	    	}
        	    catch (Exception ex) {
            	    // a failed release is only traced
                	trc.debugT("Failed to release the client ... ");
            	    jClient = null;
	        	}
        	}

			// Removing the pool before creating the shell means a repeated reInit starts with a
			// fresh pool.
			try{
    		    //if a language is supported other connection pools have to deleted
		    	JCO.removeClientPool("KwConnPool");
		    }
		    catch(Exception ex){
		    	// client pool has not been created
		    }

		    // Any non-empty value, even "no", marks the backend as unicode.
		    temp = getInputValue("unicodesystem", false);
		    if(temp.length() != 0 )
    			uniCode = true;

    		try{
    			trc.debugT("start init KwShell ... ");
                kwShell = new KwShell(loginProps,
                					  numOfConnPerPool, uniCode,
                					  "SAP Knowledge Warehouse");
            	trc.debugT("... done");
			} catch (Exception npEx) {
		    	log.infoT(trc, "failed to init KwShell, check connection "
		                 + "parameters and pooluser/password combination");
		    }

		    if(kwShell != null) {
		        context.setAttribute("KW_SHELL", kwShell);

				// multi language support for ASCII backends
			 	// they require a separate connection pool for each supported lang
			 	if(!uniCode){
				    temp = getInputValue("supportedLangs", false);
					if(temp.length() != 0 ){

						//languages supported by the R/3 system are defined
						Properties addLangs = getLangsAsProp(temp,null);
				        Enumeration keys = addLangs.keys();


						while (keys.hasMoreElements())
						{
						    String key = (String)keys.nextElement();

						    trc.debugT("Adding language: " + addLangs.getProperty(key));

						    try{
		                        kwShell.addLangPool(addLangs.getProperty(key), numOfConnPerPool);
							}
							catch (Exception ex) {
				    			trc.debugT("adding of language failed, KW backend does not support this language");
						        trc.catching(thisMethod, ex);
						    }
						}
					}
				}
	    	  } else {
	        	// indicate that ApplConfig has not been initialized correctly
       	    	ret = false;
	        }
        }
    	trc.exiting();
        return ret;
	}


   /**
	* Queries the entries of a "InProcServer" based
	* ABAP connection definition from the destination service.
	* The params can then be used to create either a client pool or to let
	* SDK setup a serverpool.
	* An example for an 'InProcServer' definition
	*
	* <destination:InProcServer name="connect">
  	* 	<destination:Gateway value="sapgw00"/>
  	*	<destination:Program value="SAP-KW"/>
  	*	<destination:GatewayService value="sapgw00"/>
  	*	<destination:ProgramID value="SAP-KW" />
  	*</destination:InProcServer>
  	*
  	* @param destServName name of the destination
  	* @return The connection parameters as a property object
  	*/
  	private Properties getConnParamsFromDesService(String destServName){
  		Properties connProps = null;
  		RFCDestinationToAbap destToAbap = new RFCDestinationToAbap();


  		trc.debugT("Try to get connection parameters from destination service, name = "+destServName);

  		// The destination service is asked first; the connprops.properties file in WEB-INF is only
  		// read when that gives null.
  		connProps = destToAbap.getDestination(destServName);

  		//if connProps are still null, try to get
  		// the conn params from webapplication/WEB-INF/connprops
  		if(connProps == null){
  			InputStream is = null;
  				trc.debugT("No connection parameters from destination service for "+destServName+" try to access connprops.properties in WEB-INF ...");
  				String filename = context.getRealPath("/WEB-INF/connprops.properties");
  				trc.debugT("file: "+filename);
  				try{
					is = new FileInputStream(filename);
					// A missing file or read error leaves the result null; the stream opened here
					// is closed below.
					connProps = destToAbap.getFallBackDestination(is);
  				} catch(Exception ex){
  					trc.debugT("getConnParamsFromDesService: "+ ex.getMessage());
  					connProps = null;
  				} finally {
  					try {
  						if (is != null) is.close();
  					} catch(Exception ex){
  						trc.debugT("getConnParamsFromDesService: "+ ex.getMessage());
  					}
  				}
		}

        // trace only the parameter names, the values may hold credentials
        if( connProps != null)
    	    trc.debugT("conn params: "+connProps.keySet());
    	else
    		trc.debugT("****** NO CONNECTION PARAMETERS");

	    return connProps;
  	}

	/**
	 * This variant throws a ServletException when the element is missing or empty.
	 */
	public String getValue(String elementPath) throws ServletException
	{ return getValue(elementPath, true); }


	public String getInputValue(String name, boolean throwExcept)
                                                    throws ServletException {
		final String thisMethod = "getInputValue";
		String value = xmlConf.getInputValue(name);
		String lowCasedName;

		lowCasedName = name.toLowerCase();
		// A missing or empty value becomes "", and an exception is thrown only when throwExcept is
		// set.
		if( badString(value) ) {
			value = "";
			reportError("Missing input element with name '"+name
			                  +"'in config file "+confIn, throwExcept);
		}
		else {
			if( (lowCasedName.indexOf("password") >= 0) ||
			    (lowCasedName.indexOf("passwd") >= 0) ) {
				try {
					// A value that cannot be decrypted is returned as "" instead of failing the
					// call.
					value = decrypt(value);
				} catch (Exception deEx) {
                    trc.catching(thisMethod, deEx);
					value ="";
				}
			}
	    }
        return value;
    }



	public String getValue(String elementPath, boolean throwExcept)
	                                                throws ServletException
	{
		String value = xmlConf.getValue(elementPath);
		String lowCasedPath = elementPath.toLowerCase();

		if( badString(value) )
		{
			value = "";
	    	reportError("Missing '"+elementPath+"'in config file "+confIn,
						throwExcept);
		}
		else
		{
			if( (lowCasedPath.indexOf("password") >= 0) || (lowCasedPath.indexOf("passwd") >= 0) )
			{
				try {
					value = decrypt(value);
				} catch (Exception deEx) {
				    value ="";
				}

			}
	    }

        return value;
    }


	public boolean setValue(String elementName, String newValue) {
		String lowCasedName = elementName.toLowerCase();
		if( (lowCasedName.indexOf("password") >= 0) ||
		    (lowCasedName.indexOf("passwd") >= 0) ) {
			// Only the stored value is encrypted; names without a password marker are written as
			// given.
			newValue = encrypt(newValue);
		}
        return xmlConf.setInputValue(elementName, newValue);
    }


	public void saveApplConfig() {
        xmlConf.saveActXMLConfiguration(confIn);
    }


	public void writeApplConfig() {
		// write the configuration to the config file
        xmlConf.writeXMLConfiguration(confIn);
    }


	public boolean isStatic() {
		boolean isStat = false;

        Element confElem = xmlConf.getElement("confForm.plainHtmlhttp");
		// Static mode is on only when the attribute is exactly "yes".
		if( ( confElem != null )  &&
			"yes".equals( confElem.getAttribute("selected") ) )
		{ isStat = true; }

        return isStat;
    }


	private boolean badString(String s) {
		if( (s == null) || s.equals("") )
		{
			return true;
		}
		return false;
    }


	private void reportError(String error, boolean throwExcept)
	                                              throws ServletException {
        final String thisMethod = "reportError()";

        trc.entering(thisMethod);
		if( throwExcept ) {
			log.fatalT(trc, error);
            throw new ServletException(error);
        } else {
		    trc.debugT(error);
        }
        trc.exiting();
    }


	/**
	 * Reverses encrypt: for "0" + "5" + "abcde" the value decrypts to "05abcde*" and the five
	 * characters after the prefix are returned. A stored value whose first two characters do not
	 * parse as a number is returned unchanged as plain text.
	 */
	private String decrypt(String password){
		String decPasswd = null;

		// the first two characters of the decrypted string hold the password length;
		// if they are not a number, the password is taken as unencrypted

		int len = -1;
		if ( password.length() > 0){
			if ( decPasswd == null){
				String lenStr = strCrypter.decrypt( password );
				try{
					len = Integer.parseInt(lenStr.substring(0,2));
				}
				catch( NumberFormatException nfEx ){
					// it's already decrypted, therefore return the "encrypted" string
					decPasswd = password;
				}
				if ( decPasswd == null )
				{
					decPasswd = lenStr.substring(2,2+len);
				}
			}
		}
		else
		{
			// empty password
			decPasswd = "";
		}
		return decPasswd;
	}

	private String encrypt(String password)
	{
		String lenStr;
		int len = password.length();

		// A two-digit length prefix limits passwords to 99 characters; "abc" becomes "03abc"
		// before padding.
		if( len < 10 )
		{
			lenStr = new String( "0" + Integer.toString(len) + password );
		}
		else
		{
			if( len < 100 )
			{
				lenStr = new String( Integer.toString(len) + password );
			}
			else
			{ throw new NullPointerException("Can't handle a password length >= 100"); }
		}

		// pad to at least eight characters
		if( lenStr.length() < 8 )
		{
			StringBuffer buf = new StringBuffer(lenStr);
			while( buf.length() < 8 )
			{ buf.append("*"); }

			lenStr = buf.toString();
		}

		lenStr = strCrypter.encrypt( lenStr );

		return lenStr;
	}


	 /**
  	 * read supported languages of backend system as String ...;...;...
  	 * write them into properties object
  	 *
  	 * @param langs	string representation of supported languages
  	 * @param	useLang		the new language entry to which the properties point
  	 *
  	 * @return properties object
  	 */
  	Properties getLangsAsProp(String langs, String useLang){
		StringTokenizer stTok = new StringTokenizer(langs, ";");
		Properties langsAsProps = new Properties();

		while(stTok.hasMoreTokens()){
  			String lang = stTok.nextToken();

  			if(useLang == null){
  				//language should not be transferred as two character (iso) at the moment
  				langsAsProps.setProperty(lang, lang.toUpperCase());
  			} else {
  				langsAsProps.setProperty(lang, useLang);
  			}
  		}

  		return langsAsProps;
  	}



	/**
	 * Any missing value is logged and null is returned, so the StaticHelpAccess is created with
	 * null parameters.
	 */
	StaticHelpParams getStaticHelpParams(){
        final String thisMethod = "getStaticHelpParams";
		StaticHelpParams stHelpP = null;

		String variant = null;
		String svrname, path;
		String language;

        try{
	    	variant = getInputValue("variant", true);

	    	svrname = getInputValue("svrname", true);
	    	path = getInputValue("path", true);
	    	language = getInputValue("language", true);

		    stHelpP = new StaticHelpParams(variant, svrname, path, language);
        }
		catch(Exception ex){
            log.errorT(trc, "Missing value in plainHtmlhttp element of configuration.");
            trc.catching(thisMethod,ex);
		}
		return stHelpP;
	}
}
