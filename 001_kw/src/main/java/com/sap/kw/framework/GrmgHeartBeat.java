/*
 * Answers a GRMG heartbeat. The constructor reads the request body as a GRMG request, adds an okay
 * message to the scenario component named "Started", and builds the response that getResponse
 * returns for writing out. All the work happens in the constructor, so failures to read or parse
 * the request surface there as GrmgRequestException or IOException.
 */
package com.sap.kw.framework;

import com.sap.tc.logging.Location;
import com.sap.util.monitor.grmg.GrmgRequest;
import com.sap.util.monitor.grmg.GrmgRequestException;
import com.sap.util.monitor.grmg.GrmgResponse;
import com.sap.util.monitor.grmg.GrmgScenario;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class  GrmgHeartBeat
{
  private static final Location trc=
    Location.getLocation(GrmgHeartBeat.class.getName());

  private GrmgRequest grmgRequest=null;
  private GrmgScenario grmgScenario=null;
  private GrmgResponse grmgResponse=null;

  public GrmgHeartBeat(HttpServletRequest request)
    throws GrmgRequestException,IOException
  {
    String thisMethod="GrmgHeartBeat()";
    trc.entering(thisMethod);

    grmgRequest=new GrmgRequest(request.getInputStream());
    grmgScenario=grmgRequest.getScenario();
    
    grmgScenario.getComponentByName("Started").addMessage().setMessageParameters("OKAY", "000", "", "", "", "", "", "", "okay");
    
    grmgResponse=new GrmgResponse(grmgScenario);

    trc.exiting();
  }

  public GrmgResponse getResponse()
  {
    return grmgResponse;
  }
}
