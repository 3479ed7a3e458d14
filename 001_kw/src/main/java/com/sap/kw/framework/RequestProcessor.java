package com.sap.kw.framework;

import com.sap.kw.actions.KwActionsUtils;
import com.sap.kw.actions.KwHttpRequest;
import com.sap.kw.actions.KwQueryUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// -----------------------------------------------------------------------
/**
 * This class acts as a controlling agent for the mini-framework. It processes a Web request
 * using the XmlDocuments, XslTransformers and Messages objects loaded with {@link #init(Document)}.
 * The tasks are:<BR>
 *  <ul>
 *    <li> to get the xml document and xsl stylesheet names
 *    <li> to retrieve the appropriate objects from the cache
 *    <li> apply the necessary action (determined by the control layer WebAction)
 *    <li> transform xml to the right output format if required
 *  </ul>
 *
 *
 **/
class RequestProcessor {

  // Properties

  private XmlDocuments xmlDocs = new XmlDocuments();      // Cache docs
  /**
   * Transformers are cached by name and looked up per area at request time.
   */
  private XslTransformers xslTrans = new XslTransformers();  // Cache transformers
  private HashMap webActionMappings = new HashMap();        // Mappings

  private Messages messages;                  // Map for localization resources, Bundle name to directory
  private ServletContext context          = null;   // The Servlet context
  private String defaultAction                    = null;           // Path for default action
  private boolean isApplicationAvailable           = false;
  /**
   * Level passed to ActionDocument.setMessageLevel before rendering.
   */
  private short actMessType = ActionMessage.WARNING; // action message level
  private String cacheControlMaxAge = "600";

  private final static Location trc = Location.getLocation(RequestProcessor.class.getName());
  private final static Category log = Category.getCategory(Category.APPLICATIONS,Logging.CATEGORY);  

    //------------------------------------------------------------------
  /**
   * Adds the object to the list stored under the key in the map,
   * creating the list if necessary.
   */
  private static void fillListMap(HashMap map, String key, Object o) {
      if (map.containsKey(key)) {
          List list = (List) map.get(key);
          list.add(o);
      } else {
          ArrayList list = new ArrayList();
          list.add(o);
          map.put(key, list);
      }
  }

  //-----------------------------------------------------------------------------------------------------
  /**
   * Contains the ResourceTexts used by the application with some utility methods for retrieving
   * the texts with some variations for the specific Locale
   */
    void setMessages(Messages m) {
        messages = m;
    }

    //-------------------------------------------------------------------------------------------------------
    public void setMessageType(short messageType) {
        actMessType = messageType;
    }

    //-----------------------------------------------------------------------
    //                                                                     |
    //                            C H E C K   A N D   S E T                |
    //                                                                     |
    //-----------------------------------------------------------------------

    //---------------------------------
    // set ServletContext
    //---------------------------------
    void setContext(ServletContext c) {
          context = c;
    }

    //---------------------------------
    // set Application Availability
    //---------------------------------
    void setApplicationAvailable(boolean bo) {
        isApplicationAvailable = bo;
    }

    //----------------------------------
    // method to set default action
    //----------------------------------
    void setDefaultAction(String s) {
      defaultAction = s;
    }


    //----------------------------------
    // method to reset default action
    //----------------------------------
    void resetDefaultAction() {
        defaultAction = null;
    }


  /**
   * Processes the request: the WebAction mapped to the servlet path is looked up,
   * its xml document and transformer are attached and the action is executed.
   * If the action returns "display", the action document is transformed into
   * the response.
   *
   * @return the result of the action, "none" if the response has been written
   */

