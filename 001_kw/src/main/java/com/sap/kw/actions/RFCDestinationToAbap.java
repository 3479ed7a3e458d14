/*
 * Resolves SAP JCo connection properties for a named RFC destination through the destination
 * service found by JNDI lookup, or loads them from a stream as a fallback. getDestination returns
 * null when the name is null or empty, when the lookup fails, or when the destination yields no
 * properties; its exceptions are logged at debug level and not rethrown. When properties are
 * found, a "lang" entry is added, copied from "jco.client.lang" or set to "EN". The JNDI context
 * is closed in the finally block whenever one was created.
 */
package com.sap.kw.actions;

import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class RFCDestinationToAbap{

	private static final Location trc = Location.getLocation (RFCDestinationToAbap.class.getName());
	
    public RFCDestinationToAbap() {
    }
    
	public Properties getDestination( String nameOfDestination ){
    	
		Properties						connParams	= null;
		DestinationService				dstService	= null;
		Context							ctx			= null;
		
		try {
			if( nameOfDestination != null && nameOfDestination.length() != 0 ) {
				ctx			= new InitialContext();
				trc.debugT("RFCDestinationToAbap, getDestination: ctx  ...!");
				dstService	= (DestinationService) ctx.lookup ("tc~sec~destinations~service");
				if( dstService != null ) {
					trc.debugT("RFCDestinationToAbap, getDestination: dstService  ...!");
					RFCDestination	rfcDestination = null;
					try {
						// A failed lookup of the named "RFC" destination is logged and treated
						// like a missing one, so the method returns null instead of throwing.
						rfcDestination = (RFCDestination) dstService.getDestination( "RFC", nameOfDestination );
					} catch (Exception ex) {
						trc.debugT("RFCDestinationToAbap, getDestination: dstService.getDestination throws exception  ...!");
						trc.debugT("RFCDestinationToAbap, getDestination: exception message: " + ex.getMessage() );	
						rfcDestination = null;
					}
					if( rfcDestination != null )	{
						connParams	= rfcDestination.getJCoProperties();
						if( connParams != null ) {
							// Example: with jco.client.lang=DE the result also holds lang=DE;
							// without that key, lang=EN is added.
							String lang = connParams.getProperty("jco.client.lang");
							if( lang == null ) {
								connParams.setProperty("lang", "EN");
							} else {
								connParams.setProperty("lang", lang);
							}
						}
					}
				}
			} else {
				trc.debugT("RFCDestinationToAbap, getDestination: No name of destinantion ...!");			
			}
		}
		catch (Exception ex) {
			trc.debugT("RFCDestinationToAbap, getDestination: exception  catched ...!");
			trc.debugT("RFCDestinationToAbap, getDestination: exception message: " + ex.getMessage() );	
		}
		finally {
			try {
				// ctx stays null for an empty name or a failed InitialContext, so nothing is
				// closed then.
				if( ctx != null ) ctx.close();
			} catch (Exception ex) {
				trc.debugT("RFCDestinationToAbap, getDestination: exception message: " + ex.getMessage() );
			}
		}

		return connParams;
	}
    

	public Properties getFallBackDestination( InputStream is ) throws IOException {

		Properties	connParams	= new Properties ();
		
		// Any IOException from reading reaches the caller, and the stream is not closed here, so
		// the caller must close it.
		connParams.load( is );
		
		return connParams;
	}
	
    
}
