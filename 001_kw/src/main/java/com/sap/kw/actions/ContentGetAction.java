/*
 * Dispatches content requests by action path to handlers that read the parsed query from the
 * request attribute "REQUEST_QUERY_STRING", the user session from the "USER" session attribute and
 * the shell from the "KW_SHELL" context attribute. The show, next and previous handlers fill the
 * shared action document with structure and content, and save the query to the session when
 * preparation succeeds. The component and content handlers delegate to KwActionsUtils, which
 * writes object content to the response. Sync looks up the structures that use an object and
 * either redirects to content show or lists them. Each handler starts from "error.sap" and returns
 * another page only on success.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwInfoObject;
import com.sap.kw.access.KwShell;
import com.sap.kw.access.KwStatics;
import com.sap.kw.access.KwWhereUsedList;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.kw.kpro.PhioAccess;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The Action class extends the WebAction class of the
 * framework providing the handling of a HTTP-GET request to obtain
 * content from the repository.
 * <p>
 * It retrieves the query from the request attribute "REQUEST_QUERY_STRING".
 * <p>
 * The provided query string either
 * <p>
 * <ul>
 * <li> contains the navigation state of the content to be displayed
 *      (structure and content object)
 * <p>
 * or
 * <li> contains an explicitly identified object which is not necessarily part
 *      of the hierarchy.
 * </ul>
 * <p>
 * More parameters might be provided to identify the required component.
 * <p>
 * Appropriate methods are called to retrieve the required
 * content from the shell, relying on the different parts of the context.
 */
public final class ContentGetAction extends WebAction {
  /**
   * Trace location named after this class, used for entry, exit and caught-exception tracing.
   */
  private static final Location trc =
    Location.getLocation(ContentGetAction.class.getName());

  /**
   * Application log category; here it is used only to warn when sync finds no where-used entries.
   */
  private static final Category log =
    Category.getCategory(Category.APPLICATIONS, Logging.CATEGORY);

  /**
   * RCS ID String
   */
  static final String rcsId =
    "LogonAction: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

  /**
   * Processes the given request using the given request object and
   * returns the page to be used for output after the processing.
   *
   *  @param  request   The HTTP request we are processing
   *  @param  response  The HTTP response we are processing
   *  @param  parameter Information about the action
   *
   *  @return String identifier for the next page to be used
   *                 (can also be null)
   */
  @Override
  public String execute(HttpServletRequest  request,
                        HttpServletResponse response,
                        ActionParameter parameter) {

    // getSession(false) never creates a session, so a null result sends the request to the URL
    // logon page instead of dispatching it.
    HttpSession session = request.getSession(false);
    // Returned unchanged when the path matches none of the branches, or when a login or security
    // exception is caught below.
    String nextpage = "error.sap";
    String path = parameter.getPath();
    String thisMethod = "execute";
    ActionMessages messages = getActionMessages(request);

    trc.entering("execute path: " + path);

    try {
      if (session == null)  {
        nextpage="/logonFromUrl.sap";
      } else if (path.equals("/contentShow")) {
        nextpage = doContentShow(request, response, session);
      } else if (path.equals("/component_get")) {
        nextpage = doComponentGet(request, response, session);
      } else if (path.equals("/content_get")) {
        nextpage = doContentGet(request, response, session);
      } else if (path.equals("/next")) {
        nextpage = doContentNextOrPrev(request, response, session, true);
      } else if (path.equals("/previous")) {
        nextpage = doContentNextOrPrev(request, response, session, false);
      } else if (path.equals("/sync")) {
        nextpage = doContentSync(request, response, session);
      } else if (path.equals("/contentServer")) {
        nextpage = doContentServer(request, response, session);
      }
    }
    catch (LoginException le) {
      // Login and security failures become info messages rather than propagating; nextpage keeps
      // the value it had before the throw, normally "error.sap".
      trc.catching("execute", le);
      messages.addMessage(
        new ActionMessage("actions",
                          ActionMessage.INFO,
                          "error.jco.exception.login"));
    } catch (GeneralSecurityException gse) {
      trc.catching("execute", gse);
      messages.addMessage(
        new ActionMessage("actions",
                          ActionMessage.INFO,
                          "error.jco.exception.security"));
    }

    trc.exiting();

    return nextpage;
  }

