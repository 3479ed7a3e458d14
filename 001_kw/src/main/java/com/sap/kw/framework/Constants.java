/*
 * Names shared across the framework: the ServletContext keys under which FrontController stores
 * Messages, the configurator and its file; the "none" result that suppresses forwarding; and the
 * "/GRMG" path prefix.
 */
package com.sap.kw.framework;

public class Constants {
   public final static String MESSAGES = "com.sap.fin.webbase.framework.Messages";
   public final static String ACTIONMESSAGES = "com.sap.fin.webbase.framework.ActionMessages";
   public final static String DEFAULTERRORSCREEN="DEFAULTERRORSCREEN";
   public final static String APPLCONFIGFILE="com.sap.fin.webbase.framework.APPLCONFIGFILE";
   public final static String APPLCONFIG="com.sap.fin.webbase.framework.APPLCONFIG";
   public final static String NONE="none";
   public final static String DISPLAY="display";
   public final static String GRMG="/GRMG";
   public final static String USEXSLT="useXslt";
}
