/*
 * Bundles a path with an ActionMessages and a Messages object. It can be built only inside this
 * package, and it is read through getters.
 */
package com.sap.kw.framework;

public class ActionParameter {
   
   String path;
   ActionMessages am;
   Messages messages;

   ActionParameter(String path,ActionMessages am,Messages allMess) {
      this.am=am;
      this.path=path;
      this.messages=allMess;
   }

   public String getPath() {
      return path;
   }

   public ActionMessages getActionMessages() {
      return am;
   }
   
   public Messages getMessages() {
      return messages;
   } 
}
