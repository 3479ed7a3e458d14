// Stand-in for the outside availability-monitoring (GRMG) library: the scenario read from a
// request, with its instance and components.
package com.sap.util.monitor.grmg;

import java.util.ArrayList;
import java.util.List;

/**
 * A monitoring scenario and its components, in request order.
 */
public class GrmgScenario {
  final String name;
  private final String instance;
  final List<GrmgComponent> components = new ArrayList<GrmgComponent>();

  GrmgScenario(String name, String instance) {
    this.name = name;
    this.instance = instance;
  }

  void add(GrmgComponent comp) {
    components.add(comp);
  }

  /**
   * Returns the instance attribute, or null if the request had none.
   */
  public String getInstance() {
    return instance;
  }

  public int getNumberOfComponents() {
    return components.size();
  }

  public GrmgComponent getComponent(int index) {
    return components.get(index);
  }

  /**
   * Returns the first component of the given name, or null.
   */
  public GrmgComponent getComponentByName(String name) {
    for (GrmgComponent comp : components) {
      if (name.equals(comp.getName())) {
        return comp;
      }
    }
    return null;
  }
}
