// Stand-in for the outside availability-monitoring (GRMG) library: one message of a component.
package com.sap.util.monitor.grmg;

/**
 * A component message: alert status, code, message class and number, four message variables and
 * the text.
 */
public class GrmgMessage {
  public static final String MESSAGE_ALERT_OKAY = "OKAY";
  public static final String MESSAGE_ALERT_ERROR = "ERROR";
  /** Message class of the monitor's own messages. */
  public static final String R3_MESSAGE_CLASS = "GRMG";

  String alert;
  String code;
  String msgClass;
  String number;
  String[] vars = new String[4];
  String text;

  GrmgMessage() {
  }

  public void setMessageParameters(String alert, String code, String msgClass, String number,
      String var1, String var2, String var3, String var4, String text) {
    this.alert = alert;
    this.code = code;
    this.msgClass = msgClass;
    this.number = number;
    this.vars = new String[] { var1, var2, var3, var4 };
    this.text = text;
  }
}