  /**
   * prepareNavigationState runs before the structure and content ids are read, so the values read
   * reflect whatever it set on kwQuery. The query is saved to the session only when
   * prepareKwNavContDoc returns true, but "display" is returned whenever the query has parameters.
   * A query without parameters adds an error message naming the original query string and returns
   * "error.sap".
   */
  private String doContentShow(HttpServletRequest  request,
                               HttpServletResponse response,
                               HttpSession session)
                               throws GeneralSecurityException {
    String nextPage = "error.sap";
    KwNavContXmlDocument xmlDoc = (KwNavContXmlDocument) actionDocument;
    ActionMessages messages = getActionMessages(request);
    KwShell kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
    if (!kwQuery.isNoParams()) {
      KwActionsUtils.prepareNavigationState(kwQuery, userSession, kwShell, session, messages);
      String struc  = kwQuery.getStrucId();
      String sClass = kwQuery.getStrucClass();
      String loioCont  = kwQuery.getContentId();
      String lClass = kwQuery.getContentClass();
      int seqNum = kwQuery.getSeqNumAsInt();
      if (KwActionsUtils.prepareKwNavContDoc(xmlDoc, struc, sClass, loioCont, lClass,
                                             userSession, seqNum, kwQuery, kwShell, messages, session)) {
        kwQuery.saveToSession(session);
      }
      nextPage = "display";
    }
    else {
      messages.addMessage (new ActionMessage ("actions",
                                              ActionMessage.ERROR,
                                              "error.contentGet.query",
                                              kwQuery.getOrigQueryString()));
    }
    return nextPage;
  }

  /**
   * Path info ending in ".gif" or ".jpg", compared case-insensitively, is served as an image
   * component of the object in PHIOACCESS; anything else, including no path info, goes through
   * newContent. Example: "/img/Logo.GIF" lowercases to "/img/logo.gif" and takes the component
   * branch.
   */
  private String doContentGet(HttpServletRequest  request,
                              HttpServletResponse response,
                              HttpSession session)
                              throws GeneralSecurityException {

    ActionMessages messages = getActionMessages(request);
    String pathInfo = request.getPathInfo();
    String lowCasedPathInfo = pathInfo;
    if (pathInfo != null) {
      lowCasedPathInfo = pathInfo.toLowerCase();
    }
    String nextPage;
    if ((pathInfo != null) &&
         (lowCasedPathInfo.endsWith(".gif") || lowCasedPathInfo.endsWith(".jpg"))) {
      nextPage = getPhioComponent(request, response, session, messages, pathInfo);
    } else {
      nextPage = newContent(request, response, session, messages);
    }
    return nextPage;
  }

  /**
   * Needs both content id and class in the query; unlike newContent it neither asks
   * prepareNavigationState for an id nor derives the class. The component name and a cache max-age
   * read from a request attribute go to displayRawSource, which writes the response and supplies
   * the next page.
   */
  private String doContentServer(HttpServletRequest  request,
                                 HttpServletResponse response,
                                 HttpSession session)
                                 throws GeneralSecurityException {

    String  nextPage = "error.sap";
    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    KwShell kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    ActionMessages messages = getActionMessages(request);
    String loioClass = kwQuery.getContentClass();
    String loio  = kwQuery.getContentId();

    if ((loio == null) || loioClass == null) {
      messages.addMessage (new ActionMessage ("actions",
                                              ActionMessage.ERROR,
                                              "error.contentGet.query",
                                              kwQuery.getOrigQueryString()));
    }
    else  {
      String comp  = kwQuery.getComponentName();
      String cacheControlMaxAge = (String)request.getAttribute("com.sap.kw.framework.cacheControlMaxAge");
      nextPage = KwActionsUtils.displayRawSource(loio, loioClass, comp, userSession, kwQuery, kwShell,
                                                 messages, response, session, cacheControlMaxAge);
    }
    return nextPage;
  }


