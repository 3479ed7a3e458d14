/*
 * Collects the shared string constants of the web layer: attribute keys for session and context
 * storage, object type suffixes, MIME types, character encodings, request flags and the
 * cache-control max-age setting with its default. The class has no methods or state, so callers
 * read these fields directly, and it is the literal values that must stay consistent with the code
 * that stores or compares them.
 */
package com.sap.kw.actions;

public class ApplConstants {

	static final String rcsId = "ApplConstants: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";
	/* Used keys in HttpSession */
	public static final String CONN_PROPS = "CONN_PROPS";
	public static final String JCO_CLIENT = "JCO_CLIENT";
	/**
	 * ApplConfig.reInit uses the literals "KW_SHELL" and "CONN_PROPS" directly as servlet context
	 * attribute names: it sets both there, and removes "KW_SHELL" for the static help setup.
	 * Changing the value of this field or of CONN_PROPS therefore breaks lookups unless those
	 * literals change too.
	 */
	public static final String KW_SHELL = "KW_SHELL";
	public static final String PHIOACCESS = "PHIOACCESS";
	public static final String USER = "USER";
	/* object types */
	public static final String STRUC = "_SLOIO";
	public static final String SCLASS = "_SCLASS";
	public static final String LOIO = "_LOIO";
	public static final String LCLASS = "_CLASS";
	public static final String PHIO = "_PHIO";
	public static final String PCLASS = "_PCLASS";
	public static final String SEQNUM = "_SEQNUM";
	public static final String COMP = "_COMP";

	public static final String KW_DIRECTORY_CACHE = "KW_DIRECTORY_CACHE";
	public static final String WHEREUSED_LIST = "WHEREUSED_LIST";
	public static final String WHEREUSED_OBJECT = "WHEREUSED_OBJECT";
	public static final String REQUEST_QUERY_STRING = "REQUEST_QUERY_STRING";

	/* MIME Types */
	public final static String MIME_TYPE_OCTET_STREAM = "application/octet-stream";
	public final static String MIME_TYPE_HTML = "text/html";
	public final static String MIME_TYPE_XML = "text/xml";
	public final static String MIME_TYPE_THTML = "text/thtml";
	public final static String MIME_TYPE_CSS = "text/css";
	public final static String MIME_TYPE_KW_DIRECTORY = "application/vnd.SAP-KW.directory";

	/* Default CSS file */
	public static final String CSS_DEFAULT = "jsp/css/style.css";

	/* Area "Training and Certification" */
	public static final String AREA_IWBTRAIN = "iwbtrain";

	/* KW HTTP Access */
	public static final String NOTE_COMP_NAME = "note1.htm";
	public static final String SLIDE_COMP_BASENAME = "img1";
	/**
	 * Both values are standard Java charset names, so they can be passed unchanged to String or
	 * stream constructors that take a charset name.
	 */
	public static final String ENCODING_KW_DEFAULT = "ISO-8859-1";
	public static final String ENCODING_UTF8 = "UTF-8";

	public static final String SRCHRES = "SRCHRES"; // Search
	public static final String HIDETREE = "_HIDETREE";
	public static final String HIDEBANNER = "_HIDEBANNER";
	public static final String SHOWNOTE = "SHOWNOTE";

	public static final String FATAL = "fatal";
	public static final String ERROR = "error";

	// support for iwbdiscovery flatplayer
	public static final String LANGUAGE = "LANGUAGE";
	public static final String RELEASE = "RELEASE";

	// iwb
	public static final String IWB_INDUSTRY = "IWB_INDUSTRY";
	public static final String IWB_COUNTRY = "IWB_COUNTRY";
	public static final String TMP_IWB_TASK = "TMP_IWB_TASK";
	public static final String TMP_USER = "TMP_USER";
	public static final String PREVIEW = "PREVIEW";

	public static final String DISPLAY = "DISPLAY";

	// simple classic search
	public static final String SRCHDOC = "SearchDoc";

	//add key to enable a value for the 'Max-Age' entry in the 'cache-control' header of KW HTTP Access
	public static final String MAX_AGE
		= "com.sap.kw.framework.cacheControlMaxAge";
	//the default value for 'MAX-AGE' is 600
	public static final String MAX_AGE_DEF_VALUE = "600";
}
