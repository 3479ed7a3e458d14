// Stand-in for the outside availability-monitoring (GRMG) library: a request parses a scenario
// posted as XML.
//
// The XML form, used by this stand-in only (request and response alike):
//
//   <scenario name="..." instance="...">
//     <component name="..." host="..." instance="...">
//       <message alert="..." code="..." class="..." number="..."
//                var1="..." var2="..." var3="..." var4="...">text</message>
//     </component>
//   </scenario>
//
// A request needs only the scenario element with its optional name and instance and one
// component element per component, each with an optional name; further attributes and elements
// are ignored. The response (GrmgResponse) writes the same scenario back with host, instance and
// messages filled in; attributes whose value is null are left out.
package com.sap.util.monitor.grmg;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a scenario XML (see the form above) from a stream.
 */
public class GrmgRequest {
  private final GrmgScenario scenario;

  /**
   * Reads the scenario from in; unreadable input or a root other than scenario throws
   * GrmgRequestException.
   */
  public GrmgRequest(InputStream in) throws GrmgRequestException {
    Element root;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception ex) {
      throw new GrmgRequestException("unreadable scenario: " + ex.getMessage(), ex);
    }
    if (!"scenario".equals(root.getTagName())) {
      throw new GrmgRequestException("root element is " + root.getTagName() + ", not scenario", null);
    }
    scenario = new GrmgScenario(attribute(root, "name"), attribute(root, "instance"));
    NodeList comps = root.getElementsByTagName("component");
    for (int i = 0; i < comps.getLength(); i++) {
      scenario.add(new GrmgComponent(attribute((Element) comps.item(i), "name")));
    }
  }

  public GrmgScenario getScenario() {
    return scenario;
  }

  private static String attribute(Element el, String name) {
    return el.hasAttribute(name) ? el.getAttribute(name) : null;
  }
}
