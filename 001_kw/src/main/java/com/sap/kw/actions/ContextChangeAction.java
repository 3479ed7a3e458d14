/*
 * Shows and saves the user's context settings held by the shell: language, industry and release,
 * country, and the task flag. The change path reads the current values and fills the shared action
 * document with option lists from getCtxtInfo and the preselected values. The save path reads the
 * form parameters back and stores them with setContext. It then routes to content show for the
 * structure in the "_SLOIO" session attribute, or to top navigation. Industry and release travel
 * as one option value: the industry padded to ten characters followed by the release, which the
 * save path splits at position 10.
 */
package com.sap.kw.actions;

import com.sap.kw.access.KwShell;
import com.sap.kw.access.KwStatics;
import com.sap.kw.framework.ActionMessage;
import com.sap.kw.framework.ActionMessages;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;
import com.sap.tc.logging.Location;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The Action class extends the WebAction class of the
 * framework providing the handling of the context change.
 * <p>
 * In the case of a context save the method retrieves the new context settings
 * from the HTTP parameters and calls the set method of KwShell to store
 * the respective values.
 */
public final class ContextChangeAction extends WebAction {
  /**
   * Trace location used when login or security exceptions are caught in execute.
   */
  private static final Location trc =
    Location.getLocation(ContextChangeAction.class.getName());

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
   */
  @Override
  public String execute(HttpServletRequest  request,
                        HttpServletResponse response,
                        ActionParameter parameter) {

    String thisMethod = "execute";
    HttpSession session = request.getSession(false);
    String nextpage = "error.sap";
    String path = parameter.getPath();
    ActionMessages messages = getActionMessages(request);

    try {
      // Without an existing session the result is "logon"; paths other than the two known ones
      // keep "error.sap".
      if (session == null)  {
        nextpage = "logon";
      } else if (path.equals("/saveCtxt")) {
        nextpage = doContextSave(request, session);
      } else if (path.equals("/chngCtxt")) {
        nextpage = doContextChange(request, session);
      }
    }
    catch (LoginException le) {
      // Exceptions become info messages, and nextpage keeps the value set before the throw,
      // normally "error.sap".
      trc.catching(thisMethod, le);
      messages.addMessage
        (new ActionMessage("actions",
                           ActionMessage.INFO,
                           "error.jco.exception.login"));
    } catch (GeneralSecurityException gse) {
      trc.catching(thisMethod, gse);
      messages.addMessage
        (new ActionMessage("actions",
                           ActionMessage.INFO,
                           "error.jco.exception.security"));
    }
    return nextpage;
  }

  /**
   * Builds the context-change form. Each option group is removed and then re-added with its option
   * list and the currently stored selection, and the check box and context are set last.
   */
  private String doContextChange(HttpServletRequest request, HttpSession session)  throws GeneralSecurityException  {
    KwXmlDocument xmlDoc = (KwXmlDocument) actionDocument;
    String  nextPage = "success";
    KwShell kwShell = null;
    getActionMessages(request);
    String language = null;
    String release = null;
    String ind = null;
    String actPropVal = null;
    List valAndNameList = null;
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    String id = userSession.getId();

    nextPage = "display";
    kwShell = (KwShell) context.getAttribute("KW_SHELL");

    // The stored language takes precedence; the LANGUAGE request parameter is used only when none
    // is stored. The resulting language is passed to every getCtxtInfo call.
    language = kwShell.getContextProperty(id, "LANGUAGE");

    if (language == null || language.length() == 0) {
      language = request.getParameter("LANGUAGE");
    }
    valAndNameList = kwShell.getCtxtInfo(language, "LANGUAGES");
    xmlDoc.removeOptions("LANGUAGE");
    xmlDoc.addOptions("LANGUAGE", valAndNameList, language);

    release = kwShell.getContextProperty(id, "RELEASE");
    ind = kwShell.getContextProperty(id, "IWB_INDUSTRY");
    // the industry is padded to 10 characters, followed by the release
    if (ind == null || ind.length() == 0) {
      // Example: industry "AB" becomes "AB" followed by eight spaces, and a missing release leaves
      // only that padded industry. An industry of ten or more characters is kept as is, neither
      // padded nor cut.
      ind = "          ";
    } else {
      if (ind.length() < 10) {
        StringBuffer buf = new StringBuffer(ind);
        while (buf.length() < 10) { buf.append(" "); }
        ind = buf.toString();
      }
    }
    if(release == null || release.length() == 0) {
      release = "";
    }
    // The combined value becomes the preselected entry of the TMP_IWB_IND_REL options built from
    // the EXTENSIONS list.
    actPropVal = ind + release;

    valAndNameList = kwShell.getCtxtInfo(language, "EXTENSIONS");

    xmlDoc.removeOptions("TMP_IWB_IND_REL");
    xmlDoc.addOptions("TMP_IWB_IND_REL", valAndNameList, actPropVal);

    valAndNameList = kwShell.getCtxtInfo(language, "COUNTRIES");
    xmlDoc.removeOptions("IWB_COUNTRY");
    xmlDoc.addOptions("IWB_COUNTRY", valAndNameList, kwShell.getContextProperty(id, "IWB_COUNTRY"));

    xmlDoc.setChecked("TMP_IWB_TASK",
                      kwShell.getContextProperty(id, "TMP_IWB_TASK"));
    xmlDoc.setKwContext(kwShell.getContextAsProp(id),
                        kwShell.getContextAsQuery(id));
    return nextPage;
  }

