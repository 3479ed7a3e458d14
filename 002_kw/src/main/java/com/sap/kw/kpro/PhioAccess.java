/*
 * Reads the components of one physical object by running a single remote function call in the
 * constructor, then serving every later query from the XML result kept in getPhioAccess. The
 * constructor sends the logical object class and id plus the caller's context entries. It then
 * copies component names, properties and mimetypes into parallel arrays and records the physical
 * and logical ids. Components are looked up by name through getComponentOffset, and that offset
 * selects the matching row in the result tables. The static access mode must be set before
 * construction, because it decides both the CONTENT_ONLY flag sent in the call and the URI field
 * that getInputStream later reads.
 */
package com.sap.kw.kpro;

import com.sap.kw.basics.XmlR3Func;
import com.sap.mw.jco.JCO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//
// Class for reading the components of a physical information object
// via SDOK_GET_PHIO_ACCESS
//


public class PhioAccess {

    public static final int RFC_ACCESS = 1;
    public static final int HTTP_ACCESS = 2;
    public static final int HTTPS_ACCESS = 3;

    private PhioAccess() { }
    /**
     * The mode is static and shared by all instances, so changing it after an instance exists
     * changes which URI field that instance reads, but not what its call requested.
     */
    private static int accessMode = HTTP_ACCESS;   
 
    public static void setAccessMode(int mode) {
        accessMode = mode;
    }
    
    /**
     * fileNames and components are parallel arrays: index i describes the same component as item i
     * of the COMPONENTS table.
     */
    private String[] fileNames = null;
    private Properties[] components = null;
    private String ph_class = null;
    private String ph_objid = null;
    private String lo_class = null;
    private String lo_objid = null;
    private Properties context = null;
    /**
     * Holds the request and, after execFunc, the full function result that every getter and stream
     * reads.
     */
    XmlR3Func getPhioAccess;
    
    public PhioAccess(String poolName, JCO.Client client, String lo_class, String lo_objid, Properties context) 
        throws GeneralSecurityException
    { 
        String rfcFuncName = "SDOK_GET_PHIO_ACCESS";
        String rawMode = "X";
        // The flag is "X" only in RFC mode and a blank otherwise.
        String contentOnly = accessMode == RFC_ACCESS ? "X" : " ";
        String coverObjId = "";
        
        this.lo_class = lo_class;
        this.lo_objid = lo_objid;
        this.context = context;
        
       //
        // RFC call to SDOK_GET_PHIO_ACCESS
        //
        getPhioAccess = new XmlR3Func(poolName, client, rfcFuncName);
        getPhioAccess.setValueInInput("LOIO_OBJECT_ID", "CLASS", lo_class);
        getPhioAccess.setValueInInput("LOIO_OBJECT_ID", "OBJID", lo_objid);
        getPhioAccess.setValueInInput("RAW_MODE", rawMode);
        getPhioAccess.setValueInInput("CONTENT_ONLY", contentOnly);
        
        // get CONTEXT table and set entries from given Properties
        Element elemContext = getPhioAccess.getTableElement("CONTEXT");
        // context must not be null; propertyNames also yields keys that come only from its
        // defaults.
        Enumeration conEnum = context.propertyNames();
        // One field set is reused for every CONTEXT row and cleared after each append, so each row
        // starts empty.
        Properties fields = new Properties();
        while (conEnum.hasMoreElements()) {
            String key = (String) conEnum.nextElement();
            String value = context.getProperty(key);
            fields.setProperty("NAME",key);
            fields.setProperty("VALUE",value);
            getPhioAccess.appendItem(elemContext, fields);
            fields.clear();
        }
        // activate temporary resolution of cross references
        fields.setProperty("NAME","TMP_LOCAL_CR_RESOLVE");
        fields.setProperty("VALUE","X");
        getPhioAccess.appendItem(elemContext, fields);
        fields.clear();

        // call ABAP function
        getPhioAccess.execFunc(client);
        
        // retrieve information about components
        Element elem = getPhioAccess.getTableElement("COMPONENTS");
        
        // Items come in document order, and that position is the offset used later to index every
        // per-component table.
        NodeList fileNameList = elem.getElementsByTagName("item");
        
        int fileNameCount = fileNameList.getLength();
        fileNames = new String[fileNameCount];
        components = new Properties[fileNameCount];
        for (int i = 0; i < fileNameCount; i++) {
            Element item = (Element)fileNameList.item(i);
            String fileName = getPhioAccess.getValueAsString(item, "FILE_NAME");
            fileNames[i] = fileName;
            components[i] = new Properties();
            components[i].setProperty("PROPERTY", getPhioAccess.getValueAsString(item, "PROPERTY"));
            components[i].setProperty("MIMETYPE", getPhioAccess.getValueAsString(item, "MIMETYPE"));
        }
        // Read after execFunc, so the ids come from the function's output.
        ph_class = getPhioAccess.getValueFromOutput("PHIO_OBJECT_ID", "CLASS");
        ph_objid = getPhioAccess.getValueFromOutput("PHIO_OBJECT_ID", "OBJID");
        
        // if there is a cover IO, then use its ids as the logical object
        coverObjId = getPhioAccess.getValueFromOutput("COVER_LOIO","OBJID");
        // When a cover object id comes back, the stored logical ids are replaced. getLoioObjId and
        // getLoioObjCl can then differ from the constructor arguments.
        if (coverObjId.length() > 0) {
            this.lo_class = getPhioAccess.getValueFromOutput("COVER_LOIO","CLASS");
            this.lo_objid = getPhioAccess.getValueFromOutput("COVER_LOIO","OBJID");
        }
    }
    

    
    public Properties getContext() {
        return context;
    }

