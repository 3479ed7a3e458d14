/*
 * Holds the language, release, industry, country and template task that make up a KW user context.
 * The values come either from constructor arguments or from the R/3 function named by
 * IWB_IF_USER_CONTEXT_GET, called through XmlR3Func. The setContextAsXml and setCtx methods append
 * name/value rows to a DOM context table, each row an item element with two FIELD children whose
 * NAME attributes are NAME and VALUE. The same fields are exposed as Properties, which back
 * equals, toString, getContextAsQuery and makeKey. hashCode and getContextKey instead concatenate
 * the fields directly.
 */
package com.sap.kw.access;

import com.sap.kw.basics.XmlR3Func;
import com.sap.mw.jco.JCO;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 *
 * The KwContext class provides methods to manage the properties
 * in the context of a KW task. In a KW the following properties need to be
 * part of the context,and the context object provides access to its properties:<br>
 * <UL TYPE="square">
 * <LI>Language
 * <LI>Version
 * <LI>Industry
 * <LI>Country
 * <LI>Template task
 * </UL> 
 * 
 *
 */

public class KwContext extends KwStatics implements Serializable {
	private static final long serialVersionUID = -2661407671469424002L;
// properties to be used as keys within a KW context
	public static final String DISPLAY = 	"DISPLAY";
	/**
	 * PREVIEW and PREVIEW2 are template-task values that setContextAsXmlSrcObj rewrites to RELA
	 * and DISP_RELA when it writes the task row.
	 */
	public static final String PREVIEW = 	"PREVIEW";
	public static final String PREVIEW2 = 	"PREVIEW2";
	public static final String DISP_RELA = 	"DISP_RELA";
	public static final String RELA = 	"RELA";
	public static final String DISP_ATTR = 	"DISP_ATTR";
	/**
	 * Unlike the task values above, this is used as a row name, by setCtxAsXmlTmpKtX.
	 */
	public static final String TMP_KT = 	"TMP_KT";
// member variables
	private String language = null;
	private String release = null;
	/**
	 * Industry and country are set to empty strings rather than null by both constructors and
	 * setNewContext. The XML and equals methods call trim and equals on them directly.
	 */
	private String iwbIndustry = null;
	private String iwbCountry = null;
	private String tmpIwbTask = null;


/**
 *  constructor method
 *
 *  @param language the language key
 *  @param release the KW release
 *  @param iwb_industry the extension key
 *  @param iwb_country the Country (hierarchy)
 *  @param tmpIwbTask the template task, DISPLAY if null or empty
 */
public KwContext(String language,
						String release, String iwb_industry, 
						String iwb_country, String tmpIwbTask) {
	
						
	// Language and release are required here. A null for either fails at once, rather than later
	// in getContextAsProp, because Properties refuses null values.
	if (language == null || release == null) {
		throw new NullPointerException("Context is incomplete") ;
	}	
	// Empty strings instead of null keep the trim and equals calls in the XML and comparison
	// methods from failing.
	if (iwb_industry == null) iwb_industry = "";
	if (iwb_country == null) iwb_country = "";
	
	// An empty task counts as missing, so both null and "" become DISPLAY.
	if (tmpIwbTask == null || tmpIwbTask.length() == 0) {
		tmpIwbTask = DISPLAY;
	}
	
	this.language = language;
	this.release = release;
	this.iwbIndustry = iwb_industry;
	this.iwbCountry = iwb_country;
	this.tmpIwbTask = tmpIwbTask;
								
}


/**
 * constructor that lets the context retrieve its properties on itself through
 * the RFC function IWB_if_user_context_get.
 *   
 * @param jcoClient JCO client to retrieve the context properties from the R/3
 *
 */

public KwContext(String poolName, JCO.Client jcoClient, 
							String userId, String area) 
							throws GeneralSecurityException {
	XmlR3Func r3Func = null;
	
	// A null area is sent to R/3 as an empty string.
	if (area == null) {
		area = "";
	}
	// This check comes before the userId default, which calls jcoClient.getUser().
	if (jcoClient == null) {
		throw new NullPointerException
			("Class KwContext, contructor: JCO client is null!");
	}
	// With no user id, the JCo client's logon user is used as is. A given id is upper-cased, e.g.
	// "abc" becomes "ABC".
	if (userId == null) {
		userId = jcoClient.getUser();
	}
	else {
		userId = userId.toUpperCase();
	}						
	// Builds the call with AREA and USER as inputs. execFunc must run before any output is read.
	r3Func = new XmlR3Func(poolName, jcoClient, IWB_IF_USER_CONTEXT_GET);
	r3Func.setValueInInput(AREA, area);
	r3Func.setValueInInput(USER, userId);					
	
	r3Func.execFunc(jcoClient);

	// Missing or empty outputs fall back to EN for language and 46D for release. Industry and
	// country only have null replaced, so an empty string stays empty.
	language = r3Func.getValueFromOutputAsString("SRC_LANGUAGE");
	if (language == null || language.length() == 0) {
		language = "EN";
	}
	release = r3Func.getValueFromOutputAsString("REL");
	if (release == null || release.length() == 0) {
		release = "46D";
	}
	iwbIndustry = r3Func.getValueFromOutputAsString("EXTENSION");
	if (iwbIndustry == null) iwbIndustry = "";
	
	iwbCountry = r3Func.getValueFromOutputAsString("COUNTRY");
	if (iwbCountry == null) iwbCountry = "";

	// The R/3 call supplies no task, so a context built this way always starts with DISPLAY.
	tmpIwbTask = DISPLAY;
	
}


