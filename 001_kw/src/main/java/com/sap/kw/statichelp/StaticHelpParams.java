/*
 * Carries the variant, server name, path and language that StaticHelpAccess copies once in its
 * constructor. Setters called afterwards change only this object, not an already built
 * StaticHelpAccess.
 */
package com.sap.kw.statichelp;

public class StaticHelpParams {
	private String variant = null;
	private String svrname = null;
	private String path = null;
	private String language  = null;
	
	public StaticHelpParams(String var, String sname, String helppath, String Lang) {
		variant = var;
		svrname = sname;
		path  = helppath;
		language = Lang;
	} 
	
 public void setVariant(String var){
 	 variant = var;
 }
 public void setSvrName(String servername)	{
 	svrname = servername;
 }
 public void setPath(String urlpath) {
 	 path = urlpath;
 }
 
 public void setLanguage(String lang) {
 	 language = lang;
 }
 
	public String getVariant() {
		return variant;      
	}

	public String getSvrName() {
		return svrname;      
	}
	public String getPath() {
		return path;      
	}
	public String getLanguage() {
		return language;      
	}
	
}
