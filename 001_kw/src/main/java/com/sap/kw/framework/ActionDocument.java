package com.sap.kw.framework;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * Contract between the request processing and whatever renders the result: either an XML document
 * is set, or messages with a locale, filtered by a level from ActionMessage.
 */
public interface ActionDocument  {

   /**
    * Stores the referenced XML document to be returned.
    */
   void setXmlDocument(Document doc) throws NullPointerException;

   /**
    * Return the referenced XML document to be returned.
    */
   public Document getXmlDocument() throws NullPointerException;

   /**
    * Sets the Messages and ActionMessages for the ActionDocument (instead of XML)
    *
    * @param messages The Messages
    * @param actionMessages The ActionMessages
    * @param locale The Locale
    */
   void setMessages(Messages messages, ActionMessages actionMessages, Locale locale);

   /**
    * Sets the complete base url of the Webapplication which was called.
    * @param req The request of the call
    */
   void setBaseUrl(HttpServletRequest req);

   /**
    * Sets the message level which should be filtered when returning the messages.
    * Message level are defined in ActionMessage nad can be any of
    * FATAL,ERROR,WARING,INFO,SUCCESS
    * @param level One of the message levels defined in ActionMessage (FATAL,ERROR,WARING,INFO,SUCCESS)
    */
   void setMessageLevel(short level);
}
