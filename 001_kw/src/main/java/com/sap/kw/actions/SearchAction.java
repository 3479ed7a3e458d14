/*
 * Runs the search pages of a web application: execute() reads the route from the action parameter
 * and dispatches to one private handler per route, each returning the name of the next page. One
 * KwSearchXmlDocument per HTTP session, stored under "SearchDoc", holds the form state and hit
 * list, and each handler edits it in place. A combined search validates the form, calls the shell,
 * and saves query, area, attributes, hit count and a list of page start positions in the session.
 * The later previous/next requests rebuild their query from those saved values, so a combined
 * search has to run first.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwSearchResults;
import com.sap.kw.access.KwShell;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
* <code>SearchAction</code> handles requests for searching. Depending on the
* type of the searches there may be differences in handling the
* action.
* 
*/

public final class SearchAction extends WebAction
{
  /**
   * Trace location for entry, exit, debug and caught-exception records; application-level warnings
   * go through log below.
   */
  private static final Location trc = Location.getLocation(SearchAction.class.getName());
  private static final Category log = Category.getCategory(Category.APPLICATIONS, Logging.CATEGORY);
  /**
   * Session key for the ArrayList of Integer start positions, where entry i is the first hit
   * requested for page i.
   */
  private static final String prevNextSearch = "prevNextSearch";
  /**
   * Session key for the Integer index into that list of the page currently shown.
   */
  private static final String prevNextActIndex = "prevNextActIndex";
  /**
   * Set on the request before any parameter is read, so that non-ASCII search input is decoded as
   * UTF-8.
   */
  private static final String FORM_CHARSET = "UTF-8";

  static final String rcsId = "ShowHideTreeAction: $Revision: #1 $ "
     + "$Change: 47288 $ " + "$DateTime: 2013/02/25 08:28:35 $";

