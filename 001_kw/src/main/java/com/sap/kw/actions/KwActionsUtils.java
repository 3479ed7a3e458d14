package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwDirectory;
import com.sap.kw.access.KwShell;
import com.sap.kw.access.KwStatics;
import com.sap.kw.access.KwTransformationObject;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.kpro.PhioAccess;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class KwActionsUtils {
   
	static final String rcsId="LogonAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";
	
	private static final Location trc = Location.getLocation(KwActionsUtils.class.getName());
	private static final Category log =
        Category.getCategory(Category.APPLICATIONS, Logging.CATEGORY);

    /**
     * Delegates to KwQueryUtil.
     */
    public static String getQueryValue(String qString, String name, boolean ignoreCase){
    	return KwQueryUtil.getQueryValue(qString, name, ignoreCase);
    }
    
    /**
     * Factory method for the {@link PhioAccess}.
     * 
     *
     * @param kwShell reference to the KwShell
     * @param user id of the current user
     * @param objClass the object class to fetch
     * @param loio the loio to fetch
     * @param kwContext properties representing the KW-Context 
     * @return the {@link PhioAccess} object
     * @throws GeneralSecurityException 
     */

    public static PhioAccess getPhioAccess(
            KwShell kwShell,
            String user, 
            String objClass, 
            String loio, 
            Properties kwContext) 
            throws GeneralSecurityException {
            	
                // Sets a global access mode on PhioAccess before each access is created. This
                // affects every later PhioAccess in the JVM.
                PhioAccess.setAccessMode(PhioAccess.HTTP_ACCESS);

		return kwShell.getPhioAccess(user, loio, objClass, kwContext);
    }
            
	/**
	 * Check on PhioAccess 
	 *  
	 * @param phioAcc a PhioAccess object
	 * @param messages receives an error message if the check fails
	 * @return <code>true</code> if a prim component was found
	 */
    public static boolean checkPhioAccess(PhioAccess phioAcc, ActionMessages messages) {
    	String thisMethod = "checkPhioAccess";
    	
    	ActionMessage am = null;
    	
        String comp = null;
        boolean primFound = false;
        String [] comps = phioAcc.getComponents();
        // When there are no components, this returns false with a content-get failure message.
        if (comps == null || comps.length == 0) {
        	am = new ActionMessage("actions", ActionMessage.FATAL, "error.contentGet.failed");
        }
        else {
        	//check if we can get an InputStream for the prim component
        	if (comps.length == 1) {
        		comp = comps[0];
        		primFound = true;
        	}
        	else {
        		
        		// The loop stops at the first component marked "prim", so comp keeps that
        		// component's name.
        		for (int i=0; i < comps.length && !primFound; i++) {
        			comp = comps[i];
        			try {
						String propStr = phioAcc.getCompProperty(comp);
						if ("prim".equalsIgnoreCase(propStr)) {
							primFound = true;
						}
        			}
        			catch (IOException ioEx) {
        				trc.debugT("PhioAccess: no component properties");
        				trc.catching(thisMethod, ioEx);
					}
        		}
        	}
        	
        	if (!primFound) {
        		// no prim component found ...apply sampling here is not reliable
        		// try *.htm(l)
        		comp = comps[0];
        		String lowCasedComp = comp.toLowerCase();
        		if (lowCasedComp.endsWith("htm") || lowCasedComp.endsWith("html")) {
        			primFound = true;
        		}
        		else {
                	am = new ActionMessage("actions", ActionMessage.FATAL, "error.contentGet.prim");
        		}
        	}
        	
        	if (primFound) {
            	try { 
            		// The stream is opened as a check only and closed again.
            		phioAcc.getInputStream(comp).close();
            	}
            	catch (Exception ex) {
            		trc.catching(thisMethod, ex);
                	am = new ActionMessage("actions", ActionMessage.FATAL, "error.contentGet.inputStream");
            	}
            }
        }
        
        
        // At most one message is added; a later failure replaces an earlier one.
        if (am != null) {
        	messages.addMessage(am);
        }
        
        return primFound;
    }

	/**
	 * A null comp means the prim component. Returns null if none is found or opening fails; the
	 * caller must close the stream.
	 */
	public static InputStream getInputStream(PhioAccess phioAcc, String comp) {
		InputStream is = null;
		if (comp == null) comp = getPrimComponent(phioAcc);
		if (comp != null) {
			try { 
				is = phioAcc.getInputStream(comp);
        	}
			catch (Exception ex) {
				trc.catching("getInputStream", ex);
				is = null;
			}
		}
		
		return is;
	}

	/**
	 * Follows the same rules as checkPhioAccess but opens no stream, and returns null when no prim
	 * component is found.
	 */
	public static String getPrimComponent (PhioAccess phioAcc) {
		String comp = null;
		String primComp = null;
		String [] comps = phioAcc.getComponents();
		if (comps != null && comps.length != 0) {
			//determine the prim component 
        	if (comps.length == 1) {
        		primComp = comps[0];
        	}
        	else {
        		for (int i=0; i < comps.length && primComp == null; i++) {
        			comp = comps[i];
        			try {
						String propStr = phioAcc.getCompProperty(comp);
						if ("prim".equalsIgnoreCase(propStr)) {
							primComp = comp;
						}
        			}
        			catch (IOException ioEx) {
        				trc.debugT("PhioAccess: no component properties");
        				trc.catching("getPrimComponent", ioEx);
					}
        		}
        	}

        	if (primComp == null) {
	    		// no prim component found ...apply sampling here is not reliable
        		// take the first one (*.htm(l))
        		comp = comps[0];
        		String lowCasedComp = comp.toLowerCase();
        		if (lowCasedComp.endsWith("htm") || lowCasedComp.endsWith("html")) {
        			primComp = comp;
        		}
        	}
        }
		
		return primComp;
	}
	
	public static KwContext getContextFromQuery(String query) {
		 return KwQueryUtil.getContextFromQuery(query);
		
	}
	
	/**
	 * Checks if the current user is an anonymous user.
	 * 
	 * @param user
	 * @return <code>true</code> if the user is an anonymous user
	 */
    public static boolean isAnonym(String user) {
        // A case-sensitive prefix test: "anonymous" matches, "Anonym" does not.
        return (user != null && user.startsWith("anonym"));
    }
    
    /**
     * Returns the raw source of any learning object.
     * 
     * @param kwQuery {@link KwHttpRequest}
     * @param response {@link HttpServletResponse}
     * @param session {@link HttpSession}
     * 
     * @return next page to go after request is complete
     */

    public static String displayRawSource(String loioId,
    		String loioClass, 
    		String comp,
    		KwUserSession userSession, 
    		KwHttpRequest kwQuery, 
    		KwShell kwShell, 
    		ActionMessages messages,
    		HttpServletResponse response, 
    		HttpSession session,
    		String cacheControlMaxAge )
    						throws GeneralSecurityException{
    	// Every failure path returns this page after adding a message; success returns "none".
    	String nextPage = "error.sap";
    	
        KwContext context = KwQueryUtil.getContext(kwQuery, kwShell, userSession.getId());
        Properties propContext = context.getContextAsProp();
        
        //set role to prevent KWShell from returning phios which are not prim components 
        propContext.setProperty(KwStatics.TMP_PHIO_ROLE, KwStatics.SRC);
    	
        String userName = userSession.getUser();
        propContext.put(KwStatics.TMP_USER, userName);
    	
    	String id = userSession.getId();
        PhioAccess phioAcc = 
            getPhioAccess(
                kwShell,
                id,
                loioClass, 
                loioId, 
                propContext);
            
        if (phioAcc == null || !checkPhioAccess(phioAcc, messages)) {
            messages.addMessage(
                new ActionMessage(
                    "actions",
                    ActionMessage.WARNING,
                    "error.contentGet.failed"));
            return nextPage;
        }

        // When comp is null, the prim component is used; it is null only if checkPhioAccess found
        // one but getPrimComponent did not.
        String primComp = getPrimComponent(phioAcc);
        
        if (comp == null) {
        	comp = primComp;
        }
        
        String mimeType = "application/octet-stream";
        
        // If the mime type is missing or unreadable, the octet-stream default is kept.
        try {
        	mimeType = phioAcc.getCompMimetype(comp).trim();
        } catch (Exception ex) {
        }
                
        // Write the content; report an error if that fails
        if (!writeRawContent(phioAcc, comp,mimeType,response, cacheControlMaxAge)){
           	messages.addMessage(
           	new ActionMessage(
           	"actions",
           	ActionMessage.WARNING,
           	"error.contentGet.failed"));
           	return nextPage;   
        } 
        
        return "none";  
    }
    
    /**
     * Returns phio content. 
     * 
     * @param kwQuery {@link KwHttpRequest}
     * @param response {@link HttpServletResponse}
     * @param session {@link HttpSession}
     * 
     * @return next page to go after request is complete
     */
    public static String displayPhioContent(String loioId,
    										String loioClass, 
    										String comp,
    										int seqNum,
    										KwUserSession userSession, 
    										KwHttpRequest kwQuery, 
    										KwShell kwShell, 
    										ActionMessages messages,
    										HttpServletResponse response, 
    										HttpSession session,
    										String cacheControlMaxAge )
    						throws GeneralSecurityException{
    	String nextPage = "error.sap";
    	
        // Both the id and the class are required; the original query string goes into the message.
        if (loioId == null || loioClass == null) {
        	messages.addMessage(
                new ActionMessage(
                    "actions",
                    ActionMessage.ERROR,
                    "error.contentGet.query",
                    kwQuery.getOrigQueryString()));
            return nextPage;          
        }
              
        KwContext context = KwQueryUtil.getContext(kwQuery, kwShell, userSession.getId());
        Properties propContext = context.getContextAsProp();
        
    	String userName = userSession.getUser();
        propContext.put(KwStatics.TMP_USER, userName);
    	
    	String id = userSession.getId();
        PhioAccess phioAcc = 
            getPhioAccess(
                kwShell,
                id,
                loioClass, 
                loioId, 
                propContext);
            
        if (phioAcc == null || !checkPhioAccess(phioAcc, messages)) {
            messages.addMessage(
                new ActionMessage(
                    "actions",
                    ActionMessage.WARNING,
                    "error.contentGet.failed"));
            return nextPage;
        }

        String primComp = getPrimComponent(phioAcc);
        
        if (comp == null) {
        	comp = primComp;
        }
        
        boolean showNote = KwQueryUtil.getShowNote(kwQuery, session);
        
        // Retrieve the note content when needed
        if (showNote) {
        	// A requested note is shown only if the area supports notes and the note component
        	// exists.
        	showNote = isNoteAvailable(kwShell, phioAcc);
        }
        
        if (showNote) {
        	kwQuery.setShowNote("yes");
        }
        else {
        	kwQuery.removeParameter("SHOWNOTE");
        }

        kwQuery.setContentId(loioId);
        kwQuery.setContentClass(loioClass);
        kwQuery.setSeqNum(seqNum);
        
        String mimeType = "application/octet-stream";
        
        try {
        	mimeType = phioAcc.getCompMimetype(comp).trim();
        } catch (Exception ex) {
        }
        
        boolean success = false;
        boolean forward = false;
        
        // Sets no-cache headers first. For raw content, writeRawContent later overwrites
        // Cache-Control with a max-age.
        KwActionsUtils.setNoCacheHeader(response);
        
        
        // Parameters such as "; charset" and the case do not count.
        if (onlyMimeType(mimeType).equals("text/html")) {
        	String html = getPhioAccessHtml(phioAcc, comp, kwQuery, userSession, kwShell, messages, showNote, true, false, true, true, ActionsConstants.GET_CONTENT.substring(1) + ".sap");
        	if (html != null) {
        		success = writeHtml(html, response);
        	}
        }
        else if ( onlyMimeType(mimeType).equals("text/xml") || (comp.equals(primComp) && kwShell.hasXmlContent(loioClass)) ) {
        	String html = getPhioAccessHtml(phioAcc, comp, kwQuery, userSession, kwShell, messages, showNote, true, false, true, true, ActionsConstants.GET_CONTENT.substring(1) + ".sap");
        	if (html != null) {
        		success = writeHtml(html, response);
        	}
        	else {
        		success = writeRawContent(phioAcc, comp, mimeType, response, cacheControlMaxAge);
        	}
        }
        else {
        	if (isParsedMimetype(mimeType)) {
	        	String content = getParsedContent(phioAcc, comp, kwQuery, userSession, kwShell, messages, showNote, true, false, true, true, ActionsConstants.GET_CONTENT.substring(1) + ".sap", mimeType);
	        	if (content != null) {
	        		success = writeParsedContent(content, mimeType, response);
	        	}
        	}
        	else if  (comp.equals(primComp) && kwShell.isDirectory(loioClass)) {
            		kwQuery.setHideTree("yes");
            		nextPage = ActionsConstants.CONTENTSHOW.substring(1) + ".sap";
            		success = true;
            		forward = true;
            }
        	else if  (comp.equals(primComp) && KwShell.isStruct(loioClass)) {
            		kwQuery.setStrucId(loioId);
            		kwQuery.setStrucClass(loioClass);
            		kwQuery.setSeqNum(0);
            		kwQuery.setHideTree("no");
            		// Removes the content ids so the tree page opens the structure itself.
            		kwQuery.removeParameter("_LOIO");
            		kwQuery.removeParameter("_CLASS");
            		nextPage = ActionsConstants.NAVTREEOPEN.substring(1) + ".sap";
            		success = true;
            		forward = true;
            }
       		else {
	        	success = writeRawContent(phioAcc, comp, mimeType, response, cacheControlMaxAge);
        	}
        }
        
        // On success the PhioAccess is stored in the session for follow-up requests.
        if ( !(success || forward) ) {
        	log.errorT(trc, "Error getting info object or writing to the servlet output stream");
        	messages.addMessage(
	        	    new ActionMessage(
	        	        "actions",
	        	        ActionMessage.WARNING,
	        	        "error.contentGet.failed"));
        } else {
        	session.setAttribute("PHIOACCESS", phioAcc);
        	if (!forward) {
        		nextPage="none"; 
        	}
        }
        return nextPage;        
    }
    


	/**
	 * Transforms PhioContent into HTML.
	 * 
	 * @param phioAcc
	 * @param kwQuery
	 * @param userSession
	 * @param kwShell
	 * @param messages
	 * @param showNote
	 * @param allowFrameset
	 * @return
	 * @throws GeneralSecurityException
	 */
	public static String getPhioAccessHtml(PhioAccess phioAcc, KwHttpRequest kwQuery, KwUserSession userSession, KwShell kwShell, ActionMessages messages, boolean showNote, boolean allowFrameset) throws GeneralSecurityException {
		return getPhioAccessHtml(phioAcc, null, kwQuery, userSession, kwShell, messages, showNote, allowFrameset, true, true, true, null);
	}
	/**
	 * Transforms PhioContent into HTML.
	 * 
	 * @param phioAcc
	 * @param comp
	 * @param kwQuery
	 * @param userSession
	 * @param kwShell
	 * @param messages
	 * @param showNote
	 * @param allowFrameset
	 * @param bodyOnly
	 * @param convertLinks
	 * @param assembleIfXML
	 * @param linkHandler
	 * 
	 * @return
	 * @throws GeneralSecurityException
	 */
	public static String getPhioAccessHtml(PhioAccess phioAcc, String comp, KwHttpRequest kwQuery, KwUserSession userSession, KwShell kwShell, ActionMessages messages, boolean showNote, boolean allowFrameset, boolean bodyOnly, boolean convertLinks, boolean assembleIfXML, String linkHandler) throws GeneralSecurityException {
		String htmlOut = null;
		
		// get the path of the slide component
		String compNameOfSlide =getCompNameOfSlide(phioAcc, "img1");

		// The slide name is looked up before any content is read, because getCompNameOfSlide also
		// throws when the component list is null.
		String htmlIn = getRawPhioHtml(phioAcc, comp, kwQuery, userSession, kwShell, messages, showNote, assembleIfXML);
		if (htmlIn != null) {
			String loio = phioAcc.getLoioObjId();
			String loioClass = phioAcc.getLoioObjCl();

			TextToBeParsed parser = new TextToBeParsed(loio, loioClass);
			parser.setUserId(userSession.getId());
			htmlOut =  adjustHtml(htmlIn, parser, kwQuery, kwShell, messages, showNote, compNameOfSlide, allowFrameset, bodyOnly, convertLinks, linkHandler);
		}
		
		return htmlOut;
   }

	/**
	 * The steps must run in this order: frameset check, slide insertion, body extraction, link
	 * conversion, control-character conversion. Returns null when a frameset is not allowed.
	 */
	private static String adjustHtml(String html, TextToBeParsed parser, KwHttpRequest kwQuery, KwShell kwShell, ActionMessages messages, boolean showNote, String compNameOfSlide, boolean allowFrameset, boolean bodyOnly, boolean convertLinks, String linkHandler) throws GeneralSecurityException{
		String htmlOut = null;
		if (html != null) {
			boolean fs = parser.hasFrameset(html);
			
			// a frameset is only delivered if allowed
			if (!fs || (fs && allowFrameset)) {

				// a frameset has no body to extract
				if (fs) bodyOnly = false;
				
				if (showNote){
					html = parser.addSlide(html, compNameOfSlide);
					// Slides always need link conversion, whatever the caller asked for.
					convertLinks = true;
				}
				
		        if (bodyOnly) {
		        	html = parser.extractBody(html);
		        }

				if (convertLinks) {
					if (linkHandler != null) {
						parser.setLinkHandler(linkHandler);
					}
					html = parser.processLinks(html, kwQuery, kwShell, messages);
				}
				
		        html = TextToBeParsed.convertControlChars(html);
				htmlOut = html;
			}
		}
		return htmlOut;
	}

	private static String getRawPhioHtml(PhioAccess phioAcc, String comp, KwHttpRequest kwQuery, KwUserSession userSession, KwShell kwShell, ActionMessages messages, boolean showNote, boolean assembleIfXML) throws GeneralSecurityException{
		String html = null;
		String thisMethod = "getRawPhioHtml";
		KwContext kwContext = kwQuery.getContext();
		String id = userSession.getId();

    	// Returns null without a message of its own if the check fails; checkPhioAccess has
    	// already added one.
    	if (phioAcc == null || !checkPhioAccess(phioAcc, messages)) {
            return html;
    	}
            
        String primComp = getPrimComponent(phioAcc);
        
        if (comp == null) {
        	comp = primComp;
        }
        
        String mimetype = "";
        
        String loio = phioAcc.getLoioObjId();
        String loioClass = phioAcc.getLoioObjCl();

        try {
        	mimetype = phioAcc.getCompMimetype(comp) ;
    		// Parameters are dropped so that "text/html; charset=..." still matches below.
    		mimetype = onlyMimeType(mimetype);
        } catch (IOException ioe) {
        	trc.catching(thisMethod, ioe);
        }
		
		
        if (mimetype.equals("text/html")) {
        	if (showNote) {
        		showNote = isNoteAvailable(kwShell, phioAcc);
        	}

        	if (showNote) {
        		// With notes on, the note component replaces the requested one.
        		comp = "note1.htm";
        	}
        	
        	// ISO-8859-1 is the fallback when no charset is declared.
        	String charset = "ISO-8859-1";
        	StringBuffer encoding = new StringBuffer(charset); 
        	try {
         		html = getCompContentAsString(phioAcc, comp, encoding); 
        	}
        	catch (IOException ioe) {
        		trc.catching(thisMethod, ioe);
            	messages.addMessage(
            			new ActionMessage(
            					"actions",
            					ActionMessage.WARNING,
            					"error.contentGet.failed"));
        	}
			charset = encoding.toString();

		}
        else if (mimetype.equals("text/xml") || (comp.equals(primComp) && kwShell.hasXmlContent(loioClass)) )     	
        {
            KwTransformationObject xsl =
                kwShell.getDefaultXsltForXmlLoio(id, loioClass, loio, kwContext);

            // Only an XSLT that yields text/html is applied; otherwise html stays null.
            if (xsl != null && xsl.getResultMimeType().equals("text/html")) {

                byte[] result = null;
                if (assembleIfXML){
                	result = kwShell.transformAssembledXmlLoio(id, loioClass, loio, xsl.getObjClass(), xsl.getObjId(), kwContext);
                }
                else{
                    result = kwShell.transformXmlLoio(id, loioClass, loio, xsl.getObjClass(), xsl.getObjId(), kwContext);
                }
                if (result != null) {
                    // The charset comes from the meta tag in the transformed output, with UTF-8 as
                    // the default. Unknown names fall back to UTF-8.
                    String enc = detectCharset(result, "UTF-8").toUpperCase();
                	try {
                        html = new String(result, enc);
                	}
                	catch (UnsupportedEncodingException uee) {
                		trc.catching(thisMethod, uee); 
            	        try {
							html = new String(result, "UTF-8");
						} catch (UnsupportedEncodingException uee2) {
						}
                	}
                } 
              }
        }
        else {
        	// Structures get only an info message and return null.
        	if (KwShell.isStruct(loioClass)) {
        			// no raw text output 
					messages.addMessage(
							new ActionMessage(
								"actions",
								ActionMessage.INFO,
								"info.content.struc",
					loioClass, loio
							)
					);
            }
        		
        }
		
		
		return html;
	}
	

  /**
   * Load and open navigation state. Go through the path to the current loio
   * and store it in the query.
   * 
 * @param kwQuery {@link KwHttpRequest}
 * @param userSession {@link KwUserSession}
 * @param kwShell The {@link KwShell}
 * @param session {@link HttpSession}
 * @param messages {@link ActionMessages}
 * 
 * @throws GeneralSecurityException
 */
 public static void prepareNavigationState( 
    		KwHttpRequest kwQuery, 
     		KwUserSession userSession,
     		KwShell kwShell,
     		HttpSession session,
     		ActionMessages messages) 
 			throws GeneralSecurityException {

     String id = userSession.getId();
     int seqNum = kwQuery.getSeqNumAsInt();
     String struc = kwQuery.getStrucId();
     String sClass = kwQuery.getStrucClass();


     // A structure id without a class takes its class from the shell; if none is found, the
     // structure is dropped.
     if (struc != null) {

         if (sClass == null) {
             sClass = kwShell.getObjClass(struc);
             if (sClass == null) struc = null;
         }

         if (sClass != null) {
	             struc = loadStructure(struc, sClass, kwShell, id);
          }
     }
     
     // Falls back to the session structure "_SLOIO", then to the root, where the sequence number
     // is reset to 0.
     if (struc == null) {
         // get structure from session

         struc = (String) session.getAttribute("_SLOIO");
         if (struc != null) {
             sClass = kwShell.getObjClass(struc);
             if (sClass != null) {
                 struc = loadStructure(struc, sClass, kwShell, id);
             }
             else struc =null;
         }
     }

     if (struc == null) {
    	 // Get Root
         struc = kwShell.getRootObjId(id);
         seqNum = 0;
         if (struc != null) sClass = kwShell.getObjClass(struc);
     }
     
     String loio= kwQuery.getContentId();
     String lClass= kwQuery.getContentClass();
     
     // Validate seqNum
     if (loio == null) {
    	 try {
	    	 loio = kwShell.getLoioFromSeqNum(id, struc, seqNum);
    	 }
    	 catch (NullPointerException npe) {
    		 // Wrong seqNum
    		 seqNum = 0;
 	    	 loio = kwShell.getLoioFromSeqNum(id, struc, seqNum);
    	 }
	     lClass= kwShell.getObjClass(loio);
     }
     else {
    	 // Validate seqNum
    	 try {
    		 // If the given loio and sequence number disagree, the loio wins and its own sequence
    		 // number is used.
    		 int tmpSeqNum = kwShell.getSeqNumFromLoio(id, struc, loio);
    		 // Check if loio and seqNum match
    		 
    		 String tmpLoio = null;
    		 try {
    			 tmpLoio = kwShell.getLoioFromSeqNum(id, struc, seqNum);
    		 }
    		 catch (NullPointerException ne) {}
    		 if (!loio.equals(tmpLoio)) {
    			 // LOIO and seqNumber are inconsistent use tmpSeqNum
    			 seqNum = tmpSeqNum;
    		 }
    	 }
    	 catch (NullPointerException npe) {
    		 // Triple struc,loio,seqnum doesn't exist.
    		 // Go with struc and seqNum regardless what loio says
    	 }
     }
     	
     if (lClass == null) lClass= kwShell.getObjClass(loio);
     
     // Check if loio is not a struc
     while (KwShell.isStruct(lClass)){
    	 struc = loio;
    	 sClass = lClass;
    	 seqNum = 0;
         struc = loadStructure(struc, sClass, kwShell, id);
         loio = kwShell.getLoioFromSeqNum(id, struc, seqNum);
		 lClass= kwShell.getObjClass(loio);
     }
     
     // Validate seqNum
     try {
    	 // If opening the path fails, the first entry is opened instead.
    	 kwShell.openPathToLoio(id, struc, seqNum);
     }
     catch (NullPointerException npe) {
    	 seqNum = 0;
    	 kwShell.openPathToLoio(id, struc, seqNum);
     }
     
     kwQuery.setContentId(loio);
     kwQuery.setContentClass(lClass);
     kwQuery.setStrucId(struc);
     kwQuery.setStrucClass(sClass);
     kwQuery.setSeqNum(seqNum);

 }

 /**
  * Loads a structure object; the root node is resolved to the root object id.
  * 
  * @param struc obj id of structure
  * @param sClass obj class of structure
  * @param kwShell KwShell reference.
  * @param userId the user id
  * @throws GeneralSecurityException
  */

  private static String loadStructure (
			String struc,
			String sClass,
			KwShell kwShell,
			String userId
			) throws GeneralSecurityException{
	  String result = null;
      // The IWB0NOD class maps to the root object id rather than a structure lookup.
      if (sClass.equals(KwStatics.IWB0NOD)) {
    	  // The root node
    	  result = kwShell.getRootObjId(userId);
      }
      else {
    	  result = kwShell.getStructure(userId, sClass, struc);
      }
     return result;
  }
  
   /**
    * Prepares the navigation xml doc.
    * 
  * @param xmlDoc {@link KwNavContXmlDocument}
  * @param strucId
  * @param strucClass
  * @param loioId
  * @param loioClass
  * @param userSession {@link KwUserSession}
  * @param seqNum the sequence number
  * @param kwQuery {@link KwHttpRequest}
  * @param kwShell
  * @param messages {@link ActionMessages}
  * @param session {@link HttpSession}
  * @return
  * @throws GeneralSecurityException
    */
    public static boolean prepareKwNavContDoc(
    		KwNavContXmlDocument xmlDoc,
    		String strucId,
    		String strucClass,
    		String loioId,
    		String loioClass,
    		KwUserSession userSession,
    		int seqNum,
    		KwHttpRequest kwQuery, 
    		KwShell kwShell,
    		ActionMessages messages,
    		HttpSession session) throws GeneralSecurityException {
        boolean success = false;
        boolean hideTree = KwQueryUtil.getHideTree(kwQuery, session);
        boolean hideBanner = KwQueryUtil.getHideBanner(kwQuery, session);

        if (loioId != null && loioId.length() > 0) {
             kwQuery.setContentId(loioId);
        }
        
        if (loioClass != null && loioClass.length() > 0) {
             kwQuery.setContentClass(loioClass);
        }
        
        if (strucId != null && strucId.length() > 0) {
             kwQuery.setStrucId(strucId);
        }
        else {
        	// The tree is hidden when the structure id or class is missing or empty.
        	hideTree = true;
        }

       if (strucClass != null && strucClass.length() > 0) {
            kwQuery.setStrucClass(strucClass);
        }
        else {
        	hideTree = true;
        }
       
       kwQuery.setSeqNum(seqNum);

       boolean areaWithNotes = isAreaWithNotes(kwShell.getAreaName(loioClass));
       boolean showNote = KwQueryUtil.getShowNote(kwQuery, session);
       String id = userSession.getId();
       KwContext context = KwQueryUtil.getContext(kwQuery, kwShell, id);
       Properties propContext = context.getContextAsProp();
       String userName = userSession.getUser();
       propContext.put(KwStatics.TMP_USER, userName);
       String ctxAsQuery = context.getContextAsQuery(); 

       xmlDoc.setHideTree(hideTree);
       xmlDoc.setHideBanner(hideBanner);
       xmlDoc.setShowNote(showNote, areaWithNotes);
       xmlDoc.addNavigation(id, kwShell, strucClass, strucId, seqNum);
       xmlDoc.setKwContext(propContext, ctxAsQuery);
       xmlDoc.setKwContent(loioClass, loioId, seqNum);

       PhioAccess phioAcc = 
            getPhioAccess(
                kwShell,
                id,
                loioClass, 
                loioId, 
                propContext);
       if (phioAcc == null || !checkPhioAccess(phioAcc, messages)) {
           messages.addMessage(
               new ActionMessage(
                   "actions",
                   ActionMessage.WARNING,
                   "error.contentGet.failed"));
           return success;
       }

       if (showNote) {
       		showNote = isNoteAvailable(kwShell, phioAcc);
       }
       

       String html = getRawPhioHtml(phioAcc, null, kwQuery, userSession, kwShell, messages, showNote, true);
       
       // directory handling
       if (html == null && kwShell.isDirectory(loioClass)){
    	   KwDirectory dir = kwShell.getDirectory(loioId, loioClass,id);
           loioId=dir.getRootTopicId();
           kwQuery.setContentId(loioId);
           loioClass=dir.getRootTopicClass();
           kwQuery.setContentClass(loioClass);
           
           phioAcc = kwShell.getPhioAccess(id, loioId, loioClass,
                                propContext);
           if (phioAcc == null || !checkPhioAccess(phioAcc, messages)) {
        	   	messages.addMessage(
   		        	    new ActionMessage(
   		        	        "actions",
   		        	        ActionMessage.WARNING,
   		        	        "error.contentGet.failed"));
           	}
           else {
           		html = getRawPhioHtml(phioAcc, null, kwQuery, userSession, kwShell, messages, showNote, true);
           }
       	   xmlDoc.setDirectoryItems(dir);
       }
       
       
       if (html != null) {
           // get the path of the slide component
           String compNameOfSlide =getCompNameOfSlide(phioAcc, "img1");

           TextToBeParsed parser = new TextToBeParsed(loioId, loioClass);
           parser.setUserId(id);
           
           // Extract style definitions to retain native style information
           String css = parser.extractCssStyles(html);
           
           css = adjustHtml(css, parser, kwQuery, kwShell, messages, showNote, compNameOfSlide, true, false, true, null);
           xmlDoc.setRetainedCSS(css);
           // Framesets are refused here, so a frameset page gets a content URL instead.
           html = adjustHtml(html, parser, kwQuery, kwShell, messages, showNote, compNameOfSlide, false, true, true, null);
       	   if (html != null){
   	           xmlDoc.setKwContentAsHtml(html);
       	   }
       	   else{
   	           xmlDoc.setNoHtmlContent(KwQueryUtil.makeContentURL(loioId, loioClass, context));
       	   	   }
       	}
       	else {
       		xmlDoc.setNoHtmlContent(KwQueryUtil.makeContentURL(loioId, loioClass, context));
		}
       	       	   
       // The PhioAccess is stored and true returned even when no HTML was produced.
       session.setAttribute("PHIOACCESS", phioAcc);
       success = true;
       
       return success;
   }
    
    /**
     * Tells if the mime type needs parsing by the KW navigation server
     * 
     * Parsed types are: text/thtml, text/css and text/html
     * 
     * @param mimeType
     * @return
     */
    public static boolean isParsedMimetype (String mimeType) {
    	// A null mime type is never parsed.
    	boolean parseNeeded = mimeType != null;
    	if (parseNeeded) parseNeeded = "text/thtml".equals(mimeType) || "text/css".equals(mimeType) || "text/html".equals(mimeType);
        
        return parseNeeded;
    }
    
	/**
	 * Returns server:port/context -URI to the calling URI.
	 * 
	 * @param request the actual request object
	 * @return The server:port/context -URI 
	 */
	public static String getThisServerPath(HttpServletRequest request) {
		String s = request.getScheme() + "://" + request.getServerName();
		if (!(("http".equalsIgnoreCase(request.getScheme()) && request.getServerPort() == 80) ||
			  ("https".equalsIgnoreCase(request.getScheme()) && request.getServerPort() == 443))) {
			s += ":" + request.getServerPort();
		}
		s += request.getContextPath() + "/";
		
		return s;	
    }

	public static void setNoCacheHeader(HttpServletResponse response) {
		/*
		 * HTTP/1.1 
		 * this header is used instead of the Pragma header   
		 */
	    response.setHeader("Cache-Control", "no-store, max-age=1, must-revalidate");
	    
	    /*
	     * HTTP/1.0 
	     * is not guaranteed to  disable caching because of the inconsistent 
	     * implementation across browsers and versions of browsers. 
	     * You should still apply it, just in case a browser does not
	     * implement HTTP/1.1.
	     */
	    response.setHeader("Pragma", "no-cache");
	    // An Expires value of 0 means the epoch, a date already past, so the response counts as
	    // stale.
	    response.setDateHeader("Expires", 0);
	}
	
	/**
	 * Transforms a KW date string like "20020730120000" into
	 * a date presentations like "30.07.2002 12:00". 
	 * 
	 * @param  str The string to transform
	 * @return The formatted date String
	 */
	public static String formatDateString(String str) {
		String result = str;
		// A format object is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.applyPattern("yyyyMMddHHmmss");
		// Parsing with a ParsePosition returns null instead of throwing. The unparsed string is
		// then returned unchanged.
		Date date = dateFormat.parse(str, new ParsePosition(0));
		if (date != null) {
			dateFormat.applyPattern("dd.MM.yyyy HH:mm");
			result = dateFormat.format(date);
		}
		return result;
	}
	
	/**
	 * Transform a KW date string into a date object.
	 * 
	 * @param str
	 * @return Date constructed from the KW string.
	 */
	public static Date kwStr2Date(String str) {
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.applyPattern("yyyyMMddHHmmss");
		return dateFormat.parse(str, new ParsePosition(0));
	}
	
	/**
	 * Transform a date object into a presentation string.
	 * 
	 * @param date
	 * @return Presentation string for the date.
	 */
	public static String formatDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		dateFormat.applyPattern("dd.MM.yyyy HH:mm");
		// A null date throws.
		return dateFormat.format(date);		
	}
	

	/** 
	 * Gets a parsed content for mimetypes text/thtml and text/css. For html content
	 * the html parser is used. 
	 * 
	 * @param phioAcc           {@link PhioAccess}
	 * @param comp              Name of requested component
	 * @param kwQuery           {@link KwHttpRequest}
	 * @param userSession       Session whose user id is passed to the parser
	 * @param kwShell           KWShell reference
	 * @param messages          Provide error or warning messages
	 * @param showNote          Flag if multiple slides are expected in the component
	 * @param allowFrameset     Allow frameset in html
	 * @param bodyOnly          Extract only the <body> of html
	 * @param convertLinks      Do change href and image urls to the KW server
	 * @param assembleIfXML     Transform the assembled xml loio
	 * @param linkHandler       The servlet to handle links and images
	 * @param mimeType          The mimetype as have been read from phioAccess with getCompMimetype()
	 * @return Parsed content or null on error. Error or warning messages can be found in the ActionMessages parameter.
	 */
	private static String getParsedContent(PhioAccess phioAcc, String comp, KwHttpRequest kwQuery, KwUserSession userSession, 
			           KwShell kwShell, ActionMessages messages, boolean showNote, 
			           boolean allowFrameset, boolean bodyOnly, boolean convertLinks, 
			           boolean assembleIfXML, String linkHandler, String mimeType) 
               throws GeneralSecurityException{
		// Returns null for mime types other than text/html, text/thtml and text/css, and when the
		// component cannot be read.
		String output = null;
		String thisMethod = "getParsedContent";
		
		// HTML takes the full HTML pipeline, including XML transformation and link handling.
		if (mimeType.equals("text/html")) {
			output = getPhioAccessHtml(phioAcc, comp, kwQuery, userSession, kwShell, messages, showNote, allowFrameset, bodyOnly, convertLinks, assembleIfXML, linkHandler);
		}
		else {
	        if (comp == null) {
	        	comp = getPrimComponent(phioAcc);
	        }
			
	        String loio = phioAcc.getLoioObjId();
	        String loioClass = phioAcc.getLoioObjCl();
	        
	        String compContent = null;
        	String charset = "ISO-8859-1";
        	StringBuffer encoding = new StringBuffer(charset); 
        	try {
        		compContent = getCompContentAsString(phioAcc, comp, encoding); 
        	}
        	catch (IOException ioe) {
        		trc.catching(thisMethod, ioe);
            	messages.addMessage(
            			new ActionMessage(
            					"actions",
            					ActionMessage.WARNING,
            					"error.contentGet.failed"));
        	}
			// The detected charset is copied back but not used further here.
			charset = encoding.toString();
			
			if (compContent != null) {
				TextToBeParsed parser = new TextToBeParsed(loio, loioClass);
				parser.setUserId(userSession.getId());
				
				// Use parsers
		    	if (mimeType.equals("text/thtml")) {
		    		output = parser.parseAsThtml(compContent, kwQuery, null, null, linkHandler, kwShell, messages);
		    	}
		    	else if (mimeType.equals("text/css")) {
		    		output = parser.parseAsCss(compContent);
		    	}
			}
		}
		
		return output;
	}

	/**
	 * Notes require both an area with notes and a readable note component.
	 */
	private static boolean isNoteAvailable(KwShell kwShell, PhioAccess phioAcc) throws GeneralSecurityException{
        String area = kwShell.getAreaName(phioAcc.getLoioObjCl());
        boolean available = false;
        if (isAreaWithNotes(area)){
        	available = isNoteCompAvailable(phioAcc);
        }
        return available;
	}
	/**
	 * Only the area "iwbtrain" carries notes, compared case-insensitively. A null area throws.
	 */
	private static boolean isAreaWithNotes(String area) {
		String lowCasedArea = area.toLowerCase();
		return lowCasedArea.equals("iwbtrain");
	}

	/**
	 * A note exists if an input stream for "note1.htm" can be opened. The stream is closed
	 * straight away, and it counts as available only if closing succeeds.
	 */
	private static boolean isNoteCompAvailable(PhioAccess phioAcc) {
		boolean available = false;
		   InputStream is = getInputStream(phioAcc, "note1.htm");
		   if (is != null) {
			   try {
				   is.close();
				   available = true;
			   }
			   catch (IOException e) { }
			   is = null;
		   }
		return available;
	}

	/**
	 * Reads a component twice. The first pass sniffs a declared charset from the raw bytes; the
	 * second pass decodes the whole stream with that charset. Closing the reader in the finally
	 * block also closes the second stream; a stream left open without a reader is closed there.
	 */
	private static String getCompContentAsString(PhioAccess phioAcc, String comp,
			StringBuffer encoding) throws IOException {
		
		StringBuffer strBuf = new StringBuffer();
		BufferedReader in = null;
		InputStream is = null;
		try {
			is = phioAcc.getInputStream(comp);
			// Multiplying the component length by two gives head room, but it also overflows int
			// for lengths above about one billion.
			int maxLen = phioAcc.getCompLength(comp)*2;
			
			byte[] ary= new byte[maxLen];
			
			// Reads at most once; a stream may return fewer bytes than asked for, so only the
			// first chunk is guaranteed to be sniffed. The array is twice the component length,
			// e.g. 4000 bytes for a 2000-byte component.
			is.read( ary, 0, maxLen);
			
			// Detects the charset from the bytes read, falling back to the charset passed in
			// through the buffer. The result is written back into that same buffer so the caller
			// learns the charset used.
			String charset = detectCharset(ary, encoding.toString());
			encoding.setLength(0);
			encoding.append(charset);
			
			ary = null;
			
			is.close();
			is=null;
			
			is = phioAcc.getInputStream(comp);
			
            in = new BufferedReader(new InputStreamReader( is, charset));
            
            int len = 1024;
            char buffer1[] = new char[len];
            int num = 0;
			while ( num >= 0 ) {
				num = in.read( buffer1, 0, len);
				if ( num >= 0 ) {
					strBuf.append( buffer1, 0, num);
				}
			}
		}
		finally {
			if ( in != null ) {
				try {
					in.close();
				}
				catch (Exception ex) {
				}
				
			}
			else if ( is != null ) {
				try {
					is.close();
				}
				catch (Exception ex) {
				}
			}
		}

		return strBuf.toString();
	}

	/**
	 * Decodes the buffer as UTF-8 only to search it for a charset declaration. The default is
	 * returned when none is found.
	 */
	private static String detectCharset(byte[] buffer, String defaultCharset) {
		String charSet = defaultCharset;
        String headUtf8 = "";
        try {
        	headUtf8 = new String(buffer, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { }
        headUtf8 = headUtf8.toLowerCase();
        
        // Takes the charset only from a "text/html ... charset=" sequence, as found in an HTML
        // meta tag. Any other occurrence of "charset" is ignored.
        int idxStart = headUtf8.indexOf("text/html");
        if (idxStart >= 0) {
        	idxStart = headUtf8.indexOf("charset", idxStart);
        	if (idxStart >= 0) {
        		idxStart = headUtf8.indexOf("=", idxStart);
        		if (idxStart >= 0) {
        			idxStart++;
        			// The value ends at the closing quote of the attribute, or at the end of the tag.
        			int idxEnd = idxStart;
        			while (idxEnd < headUtf8.length() && "\"'>".indexOf(headUtf8.charAt(idxEnd)) < 0) {
        				idxEnd++;
        			}
        			
        			// For example, content="text/html; charset=UTF-8" yields "utf-8", because the
        			// head text was lower-cased first.
        			charSet = headUtf8.substring(idxStart, idxEnd).trim();
        		}
        	}
        }
        
        // The charset is compared in lower case, but it is returned in its original case unless it
        // was remapped.
        String lowCasedCharSet = charSet.toLowerCase();
        
        // Maps the "x-sjis" label to "shift_jis" so the value can be handed to the String and
        // Reader constructors.
        if ("x-sjis".equals(lowCasedCharSet)) {
    		charSet = "shift_jis";
    	}
    	
    	return charSet;
	}

	private static boolean writeHtml( String html, HttpServletResponse response ) {
		// Always declares UTF-8, whatever charset the source had.
		return writeParsedContent(html, "text/html;charset=UTF-8", response);
	}
		
	/**
	 * Sets the content type before getWriter, so the charset in the type applies to the writer.
	 * Returns false on an IOException.
	 */
	private static boolean writeParsedContent( String content, String mimeType, HttpServletResponse response ) {
		String thisMethod = "writeParsedContent";
		
		boolean success = true;
		response.setContentType(mimeType);
		
        try {
        	response.getWriter().write(content);
        } catch( IOException ioe) {
            log.errorT(trc, ioe.getMessage());
            trc.catching(thisMethod, ioe);
            success=false;
        }

		return success;
	}
		
	/**
	 * Streams a component unchanged with its mime type, an inline disposition and a max-age cache
	 * header. Returns false if opening, reading or writing fails.
	 */
	private static boolean writeRawContent( PhioAccess phioAcc, String comp, String mimeType, 
			                                HttpServletResponse response, 
			                                String cacheControlMaxAge) {
		String thisMethod = "writeRawContent";
        boolean success=true;
		// Lower-casing lets all the following comparisons be case-insensitive.
		mimeType = mimeType.toLowerCase();
        
        // Normalises the legacy zip mime type before it is sent.
        if (mimeType.equals("application/x-zip-compressed")) {
        	mimeType = "application/zip";
        }
        
		String filename = comp;
        // Plain text gets a ".txt" filename suffix, so the suggested name carries the extension.
        if (mimeType.equals("text/plain")) {
        	filename += ".txt";
        }

        String dispositionType = "inline";
        
        //Set Response
        response.setContentType(mimeType);
		response.setHeader("Content-Disposition", dispositionType + "; filename=" + filename);
		
		//set Cache Control Header
		if ( cacheControlMaxAge == null){
			// Caches for 600 seconds when the caller gives no max-age.
			cacheControlMaxAge = ApplConstants.MAX_AGE_DEF_VALUE;
		}
		String paramValue = "max-age="+cacheControlMaxAge;
	    response.setHeader("Cache-Control", paramValue); // HTTP/1.1   
	    
       	InputStream is = null;
       	OutputStream os = null;
        
        int len = 1024;
        int read = 0;
        try {
        	is = phioAcc.getInputStream(comp);
        	os = response.getOutputStream();
        }
        catch (Exception ex) {
        	log.errorT(trc, "no input stream for component " + comp);
        	trc.catching(thisMethod, ex);
        	success=false;
        }
        byte[] buffer = new byte[len];

        try {
        	
			// Copies the stream in 1 KB chunks until read returns -1. If opening the streams
			// failed above, is and os are null and the NullPointerException is caught below.
			while ( read >= 0 ) {
				read = is.read( buffer, 0, len);
				if ( read >= 0 ) {
					os.write( buffer, 0, read);
				}
			}

			os.flush();
			os.close();
        }
        catch (Exception ex) {
        	log.errorT(trc, "read error!!");
        	trc.catching(thisMethod, ex);
        	success=false;
        	
        }
        finally {
        	try {
        		if (is != null) is.close();
        	}
        	catch (IOException ex) {
        		trc.catching(thisMethod, ex);
        	}
        }

       	return success;
	}
 
	/**
	 * Strips parameters from a mime type and lower-cases it, e.g. "Text/HTML; charset=UTF-8"
	 * becomes "text/html".
	 */
	private static String onlyMimeType (String mType ) {
		String onlyMType = mType.toLowerCase();
		int semiColPos = onlyMType.indexOf(";");
		String firstPart = null;
		// A semicolon at position 0 does not count, so that case falls through to trimming the
		// whole string.
		if (semiColPos > 0) {
			firstPart = onlyMType.substring(0, semiColPos).trim();
		}
		else {
			firstPart = onlyMType.trim();
		}
		
		return firstPart;
	}
	
	/**
	 * Returns the original-cased name of the first component whose lower-cased name starts with
	 * the base name, e.g. "Img1.GIF" for "img1". Returns null if there is none.
	 */
	private static String getCompNameOfSlide(PhioAccess phioAcc, String compBasename) {
		String compName = null;
		String[] allComps = phioAcc.getComponents();
		String comp = null;
		int i=0;
		boolean found = false;
		
		compBasename = compBasename.toLowerCase();
		
		// Assumes getComponents is non-null; a null array throws here.
		for (i=0; i<allComps.length && !found; i++) {
			comp = allComps[i].toLowerCase();
			// File comparison must only use the file name without extension.
			// The case of the base name is not specified.
			if (comp.startsWith(compBasename)) {
				found = true;
				compName=allComps[i];
			}
		}
		
		return compName;
	}
	
}
