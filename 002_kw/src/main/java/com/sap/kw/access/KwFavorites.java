/*
 * Builds a user's favorites tree through JCO function calls. The constructor runs the area query
 * once and keeps the area names. Each getFavoritesAsKwNodes call then runs the user-context
 * function once per stored area, on the client given to the constructor, and turns the favorites
 * table into navigation nodes. The result holds one top node per area that has favorites, with one
 * child per favorite.
 */
package com.sap.kw.access;

import com.sap.kw.basics.DOMUtil;
import com.sap.kw.jco.JcoXml;
import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KwFavorites extends KwStatics{
	
	private List areaList = null;
	private KwProperties kwProps;
	private JCO.Client jcoClient = null;
	private KwObjectClass objectClass = null;
	
	public KwFavorites (String poolName, JCO.Client jcoClient, KwProperties kwProps, 
			            KwObjectClass objectClass) throws GeneralSecurityException
	{
		if (jcoClient == null)
			throw new NullPointerException("Class KwFavorites, contructor: JCO client is null!");
		
		this.kwProps = kwProps;
		this.jcoClient = jcoClient;
		this.objectClass = objectClass;
		
		// get the areas
		Document areas = JcoXml.getImport(poolName, jcoClient, SIW_AREA_GET);
		// The import document is executed in place, so the AREAS table is then read from that same
		// document.
		JcoXml.execFunc(poolName, jcoClient, areas);
		Element tableAreas = JcoXml.getTableElement(areas, AREAS);
		
		// extract the areas
		List itemList = DOMUtil.getChildElements(tableAreas, "item");
		this.areaList = new ArrayList(itemList.size());
		Element areaElem;
		String area;
		for (Iterator itr = itemList.iterator(); itr.hasNext();) {
			areaElem = (Element) itr.next();
			area = JcoXml.getFieldValueFromItem(areaElem, AREA);
			this.areaList.add(area);
		}
				
		for (Iterator itr = areaList.iterator(); itr.hasNext();) {
			area = (String) itr.next();
		}
	}
	
	public List getFavoritesAsKwNodes(String poolName, String user) throws GeneralSecurityException
	{
		KwNavigation areaNode = null;
		KwNavigation favNode = null;
		ArrayList favList = new ArrayList();
		Iterator itr = this.areaList.iterator();
		Iterator itrItem = null;
		List itemList = null;
		Document favDoc = null;
		Element folderTab = null;
		Element folderElem = null;
		String objId = null;
		String objClass = null;
		String area = null;
		
		
		if (user == null) 
			throw new NullPointerException("KwFavorites, getFavoritesAsKwNodes; user is null");
		
		while (itr.hasNext()) {
			// A fresh import document is taken for each area, because each call fills its document
			// with that area's input fields and result table.
			favDoc = JcoXml.getImport(poolName, jcoClient, IWB_IF_USER_CONTEXT_GET);
			//get the area
			area = (String) itr.next();
			JcoXml.setFieldInInput(favDoc, AREA, area);
			JcoXml.setFieldInInput(favDoc, "USER", user);
			JcoXml.execFunc(poolName, jcoClient, favDoc);
			folderTab = JcoXml.getTableElement(favDoc, FOLDER_FAVORITES);
			itemList = DOMUtil.getChildElements(folderTab, "item");
			// Areas without favorites get no node, so the returned list can be shorter than the
			// area list.
			if (itemList.size() > 0) {
				// create a node for the area
				areaNode = new KwNavigation (IWB0NOD, area, null, -1);
				favList.add(areaNode);
				// process the favorites in the area
				for(itrItem = itemList.iterator(); itrItem.hasNext();) {
					folderElem = (Element) itrItem.next();
					objId = JcoXml.getFieldValueFromItem(folderElem, OBJID);
					objClass = JcoXml.getFieldValueFromItem(folderElem, CLASS);
					// Each favorite node gets the area node as its parent and is also added to it
					// as a child, so the link goes both ways.
					favNode = new KwNavigation (objClass, objId, areaNode, -1);
					areaNode.addChild(favNode);
				}
			}
		}
		favList.trimToSize();
		
		return favList;
	}

}
