/*
 * Builds a fixed set of connection properties and turns any such property set into a JCO.Client.
 * The properties from getConnPara are meant to be passed to getClient.
 */
package com.sap.kw.jco;

import com.sap.mw.jco.JCO;

import java.util.Properties;

 public class JcoConnection {
  
  /**
   * Each call returns a new Properties object, so a caller can change its copy without affecting
   * other callers.
   */
  public static Properties getConnPara() {
    Properties connPara = new Properties();
    connPara.setProperty("client",   "000");
    connPara.setProperty("mshost",   "kpro-host.example");
    connPara.setProperty("group",    "SPACE");
    connPara.setProperty("r3name",   "D2L");
    connPara.setProperty("ashost",   "kpro-host.example");
    connPara.setProperty("sysnr",    "00"); 
    connPara.setProperty("passwd",   "<PASSWORD>");
    connPara.setProperty("user",     "demo_user");
    connPara.setProperty("lang",     "EN");
    return connPara; 
  }
  
  /**
   * Any exception from JCO.createClient is rethrown unchanged; nothing is caught or wrapped here.
   */
  public static JCO.Client getClient(Properties connPara) throws Exception {
      try {
          return JCO.createClient(connPara);
      }catch(Exception ex) {
          throw ex;
      }
  }
}