	/**
	 * Writes the shared language, release, industry and country rows, then a TMP_IWB_TASK row
	 * holding the stored task.
	 */
	public void setContextAsXml(Element contextTable) {

		Document doc = contextTable.getOwnerDocument();
		Text textnode = null;
		
		setContextAsXml(doc, contextTable);
		
		// A task made only of spaces is skipped; the constructors replace only null or empty tasks
		// with DISPLAY.
		if (tmpIwbTask.trim().length() > 0) {
			Element item = doc.createElement("item");
			contextTable.appendChild(item);
			Element field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","NAME");
			textnode = doc.createTextNode(TMP_IWB_TASK);
			field.appendChild(textnode);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","VALUE");
			textnode = doc.createTextNode(tmpIwbTask);
			field.appendChild(textnode);
		}
		
	}

	/**
	 * Rewrites the task row for a source-object read. DISPLAY adds a TMP_PHIO_ROLE=SRC row and
	 * keeps DISPLAY, PREVIEW2 is sent as DISP_RELA, PREVIEW as RELA, and any other task unchanged.
	 * Example: task PREVIEW gives language, release, the non-blank industry and country, then
	 * TMP_IWB_TASK=RELA.
	 */
	public void setContextAsXmlSrcObj(Element contextTable) {

		Document doc = contextTable.getOwnerDocument();
		Text textnode = null;
		String value = tmpIwbTask;
		
		setContextAsXml(doc, contextTable);
		
		
		if (DISPLAY.equals(value)) {

			Element item = doc.createElement("item");
			contextTable.appendChild(item);
			Element field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","NAME");
			textnode = doc.createTextNode(TMP_PHIO_ROLE);
			field.appendChild(textnode);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","VALUE");
			textnode = doc.createTextNode(SRC);
			field.appendChild(textnode);

		}
		else if (PREVIEW2.equals(value)) {
			value = DISP_RELA;
		}
		else if (PREVIEW.equals(value)) {
			value = RELA;
		}
			// Runs for every task value after the branches above; only the written value differs
			// between the cases.
			Element item = doc.createElement("item");
			contextTable.appendChild(item);
			Element field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","NAME");
			textnode = doc.createTextNode(TMP_IWB_TASK);
			field.appendChild(textnode);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","VALUE");
			textnode = doc.createTextNode(value);
			field.appendChild(textnode);
		
	}
	
