/*
 * Stores the JCo client and user context given to the constructor in private fields and defines no
 * other behavior.
 */
package com.sap.kw.access;

import com.sap.mw.jco.JCO;

/**
 *
 *  KwContent: nothing defined yet!
 *
 */
 
public class KwContent extends KwStatics {
	private JCO.Client jcoClient = null;
	private KwContext userContext = null;

	
public KwContent(JCO.Client jcoClient, KwContext userContext) {

	this.jcoClient = jcoClient;
	this.userContext = userContext;

}

}//class KwContent
