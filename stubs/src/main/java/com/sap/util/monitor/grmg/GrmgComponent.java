// Stand-in for the outside availability-monitoring (GRMG) library: one component of a scenario,
// with the host, instance and messages the answer carries.
package com.sap.util.monitor.grmg;

import java.util.ArrayList;
import java.util.List;

/**
 * A scenario component.
 */
public class GrmgComponent {
  private final String name;
  String host;
  String inst;
  final List<GrmgMessage> messages = new ArrayList<GrmgMessage>();

  GrmgComponent(String name) {
    this.name = name;
  }

  /**
   * Returns the name attribute, or null if the request had none.
   */
  public String getName() {
    return name;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setInst(String inst) {
    this.inst = inst;
  }

  /**
   * Adds an empty message to this component and returns it.
   */
  public GrmgMessage addMessage() {
    GrmgMessage message = new GrmgMessage();
    messages.add(message);
    return message;
  }
}