	/**
	 * Language and release rows are always written, in that order; industry and country follow
	 * only when not blank.
	 */
	private void setContextAsXml (Document doc, Element contextTable) {

		Text textnode = null;

		Element item = doc.createElement("item");
		contextTable.appendChild(item);
		Element field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		textnode = doc.createTextNode(LANGUAGE);
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(language);
		field.appendChild(textnode);
		item = doc.createElement("item");
		contextTable.appendChild(item);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		textnode = doc.createTextNode(RELEASE);
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(release);
		field.appendChild(textnode);
		// Blank values are left out instead of being sent as empty rows.
		if (iwbIndustry.trim().length() > 0) {
			item = doc.createElement("item");
			contextTable.appendChild(item);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","NAME");
			textnode = doc.createTextNode(IWB_INDUSTRY);
			field.appendChild(textnode);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","VALUE");
			textnode = doc.createTextNode(iwbIndustry);
			field.appendChild(textnode);
		}
		if (iwbCountry.trim().length() > 0) {
			item = doc.createElement("item");
			contextTable.appendChild(item);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","NAME");
			textnode = doc.createTextNode(IWB_COUNTRY);
			field.appendChild(textnode);
			field = doc.createElement("FIELD");
			item.appendChild(field);
			field.setAttribute("NAME","VALUE");
			textnode = doc.createTextNode(iwbCountry);
			field.appendChild(textnode);
		}
	}	
	/**
	 * Appends a TMP_USER row after the full context, including its task row; tmpUser is written as
	 * given.
	 */
	public void setCtxAsXmlTmpTaskTmpUser(Element contextTable, String tmpUser) {
		
		setContextAsXml(contextTable);
// add tmp user info
		Document doc = contextTable.getOwnerDocument();
		Element item = doc.createElement("item");
		Element field = doc.createElement("FIELD");
		Text textnode = doc.createTextNode(TMP_USER);
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(tmpUser);
		field.appendChild(textnode);
		contextTable.appendChild(item);
		
	}
	
	
	/**
	 * Writes only the TMP_KT=FLAG_ON row and none of the base context rows, which come from the
	 * other setContextAsXml methods.
	 */
	public void setCtxAsXmlTmpKtX(Element contextTable) {

		Document doc = contextTable.getOwnerDocument();
		Element item = doc.createElement("item");
		Element field = doc.createElement("FIELD");
		Text textnode = doc.createTextNode(TMP_KT);
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(FLAG_ON);
		field.appendChild(textnode);
		contextTable.appendChild(item);
		
	}
	
/**
 * Writes just the TMP_PHIO_ROLE=SRC row, the same row setContextAsXmlSrcObj adds for DISPLAY.
 */
public void setCtxAsXmlTmpPhioRoleSrc(Element contextTable) {
		
		Document doc = contextTable.getOwnerDocument();
		Element item = doc.createElement("item");
		Element field = doc.createElement("FIELD");
		Text textnode = doc.createTextNode(TMP_PHIO_ROLE);
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(SRC);
		field.appendChild(textnode);
		contextTable.appendChild(item);
		
	}	

/**
 * Writes the base rows with the task forced to RELA, then TMP_USER=tmpUser and IWB_STATE=RELEASED.
 * The stored tmpIwbTask is neither read nor changed.
 */
public void setCtxAsXmlTmpIwbTaskRela(Element contextTable, String tmpUser) {
		
		Document doc = contextTable.getOwnerDocument();
		setContextAsXml(doc, contextTable);
		Element item = doc.createElement("item");
		Element field = doc.createElement("FIELD");
		Text textnode = doc.createTextNode(TMP_IWB_TASK);
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(RELA);
		field.appendChild(textnode);
		contextTable.appendChild(item);
// add tmp user info
		item = doc.createElement("item");
		field = doc.createElement("FIELD");
		textnode = doc.createTextNode(TMP_USER);
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode(tmpUser);
		field.appendChild(textnode);
		contextTable.appendChild(item);
// add context information that state of released content is required
		item = doc.createElement("item");
		field = doc.createElement("FIELD");
		textnode = doc.createTextNode("IWB_STATE");
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode("RELEASED");
		field.appendChild(textnode);
		contextTable.appendChild(item);
		
	}	
	
	
/**
 * Writes only the IWB_STATE=RELEASED row, the same final row that setCtxAsXmlTmpIwbTaskRela
 * appends.
 */
public void setCtxAsXmlIwbStateReleased(Element contextTable) {
		
		Document doc = contextTable.getOwnerDocument();
		Element item = doc.createElement("item");
		Element field = doc.createElement("FIELD");
		Text textnode = doc.createTextNode("IWB_STATE");
		item.appendChild(field);
		field.setAttribute("NAME","NAME");
		field.appendChild(textnode);
		field = doc.createElement("FIELD");
		item.appendChild(field);
		field.setAttribute("NAME","VALUE");
		textnode = doc.createTextNode("RELEASED");
		field.appendChild(textnode);
		contextTable.appendChild(item);
		
	}	
	