  /**
   * Stores the submitted context and chooses where to continue. On success the user session
   * receives the new context, and PHIOACCESS and SearchDoc are removed from the session. On
   * failure the change form is shown again with a fatal message.
   */
  private String doContextSave(HttpServletRequest request, HttpSession session) throws GeneralSecurityException {
    String thisMethod = "doContextSave";
    String  nextPage = "success";
    ActionMessages messages = getActionMessages(request);
    String country = request.getParameter("IWB_COUNTRY");
    String indRel = request.getParameter("TMP_IWB_IND_REL");
    String release = "";
    String industry = "";
    String language = request.getParameter("LANGUAGE");
    String view = request.getParameter("TMP_IWB_TASK");
    KwShell kwShell = null;
    KwUserSession userSession = (KwUserSession) session.getAttribute("USER");
    String id = userSession.getId();
    String struc = null;
    String strucCl = null;

    // More than ten characters splits into the first ten as industry and the rest as release, both
    // trimmed; ten or fewer are all industry. Example: "AB" plus eight spaces plus "4.6C" gives
    // industry "AB" and release "4.6C". A missing parameter leaves both empty.
    if (indRel != null) {
      if (indRel.length() > 10) {
        release = indRel.substring(10);
        release = release.trim();
        industry = indRel.substring(0, 10);
        industry = industry.trim();
      } else {
        industry = indRel.trim();
      }
    }

    kwShell  = (KwShell) context.getAttribute("KW_SHELL");
    // The current structure id and its class are read before setContext so that content show can
    // be reopened on that structure afterwards.
    struc = (String) session.getAttribute("_SLOIO");
    if (struc != null) {
      strucCl = kwShell.getObjClass(struc);
    }
    boolean success = false;
    if (kwShell.setContext(id, language, release, industry, country, view)) {
      userSession.setKwContext(kwShell.getContext(id));
      session.removeAttribute("PHIOACCESS");
      if (struc != null && strucCl != null) {
        // A structure of class KwStatics.IWB0NOD is replaced by the user's root object and its
        // class.
        if (strucCl.equals(KwStatics.IWB0NOD)) {
          struc = kwShell.getRootObjId(id);
          strucCl = kwShell.getObjClass(struc);
        }
      }
      if (struc != null && strucCl != null) {
        KwHttpRequest  kwQuery = (KwHttpRequest) request.getAttribute("REQUEST_QUERY_STRING");
        kwQuery.setStrucId(struc);
        kwQuery.setStrucClass(strucCl);
        kwQuery.setSeqNum(0);
        // The query is pointed at the structure's node 0, and the page is CONTENTSHOW without its
        // first character plus ".sap".
        nextPage = ActionsConstants.CONTENTSHOW.substring(1) + ".sap";
      }
      else {
        nextPage = "topNavigation.sap";
      }
      success = true;
      session.removeAttribute("SearchDoc");
    }
    // Reached only when setContext returned false; the user is sent back to the change form.
    if (!success) {
      nextPage = "chngCtxt.sap";
      messages.addMessage (new ActionMessage ("actions",
                                              ActionMessage.FATAL,
                                              "error.contextChange.failed"));
    }
    return nextPage;
  }
}