  /**
   * Passes content id, class, component name and sequence number from the query straight to
   * displayPhioContent without null checks; getPhioComponent sets these on the query before
   * calling here.
   */
  private String doComponentGet(HttpServletRequest  request,
                                HttpServletResponse response,
                                HttpSession session)
  throws GeneralSecurityException {
    String  nextPage = "error.sap";
    ActionMessages messages = getActionMessages(request);
    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
    KwShell kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    String loio  = kwQuery.getContentId();
    String loioClass = kwQuery.getContentClass();
    String comp  = kwQuery.getComponentName();
    int    seqNum = kwQuery.getSeqNumAsInt();
    String cacheControlMaxAge = (String)request.getAttribute("com.sap.kw.framework.cacheControlMaxAge");
    nextPage = KwActionsUtils.displayPhioContent(loio, loioClass, comp, seqNum, userSession, kwQuery, kwShell,
                                                 messages, response, session, cacheControlMaxAge);
    return nextPage;
  }


  /**
   * Resolves the object in two fallback steps: with no content id, prepareNavigationState may set
   * one, and with an id but no class, the shell looks the class up. Only when both are known is
   * the content displayed; otherwise an error message is added and "error.sap" returned.
   */
  private String newContent(HttpServletRequest  request,
                           HttpServletResponse response,
                           HttpSession session,
                           ActionMessages messages)
                           throws GeneralSecurityException {

    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");

    String  nextPage = "error.sap";
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    KwShell kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    String loioClass = kwQuery.getContentClass();
    String loio = kwQuery.getContentId();
    if (loio == null) {
      KwActionsUtils.prepareNavigationState(kwQuery, userSession, kwShell, session, messages);
      loio  = kwQuery.getContentId(); // could still be null
      loioClass = kwQuery.getContentClass();
    }
    if (loio != null && loioClass == null) {
      loioClass = kwShell.getObjClass(loio);
    }

    if (loio == null || loioClass == null) {
      messages.addMessage (new ActionMessage ("actions",
                                              ActionMessage.ERROR,
                                              "error.contentGet.query",
                                              kwQuery.getOrigQueryString()));
    }
    else  {
      String cacheControlMaxAge = (String)request.getAttribute("com.sap.kw.framework.cacheControlMaxAge");
      nextPage = displayContent(kwShell, userSession, loioClass, loio, kwQuery, session,
                                response, messages, cacheControlMaxAge);
    }
    return nextPage;
  }


  /**
   * Adds the component name and sequence number from the query and returns the page chosen by
   * displayPhioContent.
   */
  private String displayContent(KwShell kwShell,
                                KwUserSession userSession,
                                String loioClass,
                                String loio,
                                KwHttpRequest kwQuery,
                                HttpSession session,
                                HttpServletResponse response,
                                ActionMessages messages,
                                String cacheControlMaxAge)
                                throws GeneralSecurityException {
    String comp = kwQuery.getComponentName();
    int seqNum   = kwQuery.getSeqNumAsInt();
    return KwActionsUtils.displayPhioContent(loio, loioClass, comp, seqNum, userSession, kwQuery, kwShell,
                                                 messages, response, session, cacheControlMaxAge);
  }


  private String getPhioComponent(HttpServletRequest request,
                                  HttpServletResponse response,
                                  HttpSession session,
                                  ActionMessages messages,
                                  String pathInfo)
                                  throws GeneralSecurityException {
    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
    // Relies on a "PHIOACCESS" session attribute left by an earlier display; without it, the
    // error page.
    PhioAccess phioAcc =  (PhioAccess) session.getAttribute("PHIOACCESS");
    if (phioAcc == null) {
      return "error.sap";
    }
    // The component is the last path segment minus its last four characters, with the extension
    // from the last dot added back, so its case is kept. Example: "/a/Logo.GIF" gives index 2,
    // comp "Logo", ext ".GIF", result "Logo.GIF". Cutting four characters matches the ".gif" or
    // ".jpg" suffix checked in doContentGet.
    int index = pathInfo.lastIndexOf("/");
    String comp = pathInfo.substring(index + 1, pathInfo.length() -4);
    index = pathInfo.lastIndexOf(".");
    String ext = pathInfo.substring(index, pathInfo.length());
    comp +=  ext;
    // Object id and class come from PHIOACCESS and replace whatever the query held.
    kwQuery.setContentId( phioAcc.getLoioObjId()  );
    kwQuery.setContentClass(phioAcc.getLoioObjCl());
    kwQuery.setComponentName(comp);
    return doComponentGet(request, response, session);
  }