	/**
	 * A new Properties object is built on each call, so changes to the returned object do not
	 * reach this context.
	 */
	public Properties getContextAsProp() {
		Properties context = getContextAsPropWithoutLang();
		context.setProperty(LANGUAGE, language);
		return context;
	}
	
	
	/**
	 * Properties rejects null values, so release must be non-null here; setNewContext does not
	 * enforce this.
	 */
	public Properties getContextAsPropWithoutLang() {
		Properties context = new Properties();
		context.setProperty(RELEASE, release);
		context.setProperty(TMP_IWB_TASK, tmpIwbTask);
		// The constructors and setNewContext turn null into "", so these keys are normally
		// present, possibly with empty values.
		if (iwbIndustry != null) {
			context.setProperty(IWB_INDUSTRY, iwbIndustry);
		}
		if (iwbCountry != null) {
			context.setProperty(IWB_COUNTRY, iwbCountry);
		}						
		return context;
	}
	
			

/**
 * Rebuilds the whole property set on each call; an unknown name returns null.
 */
public String getContextProperty(String propName) {
	Properties context = getContextAsProp();
	
	return context.getProperty(propName);

}




public String getLanguage() {
	return language;
}

/**
 * Stores the value without the checks or defaults that the constructors and setNewContext apply.
 */
public void setLanguage(String language) {
	this.language = language;
}

/**
*  updates the properties of the user context.
* 
*  @param language the language key
*  @param release the KW release
*  @param iwb_industry the extension key
*  @param iwb_country SAP country key
*  @param tmpIwbTask the template task
 */
public void setNewContext(String language, String release,
					String iwb_industry, String iwb_country, String tmpIwbTask) {
	// Release is taken unchecked, while industry, country and task get the same defaults as the
	// first constructor.
	this.language = language;
	this.release = release;
	// normalized as in the constructor
	this.iwbIndustry = iwb_industry == null ? "" : iwb_industry;
	this.iwbCountry = iwb_country == null ? "" : iwb_country;
	this.tmpIwbTask = tmpIwbTask == null || tmpIwbTask.length() == 0 ? DISPLAY : tmpIwbTask;
}



/**
 * Joins all five fields in a fixed order, so contexts that equals treats as equal hash alike.
 * Different splits also collide, e.g. industry "AB" with country "" and industry "A" with country
 * "B".
 */
public int hashCode() {
	StringBuffer buf = new StringBuffer();
	buf.append(language);
	buf.append(release);
	buf.append(iwbIndustry);
	buf.append(iwbCountry);
	buf.append(tmpIwbTask);
	return buf.toString().hashCode();
}


/**
 *
 * @param obj compare this KwContext with the one obj that is passed.
 */
public boolean equals(Object obj) {
	if (this == obj) {
		return true;
	}
	if (!(obj instanceof KwContext)) {
		return false;
	}
	// Delegates to the typed overload, which compares field by field.
	return equals((KwContext) obj);
}

public boolean equals(KwContext compareContext) {
	boolean isEqual = false;
	Properties cCprops = null;

	// A null argument gives false. Otherwise each field is matched exactly, case included, against
	// the property read back from the other context's Properties.
	if (compareContext != null) {
		cCprops = compareContext.getContextAsProp();
		if ((release.equals(cCprops.getProperty(RELEASE))) &&
			(iwbIndustry.equals(cCprops.getProperty(IWB_INDUSTRY))) &&
			(language.equals(cCprops.getProperty(LANGUAGE))) &&
			(tmpIwbTask.equals(cCprops.getProperty(TMP_IWB_TASK))) &&
			(iwbCountry.equals(cCprops.getProperty(IWB_COUNTRY)))) {
			isEqual = true;
		}
	}
	return isEqual;
	}

