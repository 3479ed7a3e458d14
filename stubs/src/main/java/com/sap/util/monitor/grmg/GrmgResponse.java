// Stand-in for the outside availability-monitoring (GRMG) library: the answer writes the scenario
// back as XML in the form described in GrmgRequest.java.
package com.sap.util.monitor.grmg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The scenario, with every component's host, instance and messages, as UTF-8 XML.
 */
public class GrmgResponse {
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();

  public GrmgResponse(GrmgScenario scenario) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scenario");
    attr(sb, "name", scenario.name);
    attr(sb, "instance", scenario.getInstance());
    sb.append(">\n");
    for (GrmgComponent comp : scenario.components) {
      sb.append("  <component");
      attr(sb, "name", comp.getName());
      attr(sb, "host", comp.host);
      attr(sb, "instance", comp.inst);
      sb.append(">\n");
      for (GrmgMessage msg : comp.messages) {
        sb.append("    <message");
        attr(sb, "alert", msg.alert);
        attr(sb, "code", msg.code);
        attr(sb, "class", msg.msgClass);
        attr(sb, "number", msg.number);
        for (int i = 0; i < msg.vars.length; i++) {
          attr(sb, "var" + (i + 1), msg.vars[i]);
        }
        sb.append(">").append(escape(msg.text == null ? "" : msg.text)).append("</message>\n");
      }
      sb.append("  </component>\n");
    }
    sb.append("</scenario>\n");
    byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
    output.write(bytes, 0, bytes.length);
  }

  /**
   * Returns the response XML.
   */
  public ByteArrayOutputStream getOutput() {
    return output;
  }

  private static void attr(StringBuilder sb, String name, String value) {
    if (value != null) {
      sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
