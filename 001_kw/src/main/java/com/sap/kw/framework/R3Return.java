package com.sap.kw.framework;

import com.sap.kw.basics.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* R3Return is a class for getting the information of the BAPIRETURN or BAPIRET2
* structure contained in the RETURN element of an RFC output document.
* The structure consists of fields such as
* TYPE       : type of message (I, W, E, S, A)
* CODE       : Message coding (BAPIRETURN)
* ID, NUMBER : Message class and number (BAPIRET2)
* MESSAGE    : Message text
* LOG_NO     : Log number
* LOG_MSG_NO : Message number in the log
* MESSAGE_V1 : Message variable 1
* MESSAGE_V2 : Message variable 2
* MESSAGE_V3 : Message variable 3
* MESSAGE_V4 : Message variable 4
* The TYPE indicator decides how you should react to the message:
* I=Information, W=Warning, E=Error, A=Abend, S=Success.
*/
public class R3Return {

    //Enum-values for the Type-field
    /**
    * Success
    */
    static final int SUCCESS = 0;
    
    /**
    * Informationmessage
    */
    static final int INFO = 1;
    
    /**
    * Warningmessage
    */
    static final int WARNING = 2;
    
    /**
    * Errormessage
    */
    static final int ERROR = 3;
    
    /**
    * Appl. canceled
    */
    static final int ABORT = 4;
        
    /**
    * XML-tag
    */
    final static String RETURN = "RETURN";
    
    /**
    * The Type-element as int
    * @see #SUCCESS
    * @see #INFO
    * @see #WARNING
    * @see #ERROR
    * @see #ABORT 
    */ 
    private int type;

    /**
    * The Type-element as String
    */
    private String sType;
    
    /**
    * ID of the message.
    */
    private String id;
    
    /**
    * Number of the Message.
    */
    private String number;
    
    /**
    * The messagetext.
    */
    private String message;
    
    /**
    * Analysis-data for internal log
    */
    private String log_no;
    
    /**
    * Analysis data for message-number in application log
    */
    private String log_msg_no;
    
    /**
    * Parameter for inserting into a message text (%1). 
    */
    private String message_v1;
    
    /**
    * Parameter for inserting into a message text (%2). 
    */
    private String message_v2;
    
    /**
    * Parameter for inserting into a message text (%3). 
    */
    private String message_v3;
    
    /**
    * Parameter for inserting into a message text (%4). 
    */
    private String message_v4;        
   
   /**
   * Constructor
   * @param output An XML-Document (result of a BAPI-call)
   * @param delete whether the RETURN element is removed from the document
   */
   public R3Return(Document output, boolean delete) {

        init(output, delete);
    }
    /**
    * Initializes the class.
    * @param output An XML-Document (result of a BAPI-call)
    * @param delete whether the RETURN element is removed from the document
    */
    public void init(Document output, boolean delete) {
        Element rootElement = null;
        Element rfcReturn = null;
        Element messNumber = null;
        Element code = null;
        Element idElem = null;
        Node parent = null;
        String numAndId = null;
        int startOfId = 0;
        
       // A null document or a missing RETURN element leaves every string field null and the type
       // set to SUCCESS.
       if (output == null) {
            reset();
        } else {
            rootElement = output.getDocumentElement();
            rfcReturn = DOMUtil.getFirstChildElement(rootElement, RETURN);

            if (rfcReturn == null) {
                reset();
            } else {
                //getting the type
                Node text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "TYPE")
                        .getFirstChild();
                // Unknown or empty TYPE values count as SUCCESS. The TYPE element itself must
                // exist, or getFirstChild throws NullPointerException.
                if (text != null) {
                    sType = text.getNodeValue();
                    if (sType.equalsIgnoreCase("S")) {
                        type = SUCCESS;
                    } else if (sType.equalsIgnoreCase("I")) {
                        type = INFO;
                    } else if (sType.equalsIgnoreCase("W")) {
                        type = WARNING;
                    } else if (sType.equalsIgnoreCase("E")) {
                        type = ERROR;
                    } else if (sType.equalsIgnoreCase("A")) {
                        type = ABORT;
                    } else {
                        // SUCCESS is 0 on this class's own scale, unlike the short levels used by
                        // R3Messages.
                        type = SUCCESS;
                    }
                } else {
                    type = SUCCESS;
                }
                
                //getting the number of the message
                messNumber =
                    DOMUtil.getFirstChildElement(rfcReturn, "NUMBER");

                //Ident BapiRet2 or BAPIRET1 determine, by looking
                //for the NUMBER element
                if (messNumber != null) {
                    text = messNumber.getFirstChild();
                    if (text != null) {
                        number = text.getNodeValue();
                    } else {
                        number = "";
                    }
                    //getting the id of the message
                    idElem = DOMUtil.getFirstChildElement(rfcReturn, "ID");
                    if (idElem != null) {
                        text = idElem.getFirstChild();
                        if (text != null) {
                            id = text.getNodeValue();
                        } else {
                            id = "";
                        }
                    }
                } else {
                    code =
                        DOMUtil.getFirstChildElement(rfcReturn, "CODE");
                    // In the BAPIRETURN branch CODE must exist, otherwise a NullPointerException
                    // is thrown.
                    text = code.getFirstChild();
                    // CODE holds the id followed by the three digit number
                    if (text != null) {
                        numAndId = text.getNodeValue();
                        // The last three characters are taken as the number. For example, "AB123"
                        // gives id "AB" and number "123". A CODE shorter than three characters
                        // throws StringIndexOutOfBoundsException.
                        startOfId = numAndId.length() - 3;
                        number =
                            numAndId.substring(
                                startOfId,
                                numAndId.length());
                        id = numAndId.substring(0, startOfId);
                    } else {
                        number = "";
                        id = "";
                    }
                }
                //getting the messagetext
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "MESSAGE")    
                        .getFirstChild();
                if (text != null) {
                    message = text.getNodeValue();
                } else {
                    message = "";
                }
               
                //getting the LOG_NO    
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "LOG_NO")        
                        .getFirstChild();
                if (text != null) {
                    log_no = text.getNodeValue();
                } else {
                    log_no = "";
                }
                
