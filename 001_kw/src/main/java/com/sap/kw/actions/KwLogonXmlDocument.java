/*
 * Puts the initial URL into the logon document's initialURL element as CDATA.
 */
package com.sap.kw.actions;

import org.w3c.dom.Element;

public class KwLogonXmlDocument extends KwXmlDocument {

	public KwLogonXmlDocument()
	{
		super();
	}
	public void setInitialURL(String url)
	{
		if (url != null)
		{
		    Element contentElem = (Element)document.getElementsByTagName("initialURL").item(0);
		    // Appends, so each non-null call adds one more CDATA section.
		    contentElem.appendChild(document.createCDATASection(url));
		}
	}
}