  /**
   * Steps from the query's sequence number to the following or preceding node of the structure and
   * displays the leaf that is reached. Negative results from getNextNavNode or getPrevNavNode are
   * clamped to 0, the first node.
   */
  private String doContentNextOrPrev(HttpServletRequest request,
                                     HttpServletResponse response,
                                     HttpSession session,
                                     boolean next)
                                     throws GeneralSecurityException {
    ActionMessages messages = getActionMessages(request);
    KwNavContXmlDocument xmlDoc = (KwNavContXmlDocument) actionDocument;
    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
    KwShell kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    String  nextPage = "error.sap";
    // Only an initial value; inside the parameter branch it is assigned by getNextNavNode or
    // getPrevNavNode before use.
    int nextNum = -1;
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    String id = userSession.getId();
    if (!kwQuery.isNoParams()) {
      KwActionsUtils.prepareNavigationState(kwQuery, userSession, kwShell, session, messages);
      String struc  = kwQuery.getStrucId();
      String sClass = kwQuery.getStrucClass();
      int seqNum = kwQuery.getSeqNumAsInt();
      if (next) { // next is requested
        nextNum = kwShell.getNextNavNode(id, struc, seqNum);
      }
      else { // prev.is requested
        nextNum = kwShell.getPrevNavNode(id, struc, seqNum);
      }
      if (nextNum < 0) {
        nextNum = 0;
      }
      String nextLoio = kwShell.getLoioFromSeqNum(id, struc, nextNum);
      String lClass = kwShell.getObjClass(nextLoio);
      // Descends until the node is neither a structure nor a folder. A structure is opened,
      // becomes the current structure, and navigation restarts at its node 0. A folder has its
      // path opened and the next or previous step is taken again from seqNum.
      while (KwShell.isStruct(lClass) || (kwShell.isFolderObjId(nextLoio))) {
        if (KwShell.isStruct(lClass))
        {
          kwShell.open(id, struc, nextNum); // open next structure
          struc = nextLoio;
          sClass = lClass;
          nextNum = 0;
          seqNum  = 0;
          nextLoio = kwShell.getLoioFromSeqNum(id, struc, nextNum);
          lClass = kwShell.getObjClass(nextLoio);
        }
        else {
          kwShell.openPathToLoio(id, struc, nextNum);

          if (next) { // next is requested
            nextNum = kwShell.getNextNavNode(id, struc, seqNum);
          }
          else  { // prev.is requested
            nextNum = kwShell.getPrevNavNode(id, struc, seqNum);
          }
          if (nextNum < 0) {
            nextNum = 0;
          }
          nextLoio = kwShell.getLoioFromSeqNum(id, struc, nextNum);
          lClass = kwShell.getObjClass(nextLoio);
        }
      }
      // The loop exits only after isFolderObjId returned false for nextLoio, so this throws only
      // if a second call answers differently.
      if (kwShell.isFolderObjId(nextLoio)) {
        throw new NullPointerException("FOLDER FOUND, CAN'T HAPPEN");
      }
      // Opens the path to the chosen leaf using struc and nextNum, which the loop may have
      // changed, before the document is prepared from them.
      kwShell.openPathToLoio(id, struc, nextNum);
      if (KwActionsUtils.prepareKwNavContDoc(xmlDoc, struc, sClass, nextLoio, lClass, userSession,
                                             nextNum, kwQuery, kwShell, messages, session)) {
        kwQuery.saveToSession(session);
      }
      nextPage = "display";          // we found a 'new' leaf
    }
    else {
      messages.addMessage (new ActionMessage ("actions",
                                              ActionMessage.ERROR,
                                              "error.contentGet.query",
                                              kwQuery.getOrigQueryString()));
    }
    return nextPage;
  }

