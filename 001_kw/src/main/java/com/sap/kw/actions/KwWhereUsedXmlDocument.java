/*
 * Appends one "whereUsedItem" element per entry of a where-used list to the first
 * "whereUsedResults" element of the inherited document, storing each entry's structure and content
 * class and ID and its description as attributes; children already there are kept.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwInfoObject;
import com.sap.kw.access.KwWhereUsedList;

import org.w3c.dom.Element;

/**
 * This class provides the methods to support the preparation of the XML 
 * where-used result pages.
 * 
 */

public class KwWhereUsedXmlDocument extends KwXmlDocument {

	/**
	 * This method adds the where-used items to the "whereUsedResults" element
	 * of the XML document.
	 * 
	 */
	public void setWhereUsedItems(KwWhereUsedList whereused) {

		// Null when the document has no such element; the guard below then adds nothing.
		Element wuResults = (Element) document.getElementsByTagName("whereUsedResults").item(0);
		
		if (whereused != null) {
			if (whereused.getLength() > 0) {
				if (wuResults != null) {
					
					int len = whereused.getLength();
					
					for (int i = 0; i < len; i++)
					{
						String description = whereused.getStructDescription(i);
						description = TextToBeParsed.convertControlChars(description);
						KwInfoObject structure = whereused.getStrucObject(i);
						String strucClass = structure.getObjClass(); 
						String struc = structure.getObjId();
						KwInfoObject content = whereused.getContentObject(i);
						String loioClass = content.getObjClass();
						String loio = content.getObjId();
						Element elem = document.createElement("whereUsedItem");
						// The index is one-based, so the entry at i = 0 gets "1".
						elem.setAttribute("index", Integer.toString(i + 1));
						elem.setAttribute("strucId", struc);
						elem.setAttribute("strucClass", strucClass);
						elem.setAttribute("contentId", loio);
						elem.setAttribute("contentClass", loioClass);
						elem.setAttribute("description", description);
						wuResults.appendChild(elem);
					}
				}
			}
		}
	}
}
