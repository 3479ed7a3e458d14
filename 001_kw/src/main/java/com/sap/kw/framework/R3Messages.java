package com.sap.kw.framework;

import com.sap.kw.basics.DOMUtil;
import com.sap.mw.jco.JCO;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ActionMessage object for R3 Messages.
 * A R3Message generates the text for a message by looking up the resource id given as the 'key'
 * argument in the resource bundle associated with this object. It uses the 'msgV1234' arguments
 * as message args.
 */
public class R3Messages extends ActionMessages {

    /**
     * Constructor
     *
     * @param output XML document that holds an RFC
     *               output parameter containing an importable message table
     */
    public R3Messages(Document output) {
        this(output, false);
    }

    /**
     * Constructor
     *
     * @param output XML document that holds an RFC output parameter containing an
     * importable message table
     * @param includeBapiReturn Flag to determine whether additionally to the R/3 messages the return value from
     * BAPIs should also be displayed
     */
    public R3Messages(Document output, boolean includeBapiReturn) {
        // Reads T_MESSAGES from the TABLES child of the document root. Because this call must come
        // first, the optional BAPI return message is always appended after the table messages.
        this(DOMUtil.getFirstChildElement(output.getDocumentElement(), TABLES));

        if (includeBapiReturn) {
            Element out = DOMUtil.getFirstChildElement(output.getDocumentElement(), OUTPUT);
            if (out != null) {
                Element ret = DOMUtil.getFirstChildElement(out, RETURN);
                if (ret != null) {
                    String code = DOMUtil.getFirstText(ret, CODE);
                    // An absent or empty CODE means the RETURN structure holds no message, so
                    // nothing is added.
                    if (code != null && !code.equals("")) {
                        // The CODE value is passed both as message id and as message number, so
                        // the resulting key reads "CODE,TYPE,CODE".
                        addR3Message(
                            code,
                            DOMUtil.getFirstText(ret, TYPE),
                            code,
                            DOMUtil.getFirstText(ret, MESSAGE_V1),
                            DOMUtil.getFirstText(ret, MESSAGE_V2),
                            DOMUtil.getFirstText(ret, MESSAGE_V3),
                            DOMUtil.getFirstText(ret, MESSAGE_V4),
                            DOMUtil.getFirstText(ret, MESSAGE));
                    }
                }
            }
        }
    }

    /**
     * Constructor
     *
     * @param tables The 'TABLES' Element
     */
    public R3Messages(Element tables) {
        if (tables != null)   {
            Element t_messages = DOMUtil.getFirstChildElement(tables, "T_MESSAGES");
    
            if (t_messages != null) {
                Iterator items = DOMUtil.getChildElements(t_messages, "item").iterator();
                while (items.hasNext()) {
                    Element item = (Element) items.next();
    
                    addR3Message(
                        DOMUtil.getFirstText(item, "MSGID"),
                        DOMUtil.getFirstText(item, "MSGTY"),
                        DOMUtil.getFirstText(item, "MSGNO"),
                        DOMUtil.getFirstText(item, "MSGV1"),
                        DOMUtil.getFirstText(item, "MSGV2"),
                        DOMUtil.getFirstText(item, "MSGV3"),
                        DOMUtil.getFirstText(item, "MSGV4"),
                        DOMUtil.getFirstText(item, "MSGTX"));
                }
            }
        }
    }

    /**
     * Constructor
     *
     * @param tableParameterList The ParameterList of the JCO Function that holds a JCO Table
     */
    public R3Messages(JCO.ParameterList tableParameterList) {
        // Delegates to the JCO.Table constructor.
        this(tableParameterList.getTable("T_MESSAGES"));
    }

 
    /**
     * Constructor
     *
     * @param t_messages The messages JCO Table
     */
    public R3Messages(JCO.Table t_messages) {
        // Columns are read by position; index 9 is used for the text, so column 8 is skipped. The
        // table layout has to keep this column order.
        int rows = t_messages.getNumRows();
        if (rows > 0) {
        	t_messages.firstRow();
        	for ( int i = 0; i < rows; ++i) {
        	    // The first row is positioned by firstRow; every later iteration advances one row.
        	    if (i != 0) t_messages.nextRow();
        	    addR3Message(t_messages.getString(1), t_messages.getString(2), t_messages.getString(3), t_messages.getString(4), t_messages.getString(5), t_messages.getString(6), t_messages.getString(7), t_messages.getString(9)); 
        	}	
        }
    }
    
        
    
    static short R3TypeToShort(String msgty) {
        if      (msgty.equals("I")) return ActionMessage.INFO;
        else if (msgty.equals("W")) return ActionMessage.WARNING;
        else if (msgty.equals("E")) return ActionMessage.ERROR;
        else if (msgty.equals("S")) return ActionMessage.SUCCESS;
        else throw new IllegalArgumentException("Illegal Messagetype:"+msgty);
    }

    protected void addR3Message(String msgid, String msgty, String msgno, String msgv1, String msgv2, String msgv3, String msgv4, String msgtxt) {
        short type = R3TypeToShort(msgty);
        // Bundle key format is "MSGID,MSGTY,MSGNO", for example "XY,E,001". The four variables
        // fill the {0} to {3} placeholders of the bundle text.
        R3Message r3message = new R3Message(type, msgid + "," + msgty + "," + msgno, new String[] {msgv1, msgv2, msgv3, msgv4}, msgtxt);
        addMessage(r3message);
    } 
    
    // XML Tag ids
    private static final String TABLES = "TABLES";
    private static final String OUTPUT = "OUTPUT";
    private static final String CODE = "CODE";
    private static final String MESSAGE_V1 = "MESSAGE_V1";
    private static final String MESSAGE_V2 = "MESSAGE_V2";
    private static final String MESSAGE_V3 = "MESSAGE_V3";
    private static final String MESSAGE_V4 = "MESSAGE_V4";
    private static final String MESSAGE = "MESSAGE";
    private static final String TYPE = "TYPE";
    private static final String RETURN = "RETURN";
    
}