  /**
   * Finds the structures that use the current object. The object comes from the query, or from
   * PHIOACCESS when the query lacks its id or class.
   */
  private String doContentSync(HttpServletRequest request,
                               HttpServletResponse response,
                               HttpSession session)
                               throws GeneralSecurityException {
    String thisMethod = "doContentSync()";
    trc.entering(thisMethod);
    String nextPage = "error.sap";
    ActionMessages messages = getActionMessages(request);
    KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    String id = userSession.getId();
    KwShell kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    String objId = kwQuery.getContentId();
    String objCl = kwQuery.getContentClass();
    if (objId == null || objCl == null) // from the phio check if we have an id since we came from sync
    {
      PhioAccess phioAcc =  (PhioAccess) session.getAttribute("PHIOACCESS");
      if (phioAcc != null) {
        objId = phioAcc.getLoioObjId();
        objCl = phioAcc.getLoioObjCl();
      }
    }
    trc.debugT(thisMethod, "{0} {1} {2}", new Object[]{userSession.getUser(), objCl, objId});
    if (objId != null && objCl != null)
    {
      // The query's context plus the user name under KwStatics.TMP_USER is passed to
      // getPhioAccess, and the id and class it returns replace the looked-up ones before the
      // where-used list is read.
      KwContext context = KwQueryUtil.getContext (kwQuery, kwShell, userSession.getId());
      Properties propContext = context.getContextAsProp();
      String userName = userSession.getUser();
      propContext.put (KwStatics.TMP_USER, userName );

      PhioAccess phioAccess = kwShell.getPhioAccess(id, objId, objCl, propContext);
      objCl = phioAccess.getLoioObjCl();
      objId = phioAccess.getLoioObjId();

      KwWhereUsedList whereused = kwShell.getWhereUsedList(id, objCl, objId);
      int whereusedLen = whereused.getLength();
      trc.debugT(thisMethod, "Length is {0}", new Object[]{Integer.valueOf(whereusedLen)});
      // With exactly one use, the query is pointed at that structure and content, and
      // "/contentShow.sap" is returned.
      if (whereused.getLength() == 1)
      {
        KwInfoObject structure = whereused.getStrucObject(0);
        kwQuery.setStrucClass(structure.getObjClass());
        kwQuery.setStrucId(structure.getObjId());
        KwInfoObject content = whereused.getContentObject(0);
        kwQuery.setContentClass(content.getObjClass());
        kwQuery.setContentId(content.getObjId());
        nextPage = "/contentShow.sap";
      }
      else
      {
        // With zero or several uses, zero is logged as a warning, descriptions are filled in, the
        // list is sorted, and the where-used document gets the list and the current context for
        // the "display" page.
        if (whereused == null || whereusedLen == 0) {
          log.warningT(trc, "Not found where used for {0} {1}", new Object[]{objCl, objId});
        }
        kwShell.setWhereUsedDescriptions(whereused, id);
        if (whereused != null) {
          whereused.sort();
        }
        KwContext kwContext = KwQueryUtil.getContext (kwQuery, kwShell, id );

        KwWhereUsedXmlDocument xmlDoc = (KwWhereUsedXmlDocument) actionDocument;
        xmlDoc.setKwContext(kwContext.getContextAsProp(), kwContext.getContextAsQuery());
        xmlDoc.setWhereUsedItems(whereused);
        nextPage = "display";
      }
    }
    else {
      messages.addMessage (new ActionMessage ("actions",
                                              ActionMessage.ERROR,
                                              "error.contentGet.query",
                                              kwQuery.getOrigQueryString()));
    }
    trc.exiting();
    return nextPage;
  }
}
