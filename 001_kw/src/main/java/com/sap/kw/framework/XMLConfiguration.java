package com.sap.kw.framework;

import com.sap.kw.basics.DOMUtil;
import com.sap.tc.logging.Location;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class implements a XML configuration file based on the w3c standards
 */
public class XMLConfiguration {

	private static final Location trc = Location.getLocation(XMLConfiguration.class.getName());
		
    private Element root=null;
    private final String cnstrctr="constructor";


	/** Constructor which loads the xml configuration file from a file
	 * @param filename xml configuration file
	 */
	
	public XMLConfiguration(String filename) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			DocumentBuilder parser=dbf.newDocumentBuilder();
			doc=parser.parse(new File(filename));
			root=doc.getDocumentElement();
		} catch (Exception ex) {
			trc.debugT(cnstrctr,"Could not load "+filename);
			// Any load or parse failure is rethrown as a NullPointerException carrying the file
			// name, and the original cause is dropped.
			throw new NullPointerException("Could not load "+filename);
		}
	}
	
	/** Constructor which loads the xml configuration file from an input stream
	 * @param in InputStream to load the xml configuration file from
	 * @param sysId String The Id for the XML Input Source
	 */

	public XMLConfiguration (InputStream in,String sysId) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			DocumentBuilder parser=dbf.newDocumentBuilder();
			doc=parser.parse(in,sysId);
		} catch (Exception ex) {
			trc.catching(cnstrctr,ex);
			throw new RuntimeException("Could not load from Input Stream",ex);
		}
		// This line is reached only after a successful parse, because every failure has already
		// been rethrown.
		root=doc.getDocumentElement();
	}

	/** Constructor which loads the xml configuration file from an input stream
	 * @param in InputStream to load the xml configuration file from
	 */
	
	public XMLConfiguration (InputStream in) {
		Document doc=null;
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			DocumentBuilder parser=dbf.newDocumentBuilder();
			doc=parser.parse(in);
		} catch (Exception ex) {
			trc.catching(cnstrctr,ex);
			throw new RuntimeException("Could not load from Input Stream",ex);
		}
		root=doc.getDocumentElement();
	}
	
	
	/** Constructor which loads the xml configuration file from a Document
	 */
	
	public XMLConfiguration(Document  doc) {
		if (doc==null) {
			throw new NullPointerException("Document is null");
		}
		root=doc.getDocumentElement();
	}

    /**   Write the xml configuration file to the file system at the specified
     * location.
     * 
     * @param filename -- filename where the configuration must be saved to.
     */
     
    public void writeXMLConfiguration(String filename) {
        Source src;
        Result res;
        File   filToWriteTo;
        Transformer xformer;
        
        try  {  
            // The whole owner document is serialized, not just the root element. An identity
            // transformer writes it out unchanged.
            src       = new DOMSource(root.getOwnerDocument()); 
            filToWriteTo = new File(filename);
            res          = new StreamResult(filToWriteTo); 
            xformer   = TransformerFactory.newInstance().newTransformer();
        
            xformer.transform(src, res);
        }
        catch (TransformerConfigurationException e)  {
            trc.catching(cnstrctr,e);
            throw new RuntimeException("Writing the new configuration failed",e);
        }
        catch (Exception e)  {  
            trc.catching(cnstrctr,e);
            throw new RuntimeException("Writing the new configuration failed",e);
        }
    }
    
    
    /**   Save the actual configuration to the filesystem by recording the date and 
     * time into the filename. The filename will be build up by the filename and then the 
     * actual date and  time (seconds) is included. This is the format: 
     * filename_YYYYMMDD-HHMMSS.xml
     * 
     *  Since the date and time can be determined as perfectly fit into the filename 
     *  format the existence of the file will NOT be checked.
     * 
     * @param filename -- filename where the configuration must be saved to.
     * 
     * @exception RuntimeException when an error occured. The original exception will be
     *                             passed also.
     */
     
    public void saveActXMLConfiguration (String filename) {
        String thisName = "saveActXMLConfiguration";
        boolean created; 
        File newFile;
    
        // generate a inner filename with the actual time
        
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        StringBuffer sb = new StringBuffer(df.format(new Date()));
        
        // The filename must contain ".xml". Otherwise lastIndexOf returns -1 and substring throws.
        // For example, "cfg.xml" becomes "cfg_20240101-120000.xml", built from the yyyyMMdd-HHmmss
        // timestamp.
        int suffixStart = filename.lastIndexOf(".xml");
        
        String newFilename = filename.substring(0, suffixStart) + "_" + sb.toString() + ".xml";
        
        //  just try it to create the new file
        created = false;
        newFile = new File(newFilename);

	    try  {
            // createNewFile returns false when the file already exists. That result is not
            // checked, so an existing file is overwritten.
            created = newFile.createNewFile();
        }
        catch(Exception ex)  {
            // something went wrong during the creation
            // then leave with error
            trc.catching(thisName, ex);
            throw new RuntimeException("creation of file " + newFilename + " failed",ex);
        }
	
    	//  write out this xml file.  
           writeXMLConfiguration(newFilename); 
    }
    /** returns the value of an element
	 * @param desc String: path of the element you want to reach, separated by ".", like "application.messages"
	 * @return return the text of the  element reached like '<messages>foo</messages>' would return 'foo', the
	 */
	public String getValue(String desc) {
		  StringTokenizer st=null;
	   	  Element elem=root;
		  // Returns null for a null or empty path, as well as for any path segment that is not
		  // found. Only the first child with each tag name is followed.
		  if (desc !=null && !desc.equals("")) {
			st=new StringTokenizer(desc,".");
			while (st.hasMoreTokens()) {
				String tag=st.nextToken();
				elem=DOMUtil.getFirstChildElement(elem,tag);
				if (elem == null)
				    break;
				   
				if (!st.hasMoreTokens()) {
				    return DOMUtil.getFirstText(elem).trim(); 
				}
			}
		  } 
		  return null;
	 }  
	
	 public boolean setValue(String elementPath
	                       , String newValue)   {
	     boolean      retVal = true;
	     Document     doc    = getDocument();
		 StringTokenizer st = new StringTokenizer(elementPath,".");
		 Element elem=root;
		 Node    textNode = null;
		 // A null value is stored as empty text.
		 if (newValue == null) newValue = "";
		 
		 while (st.hasMoreTokens() && retVal)   {
		     // Stops at the first missing segment and returns false. In that case elem is null and
		     // nothing is changed.
		     elem=DOMUtil.getFirstChildElement(elem,st.nextToken());
	         if (elem == null)  
	            retVal = false;
	     }  
	     
	     if (elem != null)  {
	         // Only a leading text node is replaced. Other children stay, and the new text is
	         // appended after them.
	         textNode = elem.getFirstChild();
	         if (   (textNode       != null)
	             && (textNode.getNodeType() == Node.TEXT_NODE))   {
	             elem.removeChild (textNode);   
	         }
             elem.appendChild (doc.createTextNode(newValue));
	     }  
	     return retVal;                       
	 }
	 
	
    /** returns the element
	 * @param desc String: path of the element you want to reach, separated by ".", like "application.subconfig"
	 * @return return the Element found.
	 */
	public Element getElement(String desc) {
		  StringTokenizer st=null;
	   	  Element elem=root;
		  if (desc !=null && !desc.equals("")) {
			st=new StringTokenizer(desc,".");
			while (st.hasMoreTokens()) {
				String tag=st.nextToken();
				elem=DOMUtil.getFirstChildElement(elem,tag);
				if (elem == null)
				    break;
				if (!st.hasMoreTokens()) {
				    return elem; 
				}
			}
		  } 
		  return null;
	 }  

    /** This Method returns the value of an element attribute
	 * @param desc String: path of element to search for the attribute. search separated by ".", like "application.subconfig"
	 * @param attr String: name of the desired attribute of the last specified element
	 * @return return the value of the the attribute requested or null, if the attribute or element was not found
	 */
	public String getElementAttribute(String desc, String attr) {
		  StringTokenizer st=null;
	   	  Element elem=root;
		  if (desc !=null && !desc.equals("")) {
			st=new StringTokenizer(desc,".");
			while (st.hasMoreTokens()) {
				String tag=st.nextToken();
				elem=DOMUtil.getFirstChildElement(elem,tag);
				if (elem == null)
				    break;
				if (!st.hasMoreTokens()) {
				    // getAttribute returns an empty string, not null, when the element exists but
				    // lacks the attribute.
				    return elem.getAttribute(attr); 
				}
			}
		  }
		  return null;
	 }  

	/** sets the value of a html-input element
	 * @param name String: name of the html-element
	 * @param value String: the value of the html-element
	 */
	public boolean setInputValue(String name,String value) {
		// Searches every "input" element anywhere below root in document order, and only the first
		// one with a matching name counts.
		NodeList nl=root.getElementsByTagName("input");
		Element elem=null;
		boolean found=false;
		int num=nl.getLength();
		for (int i=0;i<num && !found;i++) {
			elem=(Element)nl.item(i);
			String nameOfElem=elem.getAttribute("name");
			if (nameOfElem.equals(name)) {
				found=true;
			}
		}
		if (found) {
			elem.setAttribute("value",value);
		}
		return found;
	}
	 

	/** returns the value of a html-input element
	 * @param name String: name of the html-element
	 * @return String: the value of the html-element
	 */
	public String getInputValue(String name) {
		NodeList nl=root.getElementsByTagName("input");
		Element elem=null;
		boolean found=false;
		int  num=nl.getLength();
		// Returns an empty string both when no input matches and when the value attribute is
		// missing.
		String value = "";
		for (int i=0;i<num && !found;i++) {
			elem=(Element)nl.item(i);
			String nameOfElem=elem.getAttribute("name");
			if (nameOfElem.equals(name)) {
				found=true;
			}
		}
		if (found) {
			value=elem.getAttribute("value");
		}
		return value;
	}
	
    /** returns the value of an element and allows to specify an index on an element
	 * @param desc String: path of the element you want to reach, separated by ".", like "application.messages[1].error"
	 * @return return the text of a  element reached like '<messages>foo</messages>' would return 'foo',
	 *         null if the element cannot be found
	 * @exception NumberFormatException Bracket syntax wrong, the number could not be converted to an integer
	 * @exception IndexOutOfBoundsException wrong syntax of the brackets, missing ] or the order of brackets 
	 *            is wrong
	 */
	public String getValueWithIndex(String desc) throws NumberFormatException,
	                                                    IndexOutOfBoundsException {
	   	  Element elem=root;
		  if (desc !=null && !desc.equals("")) {
			StringTokenizer st=new StringTokenizer(desc,".");
			while (st.hasMoreTokens()) {
				String token=st.nextToken();
				// look for brackets with index
				int start=token.indexOf('[');
				// if the element should be found by the specified tag name and an index
				if (start>=0) {
					int end=token.indexOf(']');
					// syntax using the brackets wrong
					if (end<0 || end <= start) throw new IndexOutOfBoundsException("Missing ] or wrong order of brackets");
					String tagName=token.substring(0,start);	// get name of the tag
					String subString=token.substring(start+1,end); // ind of tag in brackets
					// The index is zero-based. For example, "messages[1]" selects the second
					// "messages" child, and an index out of range returns null.
					int tagIndex = Integer.parseInt(subString); // convert into an int
					try {
					  elem=(Element)DOMUtil.getChildElements(elem,tagName).get(tagIndex); // and get the element
					} catch (IndexOutOfBoundsException ex) {
						return null;
					}
				} else {
					elem=DOMUtil.getFirstChildElement(elem,token); // without brackets just search by the tag name
				}
				if (elem == null) return null; // element could not be found
				// if it is not a string in between
				if (!st.hasMoreTokens()) {
				    return DOMUtil.getFirstText(elem).trim(); 
				}
			}
		  } 
		  return null;
	 }  
	
    /** returns an empty array for a non-empty path, null otherwise.
	 * @param desc String: path of the element you want to reach, separated by ".", like "application.messages"
	 * @return an empty array, or null if the path is null or empty
	 */
	public String[] getValues(String desc) {
		  if (desc !=null && !desc.equals("")) {
		      // A non-empty path always yields an empty array. The path itself is not evaluated.
		      return new String[0];
		  } 
		  return null;
	 }  
	 	    
     /**  returns the document the root element belongs to
      * 
      * @return owner document of the root element
      */
      public Document getDocument()  {
          return root.getOwnerDocument();
      }
    
} // of class
