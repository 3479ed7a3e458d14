package com.sap.kw.access;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic classes describe what kind of data are stored in a node. Every topic class can be linked with template files.
 * 
 */
public class KwTopicClass {
	/**
	 * Technical name, returned unchanged by getTopicClass.
	 */
	private String topicClass;
	private String description;
	private String srcFormat;
	/**
	 * Holds KwAreaTemplate instances in insertion order; duplicates are not rejected.
	 */
	private List templates;
  
	/**
	 * Creates a new topic class.
	 * 
	 * @param topicClass         (KwNodeManager.KW_ATTR_TOPIC_CLASS)
	 * @param description        (KwNodeManager.KW_ATTR_DESCRIPTION)
	 * @param srcFormat          (KwNodeManager.KW_ATTR_SRC_FORMAT)
	 */
	public KwTopicClass(String topicClass, String description, String srcFormat){
		this.topicClass = topicClass;
		this.description = description;
		this.srcFormat = srcFormat;
		this.templates = new ArrayList();
	}
	
	/**
	 * Returns the description of this topic class.
	 * 
	 * @return description
	 */
	public String getDescription(){
		return this.description;
	}
	
	/**
	 * Returns the mimetypes of the source of this topic class.
	 * 
	 * @return srcFormat
	 */
	public String getSrcFormat(){
		return this.srcFormat;
	}
   
	/**
	 * Returns the technical name of this topic class.
	 * 
	 * @return topicClass
	 */
	public String getTopicClass(){
		return this.topicClass;
	}
	
	/**
	 * Returns a list of all template files linked to this topic class.
	 * 
	 * @return KwAreaTemplate[]
	 */
	public KwAreaTemplate[] getTemplates(){
		// Returns a fresh array on each call, so changing the array does not change the linked
		// templates; with no templates it is empty rather than null.
		return (KwAreaTemplate[])this.templates.toArray(new KwAreaTemplate[0]);
	}

	/**
	 * Adds a new template file for this topic class.
	 * 
	 * @param template
	 */
	public void addTemplate(KwAreaTemplate template){
		// A null template is accepted and later appears as a null element in getTemplates.
		this.templates.add(template);
	}  
}
