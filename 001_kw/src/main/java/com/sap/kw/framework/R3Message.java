package com.sap.kw.framework;

/**
 * The R3Message contains message information returned from the R/3 system.
 */
public class R3Message extends ActionMessage {

    /** The full R/3 message text */
    String msgTxt;

    /** Name of the resource bundle used to access R/3 messages. Named "r3Messages" by default. */
    private static String R3MESSAGES = "r3Messages";


    /**
     * Constructor
     *
     * @param type Message type
     * @param key ID of the R/3 message, consisting of the message class,
     * the message type and the message number, separated by ','
     * @param msgV1234 Up to four message var
     * @param msgTxt Full message text returned by R/3
     */
    public R3Message(short type, String key, String[] msgV1234, String msgTxt) {
        // Reads the static name when the object is built, so a later setR3Messages call does not
        // affect messages that already exist.
        super(R3MESSAGES, type, key, msgV1234);
        this.msgTxt = msgTxt;

    }

    /**
     * Returns the full message text.
     */
    public String getMsgTxt() {
        return msgTxt;
    }

    /**
     * Sets the name of the resource bundle used to retrieve message texts. By default the name is "r3Messages".
     * 
     * This method can be called to set the name of the resource bundel containing the message texts for R/3 messages.
     */
    static void setR3Messages(String r3Messages){
    	// Static and shared by every thread; it should be set before any R3Message is constructed.
    	R3MESSAGES = r3Messages;
    }
}