    public String getLoioObjId() {
        return lo_objid;
    }

    public String getLoioObjCl() {
        return lo_class;
    }
    
    public  String getPhioObjId() {
        return ph_objid;
    }
    
    public  String getPhioObjCl() {
        return ph_class;
    }
    
    // Get property set that is associated to PHIO
    Properties getPhioProperties() {
        // The PHIO_PROPERTIES table is re-read on every call into a new set. If a NAME repeats,
        // the later item's value wins.
        Properties properties = new Properties();
        Element elem = getPhioAccess.getTableElement("PHIO_PROPERTIES");
        
        NodeList propList = elem.getElementsByTagName("item");
        
        int propCount = propList.getLength();
        for (int i = 0; i < propCount; i++) {
            Element item = (Element)propList.item(i);
            String name = getPhioAccess.getValueAsString(item, "NAME");
            String value = getPhioAccess.getValueAsString(item, "VALUE");
            properties.put(name,value);
        }

        return properties;

    }
    
    /**
     * This is the internal array itself, so changing its entries changes what getComponentOffset
     * matches.
     */
    public String[] getComponents() {
        return fileNames;
    }
    
    // Locate component in list of files:
    // an exact match is preferred; otherwise the last match
    // ignoring upper vs. lower case is returned
    private int getComponentOffset(String compId) throws IOException {
        // Example: with fileNames {"a.TXT", "A.txt"} and compId "a.txt", neither entry is equal,
        // both match ignoring case, and offset2 ends at 1. With compId "A.txt", the exact match at
        // index 1 stops the loop.
        int offset = -1;
        int offset2 = -1;
        for (int i= 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            if (compId.equals(fileName)) {
                offset = i;
                break;
            } else if (compId.equalsIgnoreCase(fileName)) {
                offset2 = i;
            }
        }
        if (offset == -1)
            offset = offset2;
        // An unknown name, including a search over an empty component list, ends in an
        // IOException.
        if (offset == -1)
            throw new IOException("compId '"+compId+"' not found");
        return offset;

    }
    
    // private inner class that is used to return component contents as InputStream
    private class PhioInputStream extends InputStream {
        
        /**
         * firstLine and lastLine are zero-based, inclusive row indices into FILE_CONTENT_BINARY
         * for this component.
         */
        private int firstLine;
        private int lastLine;
        

        private int nextLine;
        private byte[] currentBlock = null;
        private int currentOffset;
        /**
         * Bytes still to deliver; this value caps the row that would run past the component's
         * size.
         */
        private int restBytes;
        private int blockLength;
        
        
        
