package com.sap.kw.access;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for easier handling of Kw Info layouts
 * This class holds information about areas and their specific IWB framesets.
 */
public class KwLayout {
	private Map areas = null;
	private Map classes = null;

	/** Constructor
	 */
	public KwLayout() {
		areas = new HashMap();
		classes = new HashMap();
	}
	/** Adds a layout-entities for a specific area
	 * @param areaName area guid
	 * @param layout area-layout
	 */
	public void addAreaLayout(String areaName, KwLayoutInfo layout) { 
		areas.put(areaName,layout);
	}
	/** Adds a layout-entities for a specific class
	 * @param className class guid
	 * @param layout class-layout
	 */
	public void addClassLayout(String className, KwLayoutInfo layout) {
		// This writes into areas, not classes, so class and area layouts share one map and an
		// equal key from one overwrites the other.
		areas.put(className,layout);
	}
	/** Gets the layout of a specific class/area combination.
	 * Order of search is class-area
	 * @param className class guid
	 * @param areaName area guid
	 * @return KwLayoutInfo of the first matching class/area in layout, null if none found!
	 */
	public KwLayoutInfo getEffectiveLayout(String className, String areaName) {
		KwLayoutInfo layout = null;
		KwLayoutInfo classLayout = null;
		KwLayoutInfo areaLayout = null;
				
		// Both lookups read the shared map, so a name stored by either add method is found here.
		if (className != null) classLayout = (KwLayoutInfo) this.areas.get(className);
		if (areaName != null) areaLayout = (KwLayoutInfo) this.areas.get(areaName);
		
		// there could be layouts, classLayout has precedence over areaLayout
		if (classLayout != null || areaLayout != null) {
			// store intermediate result
			String iwb_frameset_class = null;
			String iwb_frameset_objid = null;
			String iwb_stylesheet_class = null;
			String iwb_stylesheet_objid = null;
			
			// first set to class layout
			if (classLayout != null) {
				iwb_frameset_class = classLayout.getIwb_frameset_class();
				iwb_frameset_objid = classLayout.getIwb_frameset_objid();
				iwb_stylesheet_class = classLayout.getIwb_stylesheet_class();
				iwb_stylesheet_objid = classLayout.getIwb_stylesheet_objid();
			}
			// then for each empty value in class layout: take the area layout value
			if (areaLayout != null) {
				// Fields are merged one by one: a null or "" class value takes the area value. For
				// example, class frameset "" with area frameset "F" gives "F".
				if (iwb_frameset_class == null || iwb_frameset_class.length() == 0) iwb_frameset_class = areaLayout.getIwb_frameset_class();
				if (iwb_frameset_objid == null || iwb_frameset_objid.length() == 0) iwb_frameset_objid = areaLayout.getIwb_frameset_objid();
				if (iwb_stylesheet_class == null || iwb_stylesheet_class.length() == 0) iwb_stylesheet_class = areaLayout.getIwb_stylesheet_class();
				if (iwb_stylesheet_objid == null || iwb_stylesheet_objid.length() == 0) iwb_stylesheet_objid = areaLayout.getIwb_stylesheet_objid();												
			}
			// for return, create new KwLayoutInfo
			layout = new KwLayoutInfo(iwb_frameset_class, iwb_frameset_objid, iwb_stylesheet_class, iwb_stylesheet_objid);
		}
		// Null only when neither name matched; otherwise individual fields may still be null.
		return layout;
	}	
}