  /**
   * Depending on the type the search the ActionParameter-Parameter will
   * contain a different value, i.e.:
   * <table BORDER=1 WIDTH="100%">
   * <tr>
   * <td WIDTH="50%">/search</td>
   * <td WIDTH="50%">set the current context for the search page</td>
   * </tr>
   * <tr>
   * <td WIDTH="50%">/searchFulltext</td>
   * <td WIDTH="50%">fulltext search</td>
   * </tr>
   * <tr>
   * <td WIDTH="50%">/searchAttr</td>
   * <td WIDTH="50%">search with attributes</td>
   * </tr>
   * <tr>
   * <td WIDTH="50%">/extendedSearch</td>
   * <td WIDTH="50%">fulltextsearch with attributes</td>
   * </tr>
   * <tr>
   * <td WIDTH="50%">/srchPrev</td>
   * <td WIDTH="50%">previous hitlist</td>
   * </tr>
   * <tr>
   * <td WIDTH="50%">/srchNext</td>
   * <td WIDTH="50%">next hitlist</td>
   * </tr>
   * <tr>
   * <td WIDTH="50%">/seealsoSearch</td>
   * <td WIDTH="50%">search see also phios</td>
   * </tr>
   * <tr>
   * <TD WIDTH="50%">/resetSearch</TD>
   * <TD WIDTH="50%">reset search</TD>
   * </TR>
   * <tr>
   * <td WIDTH="50%">/prepSrchAttr</td>
   * <td WIDTH="50%">prepare for search attributes</td>
   * </tr>
   * </table>
   * Without a session the user is forwarded to the login-page.
   */ 
@Override
public String execute( HttpServletRequest request, HttpServletResponse response, ActionParameter parameter)
   {
    final String thisMethod = "execute";
    // Stays "error.sap" when the route matches no branch or when a login or security exception is
    // caught.
    String nextpage = "error.sap";
    String path;
    KwSearchXmlDocument xmlDocument;
    KwShell kwShell;

    trc.entering(thisMethod);

    // getSession(false) does not create a session, so a request without one is sent to "logon"
    // before any session attribute is read.
    HttpSession session = request.getSession(false);
    if (session == null)
      {
        trc.exiting();
        return "logon";
      }
    path = parameter.getPath();

    ActionMessages messages = getActionMessages(request);

    // Get session information
    kwShell = (KwShell) context.getAttribute("KW_SHELL");
    xmlDocument = (KwSearchXmlDocument) session.getAttribute("SearchDoc");     
    // Requires a KwUserSession under "USER"; its id keys every shell call made by the handlers.
    String id = ((KwUserSession) session.getAttribute("USER")).getId();

    try
      {
        // The first search request of a session adopts the framework's actionDocument as the
        // session document and fills its AREA options once.
        if (xmlDocument == null)
          {
            xmlDocument = (KwSearchXmlDocument) actionDocument;
            if (addSrchRelAreas(xmlDocument, kwShell, id))
              {
              }
            session.setAttribute("SearchDoc", xmlDocument);
          }
        else
          {
            // Later requests copy the stored XML into actionDocument so the rendered page shows
            // the session's state; a reset skips this so doResetSearch starts from actionDocument
            // as it is.
            if (!path.equals("/resetSearch"))
              {
                actionDocument.setXmlDocument(xmlDocument.getXmlDocument());
              }
          }

        // Messages from the previous request are cleared before any handler adds new ones.
        xmlDocument.removeMessages();
        if (session == null)
          nextpage = "logon";
        else if (path.equals("/search"))
          nextpage = doSearch( request, response, session, xmlDocument);
        else if (path.equals("/resetSearch"))
          nextpage = doResetSearch( request, response, session);
        else if (path.equals("/searchFulltext"))
          nextpage = doSearchFulltext( request, response, session, xmlDocument);
        else if (path.equals("/prepSrchAttr"))
          nextpage = doPrepSrchAttr( request, response, session, xmlDocument);
        else if (path.equals("/searchAttr"))
          nextpage = doSearchAttr( request, response, session, xmlDocument);
        else if (path.equals("/extendedSearch"))
          nextpage = doExtendedSearch( request, response, session, xmlDocument);
        else if (path.equals("/seealsoSearch"))
          nextpage = doSeeAlsoSearch( request, response, session);
        else if (path.equals("/srchPrev"))
          nextpage = doPrevNextSearch( request,response, session ,xmlDocument,false);
        else if (path.equals("/srchNext"))
          nextpage = doPrevNextSearch( request, response, session, xmlDocument, true);       
      }
    catch (LoginException le)
      {
        // Neither catch block assigns nextpage, so both exceptions lead to "error.sap" with an
        // INFO message explaining the cause.
        trc.catching(thisMethod, le);
        messages.addMessage(new ActionMessage("actions",
                                          ActionMessage.INFO,
                                          "error.jco.exception.login"));
      }       
    catch (GeneralSecurityException gse)
      {
        trc.catching(thisMethod, gse);
        messages.addMessage(new ActionMessage("actions",
                                          ActionMessage.INFO,
                                          "error.jco.exception.security"));
      }

    trc.exiting();
    return nextpage;
  }

  // ======================================================================
  // Private helper methods (one per option)
  // ======================================================================

  private String doSearch( HttpServletRequest request, HttpServletResponse response, HttpSession session,
        KwSearchXmlDocument xmlDocument) throws GeneralSecurityException
    {
    // Refreshes the document's user context from the shell and shows the page unchanged.
    final String thisMethod = "doSearch";
    String nextPage = "display";
    KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
    String id = ((KwUserSession) session.getAttribute("USER")).getId();
    
    trc.entering(thisMethod);
    
    xmlDocument.setKwContext(kwShell.getContextAsProp(id), kwShell.getContextAsQuery(id));
    
    trc.exiting();
    return nextPage;
    }

  /**
   * Makes actionDocument the session's search document again, with the area list and context
   * reloaded, and replaces "SearchDoc" with it.
   */
  private String doResetSearch( HttpServletRequest request, HttpServletResponse response, HttpSession session)
      throws GeneralSecurityException
  {
    final String thisMethod = "doResetSearch";
    String nextPage = "display";
    KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
    String id = ((KwUserSession)session.getAttribute("USER")).getId();

    KwSearchXmlDocument xmlDocument = (KwSearchXmlDocument) actionDocument;
 
    trc.entering(thisMethod);
    
    xmlDocument = (KwSearchXmlDocument)actionDocument;
    addSrchRelAreas(xmlDocument,kwShell,id);
    xmlDocument.setKwContext(kwShell.getContextAsProp(id), kwShell.getContextAsQuery(id));
    
    session.setAttribute("SearchDoc", xmlDocument);    

    trc.exiting();
    return nextPage;
  }
  