        PhioInputStream(int offset) throws IOException {

            Element elem = getPhioAccess.getTableElement("COMPONENTS");
            NodeList compsList = elem.getElementsByTagName("item");
            Element item = (Element)compsList.item(offset);
            // FILE_SIZE is the byte count; the line numbers arrive one-based and are made
            // zero-based.
            restBytes = Integer.parseInt(getPhioAccess.getValueAsString(item, "FILE_SIZE"), 10);
            firstLine = Integer.parseInt(getPhioAccess.getValueAsString(item, "FIRST_LINE"), 10) - 1;
            lastLine = Integer.parseInt(getPhioAccess.getValueAsString(item, "LAST_LINE"), 10) -1 ;
            nextLine = firstLine;
        }

        // read next byte, get next line as necessary
        public int read() throws IOException {
            // A new row is fetched only when no block is loaded yet or the current one is used up.
            if (currentBlock == null || currentOffset >= blockLength) {
                if (nextLine > lastLine)
                    return -1; 
                Element elem = getPhioAccess.getTableElement("FILE_CONTENT_BINARY");
                NodeList compsList = elem.getElementsByTagName("item");
                // nextLine indexes the whole binary table, which holds the rows of all components,
                // so the range starts at firstLine.
                Element item = (Element)compsList.item(nextLine);
                currentBlock = (byte[])getPhioAccess.getValueAsObject(item, "LINE");
                currentOffset = 0;
                blockLength = currentBlock.length;
                // Example: with FILE_SIZE 2500 and rows of 1000 bytes, blocks of 1000, 1000 and
                // then 500 are delivered, leaving restBytes at 0.
                if (blockLength > restBytes) {
                    blockLength = restBytes;
                }
                restBytes -= blockLength;
                nextLine++;
            }
            // Masking with 0xFF turns the signed byte into 0 to 255, so a data byte is never
            // mistaken for the -1 end marker.
            return currentBlock[currentOffset++] & 0xFF;
        }

    }
    
        
    // get inputstream for component
    public InputStream getInputStream(String compId) throws IOException {
        int offset = getComponentOffset(compId);
        
        String tableName;
        String fieldName;
        String httpUrl;
        
        // In HTTPS mode the URI comes from COMPONENT_ACCESS at the same offset, which assumes that
        // table lists components in the same order as COMPONENTS.
        if (accessMode == HTTPS_ACCESS) {
            tableName = "COMPONENT_ACCESS";
            fieldName = "HTTPS_URI";
        } else {
            tableName = "COMPONENTS";
            fieldName = "URI";
        }
        
        Element elem = getPhioAccess.getTableElement(tableName);
        NodeList compsList = elem.getElementsByTagName("item");
        Element item = (Element)compsList.item(offset);
        httpUrl = getPhioAccess.getValueAsString(item, fieldName);
        // A null or empty URI falls back to streaming the bytes already held in the function
        // result.
        if (httpUrl != null && httpUrl.length() > 0) {
            URL url = new URL(httpUrl);
            return url.openStream();
        } else {
            return new PhioInputStream(offset);
        }
    }
    
    // get mimetype for a particular component
    public String getCompMimetype(String compId) throws IOException {
        int offset = getComponentOffset(compId);
        // components was filled in the constructor, so no table is read here.
        return components[offset].getProperty("MIMETYPE");
    }
    
    // get file length of component
    public int getCompLength(String compId) throws IOException {
        int offset = getComponentOffset(compId);
        int length = 0;
        Element elem = getPhioAccess.getTableElement("COMPONENTS");
        NodeList compsList = elem.getElementsByTagName("item");
        Element item = (Element) compsList.item(offset);
        // The byte count, as restBytes in PhioInputStream.
        length = Integer.parseInt(getPhioAccess.getValueAsString(item,"FILE_SIZE"));
        return length;
     
    }
    
    // Get Property that is associated to component
    public String getCompProperty(String compId) throws IOException {
        // Returns the PROPERTY value copied at construction for the matched component.
        int offset = getComponentOffset(compId);
        return components[offset].getProperty("PROPERTY");
    }
    
}