  String processRequest( HttpServletRequest request,
  						 HttpServletResponse response) {
    ActionDocument actionDocument = null;
    Transformer transformer = null;
    String xml = null;
    String xslt = null;
    String area = "iwbmisc";
    String screen = null;
    String result = null;
    String path = null;
    String thisMethod = "processRequest";

    // use the default action for admin config paths if the application is not available
    path = request.getServletPath();
    // While the application is unavailable, a path containing both "Admin" and "Config" is
    // redirected to the default action. If that default is null, the indexOf call below throws
    // NullPointerException.
    if ((isApplicationAvailable == false) &&
        (path.indexOf( "Admin" ) >= 0) && (path.indexOf("Config") >= 0))
      path = defaultAction;

    // trim path: path has the form: xyz.<filetype> , we eliminate the filetype
    int firstPoint = path.indexOf(".");
    // Cuts at the first dot, so "/a.b/c.do" becomes "/a", not "/a.b/c".
    if (firstPoint != -1)
    	path = path.substring(0, firstPoint);

    // The messages object is shared through a request attribute, so forwarded or included requests
    // add to the same ActionMessages.
    ActionMessages am = (ActionMessages) request.getAttribute( "com.sap.fin.webbase.framework.ActionMessages" );
    if ( am == null ) {
      am = new ActionMessages();
      request.setAttribute( "com.sap.fin.webbase.framework.ActionMessages", am);
    }

    ActionParameter parameter = new ActionParameter(path, am, messages);
    WebAction action = (WebAction)webActionMappings.get(path);

    if (action == null) {
      log.warningT(trc, "*** Error: no mapping found for:" + path + " ***");
      // screen is set here but never read afterward, and result stays null when no mapping exists.
      screen = "DEFAULTERRORSCREEN";
    }
    else {
    	trc.debugT("path: " + path);

    	// get the xml document from the action object
    	xml = action.getActionDocName();
    	if ((xml != null)&&(xml.length()>0)) {
    		actionDocument = xmlDocs.getDocument(xml);
    		action.setActionDocument(actionDocument);
    	}
    	else {
    		log.warningT(trc, "no xml document found");
    		xml = null;
    		action.setActionDocument(null);
    	}

    	// for debug purpose
    	trc.debugT("xml: " + xml);

    	xslt = action.getTransName();
    	
    	// get the query string
        KwHttpRequest kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
        // Parsed once per request and reused by later processing through the attribute.
        if (kwQuery == null) {
            kwQuery = new KwHttpRequest(request);
            request.setAttribute("REQUEST_QUERY_STRING", kwQuery);
        }
        
        // Get area 
        try {
        	// If the area lookup fails, a message is recorded and the default area "iwbmisc" is
        	// kept for choosing the transformer.
        	area = KwQueryUtil.getArea(request, request.getSession(false), context);
        }
        catch (LoginException le) {
        	trc.catching(thisMethod, le);
        	am.addMessage( new ActionMessage("actions", ActionMessage.INFO, "error.jco.exception.login"));
        }
        catch (GeneralSecurityException gse) {
        	trc.catching(thisMethod, gse);
        	am.addMessage( new ActionMessage("actions", ActionMessage.INFO, "error.jco.exception.security"));
        }
        
        // get the transformer involved
    	if ((xslt != null)&&(xslt.length()>0)) {
    		transformer = xslTrans.getTransformer(area, xslt);
    		action.setTransformer(transformer);
    	}
    	else {
    		log.warningT(trc, "no xml transformer found");
    		xslt = null;
    		action.setTransformer(null);
    	}

    	// for debug purpose
    	trc.debugT("xsl: " + xslt);

        // set maxage as a request attribute
    	request.setAttribute("com.sap.kw.framework.cacheControlMaxAge", cacheControlMaxAge);

        // execute action
    	result = action.execute(request, response, parameter);

    	// for debug purpose
    	trc.debugT("result: " + result);

    	// response processing
    	if (("display".equals(result)) && (actionDocument != null)){

    		trc.debugT("praparing action document, setting mess type to: " + Short.toString(actMessType));
    		actionDocument.setMessageLevel(actMessType);
    		actionDocument.setMessages(messages,am, request.getLocale());
    		actionDocument.setBaseUrl(request);

    		try {
    			// Relies on the stylesheet declaring method and encoding; a null method throws
    			// NullPointerException before any content type is set.
    			String enc = transformer.getOutputProperty("encoding");
    			String method = transformer.getOutputProperty("method");
                // output method "text" is sent as text/plain
    			if (method.equals("text")) method = "plain";
    			response.setContentType("text/" + method + "; charset=" + enc);

    			KwActionsUtils.setNoCacheHeader(response);

    			// in case of streaming all headers have to be set before stream is opened
    			transformer.transform(new DOMSource(actionDocument.getXmlDocument()), 
    					new StreamResult(response.getWriter()));
    			// "none" tells the caller that the response has already been written.
    			result = "none";
    		}
    		catch (Exception ex) {
    			trc.catching(thisMethod, ex);
    		}
    	}
    } // end of: if (action == null) {} else ...

    return result;
  }

    //---------------------------------------------------------------------------
    public void setCacheControlMaxAge(String maxage) {
        cacheControlMaxAge = maxage;
    }

