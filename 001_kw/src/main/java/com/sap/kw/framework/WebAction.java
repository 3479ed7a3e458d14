/*
 * Defines the base class for request handlers in the framework. Classes in this package inject the
 * messages, servlet context, action document name, action document, transformer name and
 * transformer through the package-private setters. A subclass implements execute, which receives
 * the request, the response and an ActionParameter and returns a String.
 */
package com.sap.kw.framework;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;

/**
 * This class represents a user-defined action to handle a web request. The 
 * abstract <CODE>execute()</CODE> method must be overwritten to handle 
 * the demanded function.
 * 
 */
public abstract class WebAction 
{
    
    protected Messages messages = null;
    protected ServletContext context = null;
    protected String actionDocName = null;
    protected ActionDocument actionDocument = null;
    protected String transName = null;
    protected Transformer transformer = null; 
    
    
    
    
    /**
     * Subclasses put their request logic here; the fields set by the setters below are visible to
     * them as protected members.
     */
    public abstract String execute (HttpServletRequest request, 
                                    HttpServletResponse response, 
                                    ActionParameter parameters);
                                    
    protected ActionMessages getActionMessages(HttpServletRequest request) {
    
            // Returns null if nothing stored an ActionMessages object under this request
            // attribute, so addActionMessage requires that an earlier step has set it.
            return (ActionMessages) request.getAttribute(
                                    "com.sap.fin.webbase.framework.ActionMessages");
    }
    
    protected void addActionMessage(HttpServletRequest request, ActionMessage message)  {
     getActionMessages(request).addMessage(message);
     }
    
                           
       /**
        * These setters have package access, so only classes in com.sap.kw.framework can fill in
        * the fields that execute later reads.
        */
       void setMessages (Messages messages) { 
        this.messages = messages; 
    }
    
       void setContext (ServletContext context) { 
        this.context = context; 
    }
    
       void setActionDocName (String actionDocName) {  
        this.actionDocName = actionDocName; 
    }
    
    public String getActionDocName() {
        return actionDocName;
    }

       void setActionDocument (ActionDocument actionDocument) {  
        this.actionDocument = actionDocument; 
    }
    
       void setTransName (String transName) {
        this.transName = transName; 
    }
    
    public String getTransName() {
       return transName;
    }
    
       void setTransformer (Transformer transformer) {
         this.transformer = transformer; 
    }
    
    
    
}
