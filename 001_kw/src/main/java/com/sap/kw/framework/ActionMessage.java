/*
 * Holds one message with a severity from FATAL (0) to SUCCESS (4), a key, a resource name and
 * optional positional parameters. The constructors take zero to four single parameters or an
 * array, and after construction the object is only read through its getters. ActionMessages files
 * instances by type and then by key.
 */
package com.sap.kw.framework;

public class ActionMessage {

   /**
    * Lower numbers are more severe. ActionMessages walks the types in this numeric order, and
    * FrontController accepts only 0 to 2 as its filter level.
    */
   public final static short FATAL=0;
   public final static short ERROR=1;
   public final static short WARNING=2;
   public final static short INFO=3;
   public final static short SUCCESS=4;

   short type;
   String key,resource;
   String[] parameters;

   public ActionMessage(String resource, short type,String key,String parameter) {
     this.resource=resource;
     this.type=type;
     this.key=key;
     this.parameters=new String[]{parameter};
   }

   public ActionMessage(String resource, short type,String key,String parameter1,String parameter2) {
     this.resource=resource;
     this.type=type;
     this.key=key;
     this.parameters=new String[]{parameter1,parameter2};
   }

   public ActionMessage(String resource, short type,String key,String parameter1,String parameter2,String parameter3) {
     this.resource=resource;
     this.type=type;
     this.key=key;
     this.parameters=new String[]{parameter1,parameter2,parameter3};
   }
   public ActionMessage(String resource, short type,String key,String parameter1,String parameter2,String parameter3,String parameter4) {
     this.resource=resource;
     this.type=type;
     this.key=key;
     this.parameters=new String[]{parameter1,parameter2,parameter3,parameter4};
   }

   /**
    * The array is stored as passed, not copied, so later changes the caller makes to it show
    * through getParameters.
    */
   public ActionMessage(String resource, short type,String key,String[] parameters) {
     this.resource=resource;
     this.type=type;
     this.key=key;
     this.parameters=parameters;
   }

   /**
    * Leaves parameters null, so getNumberOfParameters reports 0 while getParameters returns null.
    */
   public ActionMessage(String resource, short type,String key) {
     this.resource=resource;
     this.type=type;
     this.key=key;
   }

   /**
    * @return Returns the key.
    */
   public String getKey() {
      return key;
   }

   public String getResource() {
     return resource;
   }

   public short getType() {
      return type;
   }

   public String[] getParameters() {
      return parameters;
   }

   public int getNumberOfParameters() {
     return parameters == null ? 0 : parameters.length;
   }
}
