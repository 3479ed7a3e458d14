package com.sap.kw.kpro;

import com.sap.kw.jco.JcoConnection;
import com.sap.mw.jco.JCO;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

//
// Test of Knowledge Provider Pro Java API Library
// Simple driver for PhioAccess class
//

public class TestPhioAccess {
     
    /**
     * Prints each component's name, property and mimetype, then the PHIO properties, then the
     * first component as UTF-8 text.
     */
    public static void main(String[] args) {
        
        try {

           
        
            Properties connParams = JcoConnection.getConnPara();
            // The client is passed on as created; nothing here opens the connection.
            JCO.Client jcoClient = JcoConnection.getClient(connParams);
            
            // Parameters describing document to receive from KW and additional information
            String lo_class = "IWB2PPT";  // object class (= doc type)
            String lo_objid = "DE1E95D1F5E9D211B19B00A0C9F06992";  // object id (= doc number)
            String poolName = "KwConnPool-DE";
            Properties context = new Properties();
            context.put("RELEASE", "620");
            context.put("LANGUAGE", "DE");
            // These entries travel in the CONTEXT table, followed by TMP_LOCAL_CR_RESOLVE added by
            // PhioAccess.
            context.put("TMP_IWB_TASK","PREVIEW2");  // preview
            
            // Set access mode
            PhioAccess.setAccessMode(PhioAccess.HTTP_ACCESS);
            
            // retrieve document components and describe them
            PhioAccess access = new PhioAccess(poolName, jcoClient, lo_class, lo_objid, context);
            String[] comps = access.getComponents();
            for (int i= 0; i < comps.length; i++) {
                System.out.println(comps[i]+" "+access.getCompProperty(comps[i])+" "+access.getCompMimetype(comps[i]));
            }
            
            // Retrieve XML properties that are associated with the PHIO
            Properties phioProps = access.getPhioProperties();
            System.out.println ("PhioProperties:");
            Enumeration propNames = phioProps.propertyNames();
            
            while (propNames.hasMoreElements()) {
                String key = (String) propNames.nextElement();
                String value = phioProps.getProperty(key);
                System.out.println(key+" = "+value);
            }
            
            // print main document 
            InputStream is = access.getInputStream(comps[0]);
            InputStreamReader isr = new InputStreamReader(is,"UTF-8");
            BufferedReader br = new BufferedReader(isr);
            
            String line = br.readLine();
            while (line != null) {
                System.out.println(line);
                line = br.readLine();
            }
            br.close();
        } catch(Exception ex) {
           // Any failure, from connecting through reading, only prints its stack trace.
           ex.printStackTrace();
       }

        
     
    }
}
