package com.sap.kw.actions;

import com.sap.kw.access.KwShell;
import com.sap.kw.framework.ActionParameter;
import com.sap.kw.framework.WebAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Clear Cache Action: manages actions related to clearing KW cache.
 */
public class ClearCacheAction extends WebAction
{
   /**
    * Executes the Clear Cache Action.
    * @param   request     HTTP request object. 
    * @param   response    HTTP response object.
    * @param   parameter   action parameter object which contains information 
    *                      to specify the processing bundle.
    * @return  name of the next page
    */
   @Override
   public String execute(HttpServletRequest request, HttpServletResponse response, ActionParameter parameter) {
      // Get KwShell for use in this application
      KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");

      // Cache info is set before any clearing, so the page after a clear shows the figures from
      // before it.
      KwClearCacheXmlDocument xmlDocument = (KwClearCacheXmlDocument)actionDocument;
      xmlDocument.setStructCacheInfo(kwShell);
      
      String nextPage = "error.sap";
      String path = parameter.getPath();
      // A missing path shows the cache; any path other than the two known ones leads to error.sap.
      if (path == null)
         path = "/structCache";
      if ("/structCache".equals(path))
      {
         nextPage = "display";
      }
      else if ("/structCacheClear".equals(path))
      {
         setInternalStatus(xmlDocument, "clear");
         nextPage = doStructCacheClear();
      }
      return nextPage;
   }

   /** This method clears the cache. */
   private String doStructCacheClear() {
      String nextPage = "display";

      KwShell kwShell = (KwShell)context.getAttribute("KW_SHELL");
      kwShell.clearCache();
      
      return (nextPage);
   }

   /**
   * Private method for setting Internal Status
   * @param    xmlDoc    xmlDoc object
   * @param    newStatus Status
   */
   private void setInternalStatus(KwXmlDocument xmlDoc, String newStatus) {
      Element rootElem = xmlDoc.getXmlDocument().getDocumentElement( );
      Element elem = null;
      Node node = null;

      // Needs an internalStatus element with a child node; only the first such element is changed.
      elem = (Element)rootElem.getElementsByTagName("internalStatus").item(0);
      node = elem.getFirstChild();
      node.setNodeValue(newStatus);

   }
}