    //-----------------------------------------------------------------------
    // method to initialize all internal cache related objects as well
    // as the Request Processor itself.
    //-----------------------------------------------------------------------
    void init(Document doc) {
    	String thisMethod = "init";
    	WebAction action = null;

        NodeList nl = doc.getElementsByTagName("xmlSources");
        // Assumes exactly one xmlSources element; if it is absent, a NullPointerException is
        // thrown. All xmlSource entries in the document are read, wherever they sit.
        Element xmlSources = (Element)nl.item(0);
        String dir = xmlSources.getAttribute("directory");
        nl = doc.getElementsByTagName("xmlSource");
        int nlLen = nl.getLength();
        for (int i=0; i<nlLen; i++) {
		    Element xmlSource = (Element)nl.item(i);
		    String path = xmlSource.getAttribute("path");
		    String name = xmlSource.getAttribute("name");
		    String classname = xmlSource.getAttribute("class");
		    boolean loaded;
		    try {
		    	// Resources are resolved relative to the web application root, using the given
		    	// directory and path.
		    	InputStream in = context.getResourceAsStream(dir + "/" + path);
		    	loaded = xmlDocs.loadXmlDocument(name, classname, in);
            }
		    catch (Exception ex) {
		    	trc.catching(thisMethod, ex);
		    	loaded = false;
            }
		    // A failed document is only logged, so actions referring to it later receive whatever
		    // getDocument returns for that name.
		    if (! loaded)
		    	log.warningT(trc, "*** Failed to load xml document. Name:" + name + " location:" + dir + "/" + path);
        }

        nl = doc.getElementsByTagName("transformations");
        Element transformations = (Element)nl.item(0);
        dir = transformations.getAttribute("directory");
        String area = transformations.getAttribute("defaultArea");

        nl = doc.getElementsByTagName("transformation");
        int nlLen1 = nl.getLength();
        for (int i=0; i<nlLen1; i++) {
		    Element transformation = (Element)nl.item(i);
		    String path = transformation.getAttribute("path");
		    String name = transformation.getAttribute("name");
		    String lowCasedAttr = transformation.getAttribute("areaDependent").toLowerCase();
		    boolean areaDependent = lowCasedAttr.equals("yes");
		    // Default stylesheets are read from dir/defaultArea/path. getRealPath may return null,
		    // for example when the web application is not expanded on disk.
		    String realPath = context.getRealPath(dir + "/" + area + "/" + path);
		    XslLayoutTransformation trans = new XslLayoutTransformation(name, realPath, areaDependent);
		    boolean loaded = trans.loadDefaultFromFile();
		    if (! loaded)
		    	log.warningT(trc, "*** Failed to load xsl transformer. Name:" + name + " location:" + realPath);
		    else {
		    	// Area-specific variants are attached only after the default has loaded; without a
		    	// default, the whole transformation is skipped.
		    	if (areaDependent) {
		    		NodeList subnl = transformation.getElementsByTagName("areaTransformation");
		    		int subnlLen = subnl.getLength();
		    		for (int j=0; j<subnlLen; j++) {
		    			Element subtr = (Element)subnl.item(j);
		    			String subArea = subtr.getAttribute("area");
		    			path = subtr.getAttribute("path");
		    			realPath = context.getRealPath(dir + "/" + subArea + "/" + path);
		    			loaded = trans.addAreaSpecificXsl(subArea, realPath);
		    			if (! loaded)
		    			   log.warningT(trc, "*** Failed to load xsl transformer. Name:" + name + " location:" + realPath);
		    		}
		    	}
		    	xslTrans.loadXslTransformer(trans);
		    }
        }

        nl = doc.getElementsByTagName("webaction");
		int nlLen2 = nl.getLength();
        for (int i=0; i<nlLen2; i++) {
		    Element webaction = (Element)nl.item(i);
		    String path = webaction.getAttribute("path");
		    String classname = webaction.getAttribute("class");
		    String xml = webaction.getAttribute("xml");
		    String xslt = webaction.getAttribute("xslt");
		    try {
		    	trc.debugT("init", "instantiating: " + classname);
		    	// Actions are created once and shared by all requests, so they must not keep
		    	// per-request state in fields.
		    	action = (WebAction)Class.forName(classname).newInstance();

		    	// configure the action
		    	action.setMessages(messages);
		    	action.setContext(context);
		    	action.setTransName(xslt);
		    	action.setActionDocName(xml);
		    	// A duplicate path silently replaces the earlier action.
		    	webActionMappings.put(path, action);
		    }
		    catch (ClassNotFoundException cnfe) {
		    	// Load failures are logged and skipped, so requests to that path fall through to
		    	// the no-mapping case.
		    	log.errorT(trc, "", new Object[] {classname, cnfe});
		    }
		    catch (ClassCastException cce) {
		    	log.errorT(trc, "", new Object[] {classname, cce});
		    }
		    
		    catch (IllegalAccessException iae) {
		    	log.errorT(trc, "", new Object[] {classname, iae});
            }
		    catch (InstantiationException ie) {
		    	log.errorT(trc, "", new Object[] {classname, ie});
            }
        }
    }
}
