/*
 * Servlet entry point that routes each GET or POST request. Servlet paths beginning with /GRMG,
 * compared after upper-casing, get a monitoring answer. All other requests go to a
 * RequestProcessor, whose result names the resource to forward to. init reads the init parameters
 * and a validated XML configuration, fills a shared Messages object from the configured bundles,
 * and configures the processor. It then loads an optional ApplicationConfigurator, and whether
 * that succeeds decides if the application is marked available. The configurator is stored in the
 * ServletContext, where the GRMG "Alive" check later reads its connection properties.
 */
package com.sap.kw.framework;

import com.sap.kw.basics.DOMUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.PropertiesConfigurator;
import com.sap.util.monitor.grmg.GrmgComponent;
import com.sap.util.monitor.grmg.GrmgMessage;
import com.sap.util.monitor.grmg.GrmgRequest;
import com.sap.util.monitor.grmg.GrmgRequestException;
import com.sap.util.monitor.grmg.GrmgResponse;
import com.sap.util.monitor.grmg.GrmgScenario;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FrontController extends HttpServlet {

	private static final long serialVersionUID = 1151654514691736383L;

	private static final Location trc =
		Location.getLocation(FrontController.class.getName());
		
    private static final Category log =
        Category.getCategory(Category.APPLICATIONS,Logging.CATEGORY);	   

	/**
	 * Excluded from serialization. Both fields are set in init and read on every request.
	 */
	private transient ServletContext context=null;
	private transient RequestProcessor processor=null;
	private Messages messages=null;
	private String requestEncoding=null;
	
	private transient PropertiesConfigurator logPropsConfigurator = null;

	// params for GRMG requests
	protected String componentHost="localhost";							
	/**
	 * Overwritten by each GRMG request with its host and, when the scenario names one, its
	 * instance. The values persist into later requests.
	 */
	protected String componentInst="001";							

	public void doGet(HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {
		String thisMethod = "doGet()";
		trc.entering(thisMethod);
		
		// GET and POST share one path, so both methods are routed and processed the same way.
		doPost(request,response);

		trc.exiting();
	}

	public void doPost(HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {
		
				
		String thisMethod = "doPost()";
		trc.entering(thisMethod);

		DateFormat df=DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);			
		long startCall=System.currentTimeMillis();
		
		// decide: GRMG-request or normal framework request
		String theServletPath = request.getServletPath().toUpperCase();
		// For example, "/grmg/check" upper-cases to "/GRMG/CHECK" and takes the GRMG branch, while
		// "/app.sap" goes to process.
		if(theServletPath.startsWith(Constants.GRMG)) {
			doGrmgRequest( request, response );
		} else {
			process(request,response);
		}
		
		// The elapsed time covers routing plus processing and is only traced.
		long execTime=System.currentTimeMillis()-startCall;
		trc.debugT(thisMethod,"Handling of request {0} at {1} takes {2} msec",
				new Object[] {request.getServletPath(), df.format(new Date(startCall)), Long.valueOf(execTime)});

		trc.exiting();
	}

	@Override
	public void init(ServletConfig sConfig) throws ServletException {
		String met="init";

		ApplicationConfigurator apc=null;

		String actMessTypeStr=null;
        // Used as the filter level when actMessType is missing or invalid.
        short actMessType = ActionMessage.WARNING;
        
        // Kept as text because it is handed to the processor as a string. The int is parsed only
        // to check the value.
        String cacheControlMaxAgeStr="600";
        int cacheControlMaxAge=0;		        
		
		try {
			super.init(sConfig);
			context=getServletContext();
			requestEncoding=sConfig.getInitParameter("requestEncoding");

			// LOGGING CONFIGURATION
			// check for init parameter for logging properties and logging
			// periodicity
			// look up for logging parameter
			// if init parameter available
			String logparam = sConfig.getInitParameter("logging.properties");
			// Logging is configured only when logging.properties is non-empty, and its path is
			// resolved against the web application's real path. A periodicity is applied only if
			// it parses to a positive integer. Text that does not parse is logged, and zero or
			// negative values are ignored.
			if (logparam != null && logparam.length() != 0) {
				// add context path to file name
				logparam =
					sConfig.getServletContext().getRealPath(logparam);
				// create Configurator instance
				logPropsConfigurator =
					new PropertiesConfigurator(new File(logparam));
				// check for periodicity parameter
				logparam =
					sConfig.getInitParameter("logging.periodicity");
				if (logparam != null && logparam.length() != 0) {
					try {
						int periodicity = Integer.parseInt(logparam);
						// if value of periodicity parameter > 0
						if (periodicity > 0) {
							trc.debugT("Configure SAP Logging API: periodicity = "
									+ periodicity);
							logPropsConfigurator.setPeriodicity(
								periodicity);
						}
					} catch (Exception e) {
						// if parameter is not positive integer
						log.errorT(trc,"logging is not initialized");
					}
				}
				// Applied whether or not a periodicity was set.
				logPropsConfigurator.configure();
			}

			// loading the configuration
			String config=sConfig.getInitParameter("config");
			Document confDoc=null;
			
			// A missing config parameter stops init. Like every failure below, it is rewrapped by
			// the outer catch.
			if(config==null) {
				trc.debugT("init","No 'config' InitParameter!");
				throw new ServletException("No 'config' InitParameter!");
			}

			confDoc=loadConfiguration(config);

			// A configuration that cannot be read fails the start of the servlet.
			if(confDoc==null) {
				throw new ServletException("Could not load the configuration " + config);
			}
			
			actMessTypeStr=sConfig.getInitParameter("actMessType");
			if (actMessTypeStr != null) {
				trc.debugT("init","found actMessType as init parameter, value: " + actMessTypeStr);
				try {
					Integer intVal = Integer.valueOf(actMessTypeStr);
					actMessType = intVal.shortValue();
					// Only FATAL to WARNING (0 to 2) are accepted. For example, "3" (INFO) or "-1"
					// fall back to WARNING, and non-numeric text reaches the same value through
					// the catch.
					if (actMessType < ActionMessage.FATAL || actMessType > ActionMessage.WARNING) {
						actMessType = ActionMessage.WARNING;
					}
				} catch (Exception e) {
					log.errorT(trc,"problem converting actMessType, exception message: " + e.toString());				
					actMessType = ActionMessage.WARNING;
				}		
				trc.debugT("init","actMessType, value: " + actMessType);
			} 
			
			// check for maxage
			cacheControlMaxAgeStr=sConfig.getInitParameter("cacheControlMaxAge");
			
			if (cacheControlMaxAgeStr == null) {
			    cacheControlMaxAgeStr = "600";
			} else {
			    trc.debugT("init","found cacheControlMaxAge as init parameter, value: " + cacheControlMaxAgeStr);
			    try {
			        Integer intVal = Integer.valueOf(cacheControlMaxAgeStr);
			        cacheControlMaxAge=intVal.intValue();
			        // A negative value such as "-5", or text that does not parse, resets to "600".
			        // A valid value such as "120" is passed on as its original string.
			        if (cacheControlMaxAge < 0) {
			            cacheControlMaxAgeStr = "600";
			        }
			    } catch (Exception e) {
			        log.errorT(trc, "problem converting cacheControlMaxAge, exception message: " + e.toString());
			        cacheControlMaxAgeStr = "600";
			    }       
			}
			trc.debugT("init","cacheControlMaxAge, value: " + cacheControlMaxAgeStr);
			
			Element confRoot=confDoc.getDocumentElement();

			// get resource bundles and use them in Messages instance
			messages = new Messages();
			
			// Published before the bundles are added, so the stored instance ends up holding every
			// configured resource bundle.
			context.setAttribute(Constants.MESSAGES,messages );
			
			// Each resource element adds one bundle, named by its name attribute and loaded from
			// its path attribute.
			Element messageResources = DOMUtil.getFirstChildElement(confRoot,"message-resources");

			Iterator resources = DOMUtil.getChildElements(messageResources,"resource").iterator();
			
			while(resources.hasNext()) {
				Element resource = (Element)resources.next();
				messages.addBundle(resource.getAttribute("name"), resource.getAttribute("path"));
			}

			// create RequestProcessor and initialize
			processor=new RequestProcessor();
			processor.setMessages(messages);
			processor.setMessageType(actMessType);
			processor.setCacheControlMaxAge(cacheControlMaxAgeStr);
			processor.setContext(context);
						
			processor.init(confDoc);

            // initialize / configure application (ConfAdapter etc.)
            processor.setApplicationAvailable(false);
            // Until a configurator initializes, the application is unavailable and the processor's
            // default action is /showAdmin.sap. A successful init marks the application available
            // and calls resetDefaultAction.
            processor.setDefaultAction("/showAdmin.sap");

            Element appConfigurator=DOMUtil.getFirstChildElement(confRoot,"application-configurator");

            if (appConfigurator != null) {
            	
            	 context.setAttribute(Constants.APPLCONFIGFILE,
            			 appConfigurator.getAttribute("configFile"));
            	 try {
            		 // The class attribute names an ApplicationConfigurator loaded by reflection
            		 // through its no-argument constructor. A failure is only traced and leaves
            		 // apc null.
            		 apc = (ApplicationConfigurator) Class.forName(
            				 appConfigurator.getAttribute("class")).newInstance();
            	 } catch (Exception ex) {
            		 trc.debugT("newInstance() failed for application-configurator failed.");
            		 trc.catching(met, ex);            		 
            	 }
            	 
            	 try {
            		 // If apc is null or its init throws, the exception is swallowed, and the
            		 // application stays unavailable with the admin default action.
            		 apc.init(appConfigurator.getAttribute("configFile"), context);
            		 processor.setApplicationAvailable(true);
            		 processor.resetDefaultAction();
            	 } catch (Exception ex) {
            		 trc.debugT("FrontController: app init failed ... ");
            	 }

            	 // Stored whatever the outcome above. The GRMG Alive check treats a null attribute
            	 // as an empty configuration.
            	 context.setAttribute(Constants.APPLCONFIG,apc);
            	 
            } else {
				log.errorT(trc,"No Element 'application-configurator' found.");
            }			
            
		} catch(Exception ex) {
			// Every failure in init is rethrown as a ServletException, so the container does not
			// put the servlet into service.
			trc.debugT(met,"Exception: {0}",new Object[]{ex});
			throw new ServletException(ex);
		}
	}
	
	private void process(HttpServletRequest request, HttpServletResponse response)
	  throws UnsupportedEncodingException, ServletException {
	    String thisMethod = "process";
	    String nextAction="";
    
	    if(requestEncoding!=null) {
	    }
    
	    // process request
	    nextAction=processor.processRequest(request,response);

	    // Constants.NONE ("none") means nothing is forwarded. Any other value is used as a path
	    // for the request dispatcher.
	    if(!nextAction.equals(Constants.NONE)) {
	        try {
			    // dispatch request
	            trc.debugT("dispatching request, next action:"+nextAction);
	            request.getRequestDispatcher(nextAction).forward(request, response);
                } catch (Exception ex) {
                trc.catching(thisMethod, ex); 	            
                log.errorT(trc,"ScreenFlowManager: dispatching failed:");
                // Forward failures are traced, logged and rethrown as ServletException.
                throw new ServletException(ex);
            }
	    }
	}

	/**
	 * Parses the file as a ServletContext resource with validation enabled. Any exception during
	 * lookup or parsing yields null, which init turns into a ServletException.
	 */
	private Document loadConfiguration(String path) throws ServletException {
		Document confDoc;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(true);
			DocumentBuilder parser = dbf.newDocumentBuilder();
			
			InputStream in = context.getResourceAsStream(path);
			confDoc = parser.parse(in);
		} catch(Exception ex) {
			trc.debugT("loadConfiguration","Could not load [" + path + "]");
			return null;
		}

		trc.debugT("loadConfiguration","FrontController: Configuration loaded from path [" + path +
				"], org.w3c.dom.Document builded");
		
		return confDoc;	
	}
	
    private void processGrmgRequest(HttpServletRequest request,
      HttpServletResponse response) {

      String thisMethod = "processGrmgRequest()";
      trc.entering(thisMethod);

      trc.debugT(thisMethod,"GRMG REQUEST");

      GrmgHeartBeat grmgHeartBeat=null;

      try {

        grmgHeartBeat=new GrmgHeartBeat(request);

        // write response to response output stream
        grmgHeartBeat.getResponse().getOutput().writeTo(response.getOutputStream());
      }
      catch (GrmgRequestException e) {
        trc.catching(thisMethod, e);
      }
      catch (IOException e) {
        trc.catching(thisMethod, e);
      }

      trc.exiting();
    }    
    
    
    /**
     * Host and instance are stored in servlet fields, so GRMG requests are answered one at a time.
     */
    private synchronized void doGrmgRequest(HttpServletRequest req, HttpServletResponse resp)
	    throws ServletException, IOException {
		
		ServletOutputStream out = resp.getOutputStream();
		InputStream is = req.getInputStream();

		try {
			
			// Parses the scenario from the request body. A malformed request raises
			// GrmgRequestException, which is answered by processScenarioFailure with an XML error
			// document.
			GrmgRequest ix = new GrmgRequest(is);
			GrmgScenario sc = ix.getScenario();
			String inst = null;
			// The host comes from the request URL, so the reported host matches the name the
			// caller used.
			URL theURL = new URL( req.getRequestURL().toString() );
			componentHost = theURL.getHost();	// extract host

			// A missing or empty instance keeps the instance stored last, which starts as "001".
			if ((inst = sc.getInstance()) != null && inst.length() != 0) {
				componentInst = inst;		// else: keeping default component instance
			}

			processComponents(req,sc);

			// The response is built from the same scenario object after processComponents has
			// attached one message to each component.
			GrmgResponse ox = new GrmgResponse(sc);
			ByteArrayOutputStream bytearray = ox.getOutput();
			bytearray.writeTo(out);

		} catch (GrmgRequestException grmgException) {
			processScenarioFailure(out,grmgException);
		}
    }

	// loop on all included components
    protected void processComponents( HttpServletRequest req, GrmgScenario sc ) {

		// Every component gets the stored host and instance plus exactly one message. Alive
		// reports on the configured connections. An unnamed or unknown component gets an error
		// message, and those two cases differ only in their fourth parameter.
		for (int i = 0; i < sc.getNumberOfComponents(); ++i) {

       	      String conn = null;
       	      GrmgComponent comp = sc.getComponent(i);
       	      String compName = comp.getName();
       	      comp.setHost( componentHost );
       	      comp.setInst( componentInst );      

			if ( compName == null ) {
       	      	GrmgMessage message = comp.addMessage();
       	      	message.setMessageParameters(
				    GrmgMessage.MESSAGE_ALERT_ERROR, "50",
				    GrmgMessage.R3_MESSAGE_CLASS, "001",
				    "", "", "", "", "No such component definded");
			} else if ( compName.equals("Alive") ) {
       	      	GrmgMessage message = comp.addMessage();
       	      	ApplicationConfigurator apc = (ApplicationConfigurator) context.getAttribute(Constants.APPLCONFIG);
       	      	// Without a configurator in the context, an empty Properties is used and conn
       	      	// stays null.
       	      	Properties connProps = apc != null ? apc.getConfiguration() : new Properties();
       			
		  		// Joins all property values with semicolons; for example, values A and B give
		  		// "A;B". The order follows propertyNames and is not fixed.
		  		Enumeration e = connProps.propertyNames();
		  		while (e.hasMoreElements()) {
		  			if(conn == null) {
		  				conn = connProps.getProperty((String) e.nextElement());
		  			} else {
						conn += ";" + connProps.getProperty((String) e.nextElement());
		  			}
		  		}		  		
		  		
				// The outcome depends only on whether a KW_SHELL attribute is set in the
				// ServletContext. The listed connections are not contacted here.
				if (getServletContext().getAttribute("KW_SHELL") != null) {
       	    			message.setMessageParameters(GrmgMessage.MESSAGE_ALERT_OKAY,
					    "000",
					    "CCMS_GRMG",
					    "020", conn, "", "", "", "Connection to "+conn+" is alive");
				} else {
   	    			message.setMessageParameters(GrmgMessage.MESSAGE_ALERT_ERROR,
					    "000",
					    "CCMS_GRMG",
					    "021", conn, "", "", "", "Connection to "+conn+" is not possible");
				}
			} else {
       	      	GrmgMessage message = comp.addMessage();
       	      	message.setMessageParameters(
				    GrmgMessage.MESSAGE_ALERT_ERROR, "50",
				    GrmgMessage.R3_MESSAGE_CLASS, "002",
				    "", "", "", "", "No such component definded");
			}
    	}
	}

    protected void processScenarioFailure(ServletOutputStream out,
    	GrmgRequestException grmgException) throws IOException {

		// The exception message is placed verbatim between the error tags, and the text is encoded
		// as UTF-8 to match the declared encoding.
		String response = new String(
	      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		  + "<error>Error with scenario! "
	      + grmgException.getMessage() ) 
	      + "</error>";

    	ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
    	byte[] responseBytes = response.getBytes("UTF-8");
    	bytearray.write(responseBytes, 0, responseBytes.length);
    	bytearray.writeTo(out);
	}

}
