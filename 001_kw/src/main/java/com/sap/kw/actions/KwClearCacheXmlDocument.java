package com.sap.kw.actions;

import com.sap.kw.access.KwShell;

import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Element;

public class KwClearCacheXmlDocument extends KwXmlDocument {

	public KwClearCacheXmlDocument()
	{
		super();
	}
	/**
	 * put the information about the structure cache into the xml file
	 */
	
	public void setStructCacheInfo(KwShell kwShell)
	{
		String cacheAsQuery = null;		
		Properties cacheAsProp = null;		
		Enumeration propNames = null;
		String name = null;
		String value = null;
		
		Element cacheElem = null;
		cacheAsProp = kwShell.getCacheProp();
        cacheAsQuery = kwShell.getCacheQuery();
        cacheElem = (Element)document.getElementsByTagName("cache").item(0);
		// The whole cache is also stored as one query string, and each property becomes its own
		// attribute. Names must be valid XML attribute names.
		cacheElem.setAttribute("asQuery",cacheAsQuery);
        
		// now  set the attributes for the properties of the cache
		propNames = cacheAsProp.propertyNames();
	    while(propNames.hasMoreElements())
        {
        	name  = (String)propNames.nextElement();
        	value = cacheAsProp.getProperty(name);           
            cacheElem.setAttribute(name ,  value);
        }
	}
}
