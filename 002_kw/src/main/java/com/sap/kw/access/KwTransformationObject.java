package com.sap.kw.access;

/**
 * KwTransformationObject represents a node content as PHIO/XML transformation
 */
public class KwTransformationObject extends KwInfoObject{
	/**
	 * Internet mimetype of the transformation result, not of the stored content.
	 */
	private String resultMimeType;

	/** Creates a transformation object.
	 ** @param objClass content area
	 ** @param objId node key
	 ** @param resultMimeType the mimetype of the result of the transformation
	 */
	public KwTransformationObject( String objClass, String objId, String resultMimeType ) {
		// objClass is the content area and objId is the node key, both kept by KwInfoObject.
		super( objClass, objId );
		this.resultMimeType = resultMimeType;
	}
  
	/**
	 * Returns the internet mimetype of the result of the transformation.
	 * 
	 * @return String  resultMimeType
	 */	
	public String getResultMimeType(){
		return this.resultMimeType;
	}
  
}