  private String doSearchFulltext( HttpServletRequest request, HttpServletResponse response, HttpSession session,
      KwSearchXmlDocument xmlDocument) throws GeneralSecurityException
  {
    final String thisMethod = "doSearchFulltext";

    try
      {
        // Must come before the getParameter calls below, because the Servlet API ignores a
        // character encoding set after the parameters have been parsed.
        request.setCharacterEncoding(FORM_CHARSET);
      }
    catch (UnsupportedEncodingException e)
    {
    trc.catching(thisMethod,e);
    }
    ActionMessages messages = getActionMessages(request);
    String parArea = request.getParameter("AREA");
    String parHits = request.getParameter("NOOFHITS");
    String parWithA = request.getParameter("withAttr");
    String parSrch = request.getParameter("SRCHSTRING");
    int noOfHits = 0;
    String nextPage = null;
    
    trc.entering(thisMethod);
    
    try {
      // A missing or non-numeric NOOFHITS makes parseInt throw, because a null string is also
      // rejected; the search page then shows a FATAL message, with lastSearch cleared and no
      // results.
      noOfHits = Integer.parseInt(parHits);
    } catch (Exception e) {
      nextPage = "/search.sap";
      messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL,
                                            "error.srch.noHits" ));
      xmlDocument.setElementText("lastSearch", "");
      xmlDocument.removeResults();
    } 
    // Zero or negative counts parse without error here; they are not echoed into the form and are
    // rejected later by doCombinedSearch with "error.srch.invHits".
    if (nextPage == null) {    
      if (parArea != null) {
        xmlDocument.setSelected("select", "AREA", parArea);
      }
      if (noOfHits > 0 ) {
        xmlDocument.setValueInInput("NOOFHITS", parHits);
      }
      if (parSrch != null && parSrch.length() > 0) {
        xmlDocument.setValueInInput("SRCHSTRING", parSrch);
      }
      // Without a withAttr parameter the plain fulltext search runs, and lastSearch records
      // "searchFulltext.sap" as the search that was performed.
      if (parWithA == null)  { //search without attributes
         xmlDocument.setAttributeInInput("withAttr", "selected", "no");
         trc.debugT(thisMethod, "***** without attributes");
         xmlDocument.setElementText("lastSearch", "searchFulltext.sap");
         nextPage = doCombinedSearch(request,response,session,"/searchFulltext",xmlDocument);
      } else { // search with attributes
        // With attributes the form is locked to the chosen area, and the browser is redirected to
        // the attribute-preparation route with AREA in the query string; a null area is
        // concatenated as the text "null".
        xmlDocument.setAttributeInInput("withAttr", "selected", "yes");
        xmlDocument.setAttributeInInput("withAttr", "hidden", "hidden");
        xmlDocument.setAttributeInInput("AREA", "readOnly", "readOnly");
        try {
            trc.debugT(thisMethod, "***** with attributes");
            // substring(1) drops the constant's first character, so a value "/x" becomes the
            // relative URL "x.sap?AREA=...".
            response.sendRedirect(ActionsConstants.PREPSRCHATTR.substring(1) + ".sap?" + 
            ActionsConstants.AREA + "=" + parArea);
        } catch (Exception ex) {
            trc.debugT(thisMethod, "redirect failed");
        }
        // "none" is returned whether or not sendRedirect succeeded; a failure is only traced.
        nextPage = "none";
      }
    }
    trc.exiting();
    return nextPage;
  }

  private String doSearchAttr( HttpServletRequest request, HttpServletResponse response, HttpSession session,
      KwSearchXmlDocument xmlDocument )throws GeneralSecurityException
  {
    final String thisMethod = "doSearchAttr()";
    String nextpage;
    
    trc.entering(thisMethod);
    
    // Attribute searches share the combined search; their srchAttr_ fields are read there from the
    // request.
    nextpage = doCombinedSearch(request,response,session,"/searchFulltext",xmlDocument);
    
    trc.exiting();
    return nextpage;
  }

  /**
   * Adds one input field to the document for each search field the shell reports for the requested
   * area, then points the simple form at searchAttr.sap, so submitting it reaches the /searchAttr
   * route.
   */
  private String doPrepSrchAttr( HttpServletRequest request, 
                                 HttpServletResponse response, HttpSession session, 
                                 KwSearchXmlDocument xmlDocument ) throws GeneralSecurityException
  {
    final String thisMethod = "doPrepSrchAttr()";
    KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
    String id = ((KwUserSession) session.getAttribute("USER")).getId();
    String parArea = request.getParameter("AREA");
    String nextPage = "display";
    String[][] srchFlds = null;
    String[][] srchFldsVals = null;
    int length = 0;
    int i = 0;
    
    trc.entering(thisMethod);
    
    if (parArea != null) {
      // Column 0 of each row is the field key passed back to the shell for its value list, and
      // column 1 is handed to the document with it.
      srchFlds = kwShell.getFldsForSrch(id,parArea);
      if (srchFlds != null) {
        length = srchFlds.length;
        for (i = 0; i < length; i++) {
          srchFldsVals = kwShell.getAttrValsForSrch(id,parArea, srchFlds[i][0]);
          // A null value list selects the two-argument addSrchAttrInpFld; otherwise the values are
          // passed along as well.
          if (srchFldsVals == null) {
              xmlDocument.addSrchAttrInpFld(srchFlds[i][0], srchFlds[i][1]);
          } else {
            xmlDocument.addSrchAttrInpFld(srchFlds[i][0], srchFlds[i][1], srchFldsVals);
          }
        }
        xmlDocument.setAction("srchFormSimple", "searchAttr.sap");
      }
    }
    
    // A missing AREA or a null field list leaves the document untouched, but the page is still
    // "display".
    trc.exiting();
    return nextPage;
  }
  
  private String doExtendedSearch( HttpServletRequest request, HttpServletResponse response, HttpSession session,
      KwSearchXmlDocument xmlDocument )throws GeneralSecurityException
  {
    final String thisMethod = "doExtendedSearch()";
    String nextpage;
    
    trc.entering(thisMethod);
    
    nextpage = doCombinedSearch(request,response,session,"/extendedSearch",xmlDocument);
    
    trc.exiting();
    return nextpage;
  }
  
  /**
   * Validates the form, stores the query in the session for paging, runs the first page of the
   * combined search, and renders it into the document.
   */
  private String doCombinedSearch( HttpServletRequest request, HttpServletResponse response, HttpSession session,
      String srchType, KwSearchXmlDocument xmlDocument)throws GeneralSecurityException
  {
    final String thisMethod = "doCombinedSearch";
    KwSearchResults.Item[] items;
    try {
        // When reached from doSearchFulltext the parameters have already been parsed, so under the
        // Servlet API this call has no effect there.
        request.setCharacterEncoding(FORM_CHARSET);
      }
    catch (UnsupportedEncodingException e)
    {
    trc.catching(thisMethod,e);
    }

    trc.entering(thisMethod);
    
    Enumeration paraNames = request.getParameterNames();
    String nextPage = null;
    KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
    String id = ((KwUserSession) session.getAttribute("USER")).getId();
    String parSrch = request.getParameter("SRCHSTRING");
    String parArea = request.getParameter("AREA");
    String parLang = request.getParameter("LANGUAGE");
    String parHits = request.getParameter("NOOFHITS");
    boolean parFeat = isChecked(request.getParameter("FEATURELIST"));
    int noOfHits = 0;
    String parName = null;
    String parValue = null;
        
    // The request's LANGUAGE value is replaced by the user's context language, which sets both the
    // search language and the number locale.
    parLang = kwShell.getContextProperty(id,"LANGUAGE");
    // Two fixed fraction digits, so 0.5 formats as "0.50" in an English locale and "0,50" in a
    // German one.
    NumberFormat nf = NumberFormat.getNumberInstance(new Locale(parLang));
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
        
    ActionMessages messages = getActionMessages(request);
    KwSearchResults results = null;
    Properties attribs = null;
    ArrayList prevNext = new ArrayList();
    // A search refused by the checks below shows no results either.
    xmlDocument.removeResults();
    //1. Parameter SRCHSTRING
    if ( parSrch == null || parSrch.length() == 0)
    {
      // Later checks overwrite nextPage, so an empty query together with NOOFHITS=0 ends at
      // "error.sap" with both FATAL messages.
      log.warningT(trc, thisMethod,"Parameter {0} is missed", new Object[]{"SRCHSTRING"});
      nextPage = "/search.sap";
      messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL, "error.srch.noSrchString" ));
      
    } else {
      xmlDocument.setValueInInput("SRCHSTRING", parSrch);
      // The query is saved for paging even if the hit count later fails validation.
      session.setAttribute("SRCHSTRING", parSrch);
    }
    //2. Parameter NOOFHITS must be a positive integer
    try {
      noOfHits = Integer.parseInt(parHits);
      if ( noOfHits <= 0 ) {
          log.warningT(trc, thisMethod,"Parameter {0} is {1} <= 0", new Object[]{"NOOFHITS", new Integer(noOfHits)});
          nextPage = "error.sap";
          messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL, "error.srch.invHits" ));
      }
    } catch (Exception e) {
      log.warningT(trc, thisMethod,"Parameter {0} is \"{1}\" not an integer", new Object[]{"NOOFHITS", parHits});
      trc.catching(thisMethod,e);
      nextPage = "/search.sap";
      messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL, "error.srch.noHits" ));
    }
    if (nextPage == null) {
      // Autoboxed to Integer, which doPrevNextSearch casts back.
      session.setAttribute("NOOFHITS", noOfHits);
    }
    //3. Read all attributes
    attribs = new Properties();
    // The attribute set and area are stored in the session before being filled, and only when
    // validation succeeds, so paging keeps those of the search it pages through.
    if (nextPage == null) {
      // The same Properties object is filled by the loop below after it is stored, so the session
      // copy sees those entries.
      session.setAttribute("searchAttribs", attribs);
      session.setAttribute("searchArea", parArea);
    }
    while (paraNames.hasMoreElements()) {
      parName = (String)paraNames.nextElement();
      parValue = request.getParameter(parName);
      // Only non-empty parameters named "srchAttr_" plus at least one character are used, with the
      // prefix cut off: srchAttr_TYPE=pdf becomes TYPE=pdf.
      if (parName.length() > 9 && parName.startsWith("srchAttr_") && 
        parValue != null && parValue.length() > 0) {
        attribs.setProperty(parName.substring(9), parValue);
      }
    }
    //4. No errors find, perform search
    if (nextPage == null) { 
      trc.debugT(thisMethod,"Query:\"{0}\", Area:{1}, Language:{2}, GetFeatures:{3}, NoOfHits:{4}, Attributes:{5}",
         new Object[]{parSrch, parArea, parLang, new Boolean(parFeat), new Integer(noOfHits),attribs});      
      // The first page always starts at hit 1 and asks for noOfHits hits.
      results = kwShell.getCombinedSearchResults(id,parSrch, attribs,
                                                parArea,parLang, parFeat, 1,
                                                noOfHits, KwActionsUtils.getThisServerPath(request));
      items = results.getItems();
      // A short page means there is nothing further, so both links are hidden and no paging state
      // is written. A full page, or a null item array, starts a fresh page list [1, lastHit] at
      // index 0 with "next" enabled.
      if ( items != null && items.length < noOfHits) {
        xmlDocument.setPrevNext("no","no");
      } else { 
          //get start and end for building the list
          prevNext.add(new Integer(1));
          prevNext.add(new Integer(results.getLastHit()));
          session.setAttribute(prevNextSearch, prevNext);
          session.setAttribute(prevNextActIndex, new Integer(0));
          xmlDocument.setPrevNext("no","yes");
      }
      // Offset 0 is passed for the first page; doPrevNextSearch passes the page index times the
      // page size.
      nextPage = xmlDocument.prepareXmlDoc(results, nf, 0, messages);
      xmlDocument.setKwContext(kwShell.getContextAsProp(id), 
                                 kwShell.getContextAsQuery(id)); 
    }
    trc.exiting();
    return nextPage;
  }  

  /**
   * Reruns the saved combined search from the start stored for the neighbouring page and updates
   * the page list, index and link flags.
   */
  private String doPrevNextSearch( HttpServletRequest request, HttpServletResponse response, 
                                   HttpSession session, KwSearchXmlDocument xmlDocument, 
                                   boolean next ) throws GeneralSecurityException 
  {
    KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
    KwSearchResults results = null;
    KwSearchResults.Item[] items = null;
    String nextPage = null;
    String id = ((KwUserSession) session.getAttribute("USER")).getId();
    String parSrch = (String) session.getAttribute("SRCHSTRING");
    String parArea = (String) session.getAttribute("searchArea");
    Properties attribs = (Properties) session.getAttribute("searchAttribs");
    // Paging never requests the feature list, even if the original search did.
    boolean parFeat = false;
    String parLang = kwShell.getContextProperty(id,"LANGUAGE");
    Integer noOfHits = (Integer) session.getAttribute("NOOFHITS");
    ActionMessages messages = getActionMessages(request);
    NumberFormat nf = NumberFormat.getNumberInstance(new Locale(parLang));
    ArrayList prevNext = (ArrayList) session.getAttribute(prevNextSearch);
    Integer index = (Integer) session.getAttribute(prevNextActIndex);
    // Assumes a combined search has already stored the page list, index, hit count, query, area
    // and attributes in the session; without one, the search page.
    if (index == null) {
      return "/search.sap";
    }
    int idx = index.intValue();
    int start = 1;
    
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);

    // "Next" moves one entry on and is stepped back only when the new index is greater than the
    // list size; "previous" stops at index 0.
    if (next) {
        idx = idx + 1;
        if (idx > prevNext.size()) {
        	idx = idx - 1;
        }
    } else  {
        if (idx > 0) {
        	idx = idx -1;
        }
    }
    // Example: with list [1, L] at index 0, "next" gives idx 1 and a start of L.
    index = (Integer) prevNext.get(idx);
    start = index.intValue();
    results = kwShell.getCombinedSearchResults(id,parSrch, attribs,
        parArea,parLang, parFeat, start, noOfHits.intValue(),
        KwActionsUtils.getThisServerPath(request));
    items = results.getItems();
    if (items != null) {
      // The new page's last hit is inserted at idx+1, shifting any later entries; from [1, L] at
      // idx 1 the list becomes [1, L, L2].
      prevNext.add(idx+1, new Integer(results.getLastHit()));
      session.setAttribute(prevNextSearch, prevNext);
      session.setAttribute(prevNextActIndex, new Integer(idx));
      int numOfItems = items.length;
      // "Previous" is offered whenever the page does not start at hit 1, and "next" only when the
      // page came back full.
      if (numOfItems < noOfHits.intValue() ) {
        if (start == 1) {
            xmlDocument.setPrevNext("no","no");
        } else {
            xmlDocument.setPrevNext("yes","no");
        }
      } else {
        if (start == 1) {
            xmlDocument.setPrevNext("no","yes");
        } else {
            xmlDocument.setPrevNext("yes","yes");
        }
      }
    } else {
      if (start == 1) {
        xmlDocument.setPrevNext("no","no");
      } else {
        xmlDocument.setPrevNext("yes","no");
      }
    }
    // Example: idx 2 with 10 hits per page passes offset 20.
    nextPage = xmlDocument.prepareXmlDoc(results, nf, idx*noOfHits.intValue(), messages);      
    xmlDocument.setKwContext(kwShell.getContextAsProp(id), 
                               kwShell.getContextAsQuery(id)); 
    return nextPage;
  }

  /**
   * Collects the see-also objects from indexed request parameters and, if the counts are valid and
   * at least one pair was found, runs the see-also search and puts its results on the request as
   * "SRCHRES".
   */
  private String doSeeAlsoSearch( HttpServletRequest request, HttpServletResponse response, HttpSession session)throws GeneralSecurityException
  {
    final String thisMethod = "doSeeAlsoSearch";
    trc.entering(thisMethod);
    
    String nextPage = "success";
    KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    String parArea = request.getParameter("AREA");
    String parLang = request.getParameter("LANGUAGE");
    String parHits = request.getParameter("NOOFHITS");
    boolean parFeat = isChecked(request.getParameter("FEATURELIST"));
    int noOfHits = 0;
    String parPhio = null;
    int maxPhios = 0;
    int i = 0;
    int tilda = 0;
    
    ActionMessages messages = getActionMessages(request);
    KwSearchResults results = null;
    ArrayList phios = null;
    
    try {
      // Unlike the combined search, a non-numeric count here yields "error" and a non-positive one
      // "error.sap"; both keep the search from running.
      noOfHits = Integer.parseInt(parHits);
      if (noOfHits <= 0) {
          log.warningT(trc, thisMethod,"Parameter {0} is {1} <= 0", new Object[]{"NOOFHITS", new Integer(noOfHits)});
          nextPage = "error.sap";
          messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL, "error.srch.invHits" ));
      }
    } catch (Exception e) {
      log.warningT(trc, thisMethod,"Parameter {0} is \"{1}\" not an integer", new Object[]{"NOOFHITS", parHits});
      trc.catching(thisMethod,e);
      nextPage = "error";
      messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL, "error.srch.noHits" ));
    }
    parPhio = request.getParameter("MAXPHIOS");
    try {
      // A missing or non-numeric MAXPHIOS becomes -1, which skips collection and ends in the "no
      // phios" error.
      maxPhios = Integer.parseInt(parPhio);
    } catch (Exception e) {
      maxPhios = -1;
    }
    if (maxPhios > 0) {
      phios = new ArrayList();
      TreeMap seeAlsoParams = new TreeMap();
      Enumeration seeAlsoNames = request.getParameterNames();
      while (seeAlsoNames.hasMoreElements()) {
        String seeAlsoName = (String) seeAlsoNames.nextElement();
        // Only parameters named "SEEALSO" plus a number n with 1 <= n <= MAXPHIOS are used.
        if (seeAlsoName != null && seeAlsoName.startsWith("SEEALSO")) {
          String suffix = seeAlsoName.substring(7);
          try {
            int n = Integer.parseInt(suffix);
            // The round-trip check rejects non-canonical suffixes such as "01" or "+1", so each n
            // can match only one parameter name.
            if (n >= 1 && n <= maxPhios && String.valueOf(n).equals(suffix)) {
              // The TreeMap keeps the values in numeric order, so SEEALSO2 comes before SEEALSO10.
              seeAlsoParams.put(new Integer(n), request.getParameter(seeAlsoName));
            }
          } catch (NumberFormatException nfe) {
            // not an indexed see-also parameter
          }
        }
      }
      for (java.util.Iterator it = seeAlsoParams.values().iterator(); it.hasNext(); ) {
        parPhio = (String) it.next();
        if (parPhio != null) {
          // Each value is split at its first '~', and both sides must be non-empty: "A~B" gives
          // {"A","B"}, while "~B" and "A~" are dropped.
          tilda = parPhio.indexOf('~');
          if ((0 < tilda) && (tilda < parPhio.length()-1)) {
            phios.add(new String[]{parPhio.substring(0,tilda),parPhio.substring(tilda+1)});
           }
        }
      }
    }
    if (phios == null || phios.size() == 0) {
      log.warningT(trc, thisMethod,"Phios were not selected");
      nextPage = "error";
      messages.addMessage(new ActionMessage("actions", ActionMessage.FATAL, "error.srch.noPhios" ));
    }
    
    // Only a request that passed every check above still has "success" and reaches the shell; the
    // language comes from the request here, not from the user context.
    if ( "success".equals(nextPage)) {
      trc.debugT(thisMethod,"Area:{0}, Language:{1}, GetFeatures:{2}, NoOfHits:{3}, Phios:{4}",
         new Object[]{ parArea, parLang, new Boolean(parFeat), new Integer(noOfHits), phios});      
      results = kwShell.getSeeAlsoSearchResults( userSession.getId(), phios,
                                                parArea, parLang, parFeat, noOfHits, KwActionsUtils.getThisServerPath(request));
      request.setAttribute("SRCHRES", results);    
    }
    trc.exiting();
    return nextPage;
  }
  
  /**
   * Accepts "x" or "on" in any case; "on" is what a browser sends for a checked checkbox that has
   * no value attribute.
   */
  private boolean isChecked(String s) {
    return (s != null &&   
      ("x".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s)));
  }
  
  /**
   * Fills all areas, which are available for searching in the AREA-select box
   * @param xmlDocument Reference on the PageContextObject which keeps 
   *        the xml-Document, that will be displayed in jsp.
   * @param kwShell - instance of the KwShell
   * @param id - Unique ID, defined per user
   * @exception GeneralSecurityException
   * @return true if areas with a search index were found, false if not
   */  
  private boolean addSrchRelAreas(KwSearchXmlDocument xmlDocument,KwShell kwShell,String id) 
      throws GeneralSecurityException
  {
    String[][] areasDesc = null;
    boolean hasSrchArea = false;
    
    // Old options are removed first, so refilling on reset does not duplicate areas.
    xmlDocument.removeOptions("AREA");
    // Lists only the areas that have a search index in the user's context language; a null result
    // leaves AREA empty and returns false.
    areasDesc = kwShell.getAreasWithSrchIndex(kwShell.getContextProperty(id,"LANGUAGE"));
    if (areasDesc != null){
      hasSrchArea = true;
      xmlDocument.addOptions("AREA", areasDesc, "");
    }       
    return hasSrchArea;
  }  
}