                //getting the LOG_MSG_NO    
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "LOG_MSG_NO")        
                        .getFirstChild();
                if (text != null) {
                    log_msg_no = text.getNodeValue();
                } else {
                    log_msg_no = "";
                }            
               
               //getting the MESSAGE_V1    
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "MESSAGE_V1")        
                        .getFirstChild();
                if (text != null) {
                    message_v1 = text.getNodeValue();
                } else {
                    message_v1 = "";
                }
                
                //getting the MESSAGE_V2    
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "MESSAGE_V2")        
                        .getFirstChild();
                if (text != null) {
                    message_v2 = text.getNodeValue();
                } else {
                    message_v2 = "";
                }    
               
                //getting the MESSAGE_V3    
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "MESSAGE_V3")        
                        .getFirstChild();
                if (text != null) {
                    message_v3 = text.getNodeValue();
                } else {
                    message_v3 = "";
                }  
                
               //getting the MESSAGE_V4    
                text =
                    DOMUtil
                        .getFirstChildElement(rfcReturn, "MESSAGE_V4")        
                        .getFirstChild();
                if (text != null) {
                    message_v4 = text.getNodeValue();
                } else {
                    message_v4 = "";
                }                            
                
                //deleting the RETURN-Element
                if (delete) {
                    // Removal runs only after every field has been read, so the document no longer
                    // contains RETURN for later readers.
                    parent = rfcReturn.getParentNode();
                    parent.removeChild(rfcReturn);
                }
            }
        }
        
    }     

    /**
    * Resets all fields.
    * After the call this class is "empty".
    */
    public void reset() {
        sType = null;
        id = null;
        number = null;
        message = null;
        log_no = null;
        log_msg_no = null;
        message_v1 = null;
        message_v2 = null;
        message_v3 = null;
        message_v4 = null;
        type = SUCCESS;        
           
    }
    
   /** 
    * Getting the type as string (I, W, E, S, A)
    * @return the messagemtype as String
    */
   public String getType() {
        return sType;
    }

    /** 
    * Getting the type as int  
    * @return the messagemtype as int
    */
    public int getTypeAsInt() {
        return type;
    }
    
   /** 
    * Getting the Message-ID
    * @return the messageID
    */
    public String getId() {
        return id;
    }
   /** 
    * Getting the number of the message
    * @return the messagernumber
    */
    public String getNumber() {
        return number;
    }    
       
   /** 
    * Getting the message
    * @return the message
    */
    public String getMessage() {
        return message;
    }
   /** 
    * Getting the log_no
    * @return the LOG_NO
    */
    public String getLog_no() {
        return log_no;
    }    
   /** 
    * Getting the log_msg_no
    * @return the LOG_MSG_NO
    */
    public String getLog_msg_no() {
        return log_msg_no;
    }    
    /** 
    * Getting the message_v1
    * @return the MESSAGE_V1
    */
    public String getMessage_v1() {
        return message_v1;
    }    
    /** 
    * Getting the message_v2
    * @return the MESSAGE_V2
    */
    public String getMessage_v2() {
        return message_v2;
    }
    /** 
    * Getting the message_v3
    * @return the MESSAGE_V3
    */
    public String getMessage_v3() {
        return message_v3;
    }    
    /** 
    * Getting the message_v4
    * @return the MESSAGE_V4
    */
    public String getMessage_v4() {
        return message_v4;
    }    
    
    /**
    * Analyzes the type of message and returns if the
    * type is 'success'.
    * @return true if the message-type 
    * is not information, warning, errror or abort.
    */
    public boolean success() {
    	return type == SUCCESS;
    }         

    /**
    * Analyzes the type of message and returns if the
    * type is 'success' or 'information'.
    * @return true if the message-type 
    * is not warning, errror or abort.
    */
    public boolean successOrInfo() {
        // Relies on the order SUCCESS < INFO < WARNING < ERROR < ABORT; renumbering the constants
        // changes these checks.
        return type < WARNING;
    }            

    /**
    * Analyzes the type of message and returns if the
    * type is 'success', 'information' or 'warning'.
    * @return true if the message-type 
    * is not error or abort.
    */
    public boolean successOrInfoOrWarning() {
    	return type < ERROR;
    }


}
