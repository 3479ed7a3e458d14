package com.sap.kw.access;

import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.Hashtable;
import java.util.List;

/**
 *
 * The KwCtxtInfos contain the values for the properties of context information
 * of a KwContext object for all languages in the release
 *
 */
 
 public class KwCtxtInfos extends KwStatics {

/**
 * Maps each language to its KwCtxtInfo; one back-end lookup is made per language when the object
 * is built.
 */
private Hashtable ctxtInfos = null;			// the context infos for each language in a hash table
											// with the language as key


public KwCtxtInfos(String poolName, JCO.Client jcoClient, List langs)
											throws GeneralSecurityException	 {
	String lang = null;
	int size = langs.size();
	KwCtxtInfo kwCInfo = null;

	ctxtInfos = new Hashtable(size);
// instantiate the context info objects in a loop over the languages			
	for (int i = 0; i < size; i++) {
		lang = (String) langs.get(i);
		kwCInfo = KwGetData.getCtxtInfo(poolName, jcoClient, lang);
// put the context info into the hashtables
		ctxtInfos.put(lang, kwCInfo);
	}
}

/**
 * An unloaded language gives null, while an unknown property name throws from KwCtxtInfo.
 */
public List get(String language, String propName) {
	KwCtxtInfo kwCInfo = (KwCtxtInfo)ctxtInfos.get(language);
	List list = null;
	if (kwCInfo != null) {
		list = kwCInfo.get(propName);
	}
	return list;
	
}


/**
 * Fetches only when the language is absent, so an existing entry is never refreshed.
 */
public void load(String poolName, JCO.Client jcoClient, String language)
											throws GeneralSecurityException {

	KwCtxtInfo kwCInfo = (KwCtxtInfo)ctxtInfos.get(language);
	if (kwCInfo == null) {
		kwCInfo = KwGetData.getCtxtInfo(poolName, jcoClient, language);
		ctxtInfos.put(language, kwCInfo);	
	}
}



}//class KwCtxtInfos