	/**
	 *
	 * @param compareContext compare this KwContext with the one that is passed
	 * ignoring the language key.
	 */
public boolean equalsNoLang(KwContext compareContext) {
	boolean isEqual = false;
	Properties cCprops = null;

	if (compareContext != null) {
		// Same comparison without language, so an EN and a DE context with equal release,
		// industry, country and task are equal here.
		cCprops = compareContext.getContextAsPropWithoutLang();
		if ((release.equals(cCprops.getProperty(RELEASE))) &&
			(iwbIndustry.equals(cCprops.getProperty(IWB_INDUSTRY))) &&
			(tmpIwbTask.equals(cCprops.getProperty(TMP_IWB_TASK))) &&
			(iwbCountry.equals(cCprops.getProperty(IWB_COUNTRY)))) {
			isEqual = true;
		}
	}
	return isEqual;
}

public String toString() {
	// Prints the Properties form, whose key order follows Hashtable enumeration and is not fixed.
	return getContextAsProp().toString();
}

/**
 * Returns a query string of the context properties in the format
 * &name1=value1&name2=value2
 */
public String getContextAsQuery() {
	// Empty values are skipped, so a context with empty industry and country yields three
	// &name=value pairs. Pair order follows Properties enumeration, and values are appended
	// without encoding.
	StringBuffer buf = new StringBuffer();
	Properties props = getContextAsProp();
	String name = null, value = null;
	Enumeration names = props.propertyNames();
	
	while (names.hasMoreElements()) {
		name = (String) names.nextElement();
		value = props.getProperty(name);
		if ((value != null) && (value.length() != 0)) {
			buf.append("&");
			buf.append(name);
			buf.append("=");
			buf.append(value);
		}
	}
	return buf.toString();
}


/**
 * Joins the values other than language with no separator, in Properties enumeration order, which
 * the code does not fix.
 */
public String makeKey() {
	Properties ctxtProps = getContextAsPropWithoutLang();
	Enumeration propNames = ctxtProps.propertyNames();
	String name = null;
	StringBuffer buf = new StringBuffer();
	while (propNames.hasMoreElements()) {
		name = (String)propNames.nextElement();
		buf.append(ctxtProps.getProperty(name));
	}

	return buf.toString();
}

/**
 * Unlike makeKey, uses a fixed field order and includes language. Example: industry "", task
 * DISPLAY, release 46D, language EN, country "" gives DISPLAY46DEN.
 */
public String getContextKey() {
	StringBuffer sb = new StringBuffer();
	sb.append(iwbIndustry);
	sb.append(tmpIwbTask);
	sb.append(release);
	sb.append(language);
	sb.append(iwbCountry);
	return sb.toString();
}

} //class KwContext
