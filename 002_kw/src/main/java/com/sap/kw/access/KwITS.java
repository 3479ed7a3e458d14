package com.sap.kw.access;

import com.sap.mw.jco.JCO;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class is used for filling the request fields within the webfrontend
 * if the ITS component is used.
 */

public class KwITS extends KwStatics {

  private String server;
  private String query;
  private String createURL;
  private String editURL;
  private String propertiesURL;

  // Logging
  private static final Location   trc = Location.getLocation(KwITS.class.getName());
  private static final Category   log = Category.getCategory( Category.APPLICATIONS, Logging.CATEGORY);
	
	// --------------------------------------------------------------------------------------------------------------------------------
  // KwITS - class constructor
  // --------------------------------------------------------------------------------------------------------------------------------
  /**
   * Determines the ITS server and builds the query string.
   * If no ITS server is configured, it is retrieved via RFC from the backend.
   * @param poolName - the pool of pooled connections
   * @param jcoClient - a connection
   * @param authUserName - the user name used to retrieve the ITS server
   * @param kwContext - the current context, its entries are added to the query
   * @param props - the ITS properties: its.server, its.path, its.url.create, its.url.edit, its.url.props
   * @param jcoProps - the connection properties added to the query
   * @param thisServer - this server, passed URL-encoded as iksServer if not empty
   */
  public KwITS(String poolName, JCO.Client jcoClient,
							 String authUserName, KwContext kwContext,
               Properties props, Properties jcoProps,
               String thisServer) throws GeneralSecurityException {

    // The three URL prefixes default to "" and are used as given; the get*Query methods append
    // "MODE=..." directly to them.
    this.createURL     = props.getProperty("its.url.create","");
    this.editURL       = props.getProperty("its.url.edit","");
    this.propertiesURL = props.getProperty("its.url.props","");

		this.server = props.getProperty("its.server");
    this.query = "";
		// Without its.server the server comes from the backend via KwGetData and its.path is
		// ignored; with it, its.path is appended as given.
		if (this.server == null){
		  this.server = KwGetData.getItsServer(poolName, jcoClient, authUserName);
    }
		else {
		  this.server += props.getProperty("its.path","");
    }

    Properties p = kwContext.getContextAsProp();
    Enumeration e = p.propertyNames();
    // Context entries are numbered from 1, one CONTEXT-NAME[i]/CONTEXT-VALUE[i] pair per property.
    // Their order follows the Properties enumeration, not insertion order.
    int i = 1;
    while (e.hasMoreElements()){
       String element = (String)e.nextElement();
       this.query += "&CONTEXT-NAME["+i+"]="+URLEncoder.encode(element, StandardCharsets.UTF_8);
       this.query += "&CONTEXT-VALUE["+i+"]="+URLEncoder.encode(p.getProperty(element), StandardCharsets.UTF_8);
       i++;
    }

    
    String value;
		// Each connection property is added only when set; absent keys leave no empty parameter in
		// the query.
		value = jcoProps.getProperty("group");
    if (value != null) this.query += "&~loginGroup="+value;

		value = jcoProps.getProperty("mshost");
    if (value != null) this.query += "&~messageServer="+value;

		value = jcoProps.getProperty("r3name");
    if (value != null) this.query += "&~systemName="+value;

		value = jcoProps.getProperty("ashost");
    if (value != null) this.query += "&~appServer="+value;

		value = jcoProps.getProperty("sysnr");
    if (value != null) this.query += "&~systemNumber="+value;

		value = jcoProps.getProperty("client");
    if (value != null) this.query += "&~client="+value;

		value = jcoProps.getProperty("lang");
    if (value != null) this.query += "&~language="+value;

    // A null or empty thisServer leaves iksServer out entirely.
    if (thisServer != null && thisServer.length() != 0) {
      try {
        this.query += "&iksServer="+URLEncoder.encode(thisServer,"UTF-8");
      }
      catch (UnsupportedEncodingException e1) {
        // Java requires UTF-8 support, so this only logs and goes on without iksServer.
        this.log.errorT(this.trc,">>> KwITS.KwITS: ????? UTF-8 ?????");
      }
    }
    
  }

	// --------------------------------------------------------------------------------------------------------------------------------
  // getServerPath - returns the server
  // --------------------------------------------------------------------------------------------------------------------------------
	public String getServerPath(){
		return this.server;
	}

	// --------------------------------------------------------------------------------------------------------------------------------
  // getServerQuery - returns the query string
  // --------------------------------------------------------------------------------------------------------------------------------
	public String getServerQuery(){
		// The query starts with "&" whenever it is not empty, so callers join it after existing
		// parameters.
		return this.query;
	}


	// --------------------------------------------------------------------------------------------------------------------------------
  // getCreateQuery - URL to create an information object
  // --------------------------------------------------------------------------------------------------------------------------------
  public String getCreateQuery(String class_, String guid_) {
    return this.createURL+"MODE=CREATE"+"&STRUCT-CLASS="+class_+"&STRUCT-OBJID="+guid_;
  }

	// --------------------------------------------------------------------------------------------------------------------------------
  // getEditQuery - URL to edit an information object
  // --------------------------------------------------------------------------------------------------------------------------------
  public String getEditQuery(String class_, String guid_) {
    return this.editURL+"MODE=EDIT"+"&INFOOBJ-CLASS="+class_+"&INFOOBJ-OBJID="+guid_;
  }

	// --------------------------------------------------------------------------------------------------------------------------------
  // getStructEditQuery - URL to edit a structure of information objects
  // --------------------------------------------------------------------------------------------------------------------------------
  public String getStructEditQuery(String class_, String guid_) {
    return this.editURL+"MODE=SEDIT"+"&INFOOBJ-CLASS="+class_+"&INFOOBJ-OBJID="+guid_;
  }

	// --------------------------------------------------------------------------------------------------------------------------------
  // getPropertiesQuery - URL to edit the properties of an information object
  // --------------------------------------------------------------------------------------------------------------------------------
  public String getPropertiesQuery(String iClass_, String iGuid_, String sClass_, String sGuid_) {
    String query = this.propertiesURL+"MODE=ATTR"+"&INFOOBJ-CLASS="+iClass_+"&INFOOBJ-OBJID="+iGuid_;
    // The structure part is added only when both class and id are given; a single null drops both.
    if (sClass_ != null && sGuid_ != null) query += "&STRUCT-CLASS="+sClass_+"&STRUCT-OBJID="+sGuid_;
    return query;
  }


}
