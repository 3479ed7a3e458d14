package com.sap.kw.actions;

import com.sap.kw.access.KwSearchResults;
import com.sap.kw.access.KwShell;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;

import java.text.NumberFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Shows the result of the see-also search: SearchAction forwards to "success" with the results in
 * request attribute SRCHRES, which are shown in the search document like the hits of a search.
 */
public final class SeeAlsoResultAction extends WebAction {

  @Override
  public String execute(HttpServletRequest request, HttpServletResponse response, ActionParameter parameter) {
    // getSession(false) never creates a session, so a request without one goes to the error page
    // instead of running on a new, empty session.
    HttpSession session = request.getSession(false);
    KwSearchResults results = (KwSearchResults) request.getAttribute("SRCHRES");
    // only reached by the forward of a see-also search
    if (session == null || results == null) {
      return "error.sap";
    }
    KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
    // A session reached here is expected to hold the user session under "USER"; its id keys every
    // context lookup on the shell below.
    String id = ((KwUserSession) session.getAttribute("USER")).getId();
    KwSearchXmlDocument xmlDocument = (KwSearchXmlDocument) actionDocument;

    // ranking numbers as in the search: the context language, two fraction digits
    NumberFormat nf = NumberFormat.getNumberInstance(new Locale(kwShell.getContextProperty(id, "LANGUAGE")));
    // Minimum and maximum both 2 fix the width, e.g. 0.5 shows as "0.50" and 1.234 as "1.23" in an
    // English context.
    nf.setMinimumFractionDigits(2);
    nf.setMaximumFractionDigits(2);
    xmlDocument.setKwContext(kwShell.getContextAsProp(id), kwShell.getContextAsQuery(id));
    return xmlDocument.prepareXmlDoc(results, nf, 0, getActionMessages(request));
  }
}
