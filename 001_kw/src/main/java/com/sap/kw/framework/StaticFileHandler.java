package com.sap.kw.framework;

import com.sap.kw.actions.ActionsConstants;
import com.sap.kw.actions.KwHttpRequest;
import com.sap.kw.kpro.PhioAccess;
import com.sap.tc.logging.Location;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** This Servlet is implemented to handle requests for static resources like the component
 * files. The Servlet will behave according the following three scenarios:
 * 
 *   1. The resource can physically be found on the Server (e.g. iView designer image icon
 *      runtime icon). Than the resource will be copied into the response.
 *   2. The resource is already in the KM, but not yet in the local file system. This
 *      scenario happens after the upload into the Knowledge Manager. To handle this,
 *      the request will be redirected to a method on the Content Management Service
 *      which takes care about the initial provisioning.
 *   3. o The resource and an referred XSL and/or XML content file (but not the content
 *        resource itself) are already in the KM, but not in the local file system.
 *      - The resource is either an image or a downloadable file (e.g. ZIP)
 *      To handle this, the request will be redirected to a method on the Content
 *      Management Service which takes care about the initial provisioning.
 */
public class StaticFileHandler extends HttpServlet
{
	private static final long serialVersionUID = 6482134079775473552L;
	//  Classname which could be used for logging
    private static final Location     trc =
                   Location.getLocation(StaticFileHandler.class.getName());
    
    private static final String WEB_INF= "/WEB-INF";
    private static final String META_INF= "/META-INF";
    
    
    
    //  private member variables.
    
    private transient ServletContext    context;
    private String                      compAction;
    
     
    
    
    //
    //  Overwritten HttpServlet methods.
    //  --------------------------------
    //

    /**   Default method to handle GET requests. For a more detailed description
     * of the Exception thrown and the parameters expecting see the corresponding
     * method in javax.servlet.http.HttpServlet.
     * 
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse) 
     *        javax.servlet.http.HttpServlet.doGet(HttpServletRequest, HttpServletResponse)
     */
     
    public void doGet (HttpServletRequest request, HttpServletResponse response)
                                          throws IOException, ServletException
    {
        final String thisMethod = "doGet()";
        trc.entering(thisMethod);
        
        // GET and POST are handled the same way. Both end up in process().
        doPost (request, response);
        
        trc.exiting();
    }
    
    
    
    
    
    
    /**   Default method to handle POST requests. For a more detailed description
     * of the Exception thrown and the parameters expecting see the corresponding
     * method in javax.servlet.http.HttpServlet.
     * 
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse) 
     *        javax.servlet.http.HttpServlet.doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doPost (HttpServletRequest  request, HttpServletResponse  response)
                                             throws IOException, ServletException
    {
        final String thisMethod = "doPost()";
        trc.entering(thisMethod);
        process (request, response);
        trc.exiting();
    }
    
    
    
    
    


    /**   Initialisation of our servlet. During this initialisation call the attributes
     * for this servlet are extracted and converted into member variables. For a more
     * detailed description of the parameters expected see the corresponding
     * method in javax.servlet.http.HttpServlet.
     * 
     * @see javax.servlet.GenericServlet#init(ServletConfig) 
     *        javax.servlet.GenericServlet.init(ServletConfig)
     */
     
    @Override
    public void init (ServletConfig  sConfig)  throws ServletException
    {
        super.init (sConfig);
        
        //  get the Servlet context
        this.context = getServletContext();
        
        // get name of servlet for content_get functionality
        this.compAction = sConfig.getInitParameter("COMP_ACTION_PARAM");
        // A missing or empty init parameter falls back to "component_get.sap". The leading slash
        // is cut off, so the redirect target stays relative to the current servlet path.
        if (this.compAction == null  ||  this.compAction.length() == 0)
            this.compAction = ActionsConstants.GET_COMPONENT.substring(1) + ".sap";
    }
    
    
    
    
     
    
    
    
    
    

    //
    //  Private methods.
    //  ----------------
    //
    
    
    /**   This method tries to find out the real location of a required resource within
     * the servlet context. Requests below /WEB-INF or /META-INF are answered with 404.
     * First, the servlet context will be checked. If the resource exists in this place,
     * the method copies the content into the response. If the resource can not be found
     * in the servlet context, the request is redirected to the component provisioning
     * of the KM.
     * 
     * @param  request          Request which contains the different parameter. See
     *                          method description for details.
     *                           
     * @param  response         Response where the result will be written into by a servlet.
     *                           
     * 
     * @exception  javax.servlet.ServletException  The request has no session or the
     *                                             session holds no PhioAccess object.
     * 
     * @exception  java.io.IOException  A general IO problem had occured. See stack
     *                                  trace for further details.
     */
    
    private void process (HttpServletRequest  request,
                          HttpServletResponse response)
                                   throws ServletException, IOException
    {
        //  get the Servlet Path.
        String path = request.getServletPath();
        // Anything under /WEB-INF or /META-INF is answered with 404 before any lookup, so
        // deployment descriptors and classes are never copied out. The check is case-sensitive and
        // matches only the exact prefix.
        if(path.startsWith(WEB_INF) || path.startsWith(META_INF))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // look wether the resource is available as file
        URL resource = context.getResource(path);
        
        // The resource is served from the servlet context first. Only when the context has no such
        // resource does the handler need a session and redirect.
        if(resource != null) {
            //resource exists so its content can be copied into
            // the response.
            writeResource (resource, response);
            return;
        }
        else {
            // resource is not available as file. So probably it is stored
            // in the KM.
            HttpSession session = request.getSession(false);
            // Passing false means no session is ever created here. A request without an existing
            // session cannot be redirected, because the content id comes from a session attribute.
            if(session == null) {
                // this is not a session behind a valid Framework request
                throw new ServletException("Request has no session.");
                
            }
            // "PHIOACCESS" must be placed in the session beforehand by the framework. Without it
            // the request fails with a ServletException rather than a 404.
            PhioAccess phioAcc = (PhioAccess)session.getAttribute("PHIOACCESS");
            if(phioAcc == null) {
                throw new ServletException("Session does not contain any PhioAccess object.");
            }
            // determine the resource id (property set in the PhioAccess object)
            int slashPos=path.lastIndexOf("/");
            // Only the last path segment is used as the component name. For example,
            // "/a/b/icon.gif" becomes "icon.gif". When the path has no slash, lastIndexOf returns
            // -1 and the whole path is used.
            String file=path.substring(slashPos+1);
            String loio=phioAcc.getLoioObjId();
            String loioClass=phioAcc.getLoioObjCl();
            //trigger the content provisioning procedure
            KwHttpRequest kwQuery = new KwHttpRequest(null, new StringBuffer(compAction));
            kwQuery.setContentId(loio);
            kwQuery.setContentClass(loioClass);
            kwQuery.setComponentName(file);
            String url=kwQuery.getCompleteURL();
            
            // redirect the browser into the content provisioning
            // procedure
            response.sendRedirect(url);
            return;
        }
    }    
    
    
    
    
    
    
    
    

    /**   This method writes the content of the given resource into the response.
     * To get a MIME type for this resource the type will be guessed by the file
     * suffix.
     * 
     * @param  resource         The given resource which content has to be transfered
     *                          into the response. A copy of the resource will be
     *                          read so the given resource might be rather bulk.
     *                           
     * @param  response         The response which will be used to transport the
     *                          resource.
     *                           
     * @see #context
     * @see #process(HttpServletRequest, HttpServletResponse)
     * 
     * @exception  java.io.IOException  A general IO problem had occured. See stack
     *                                  trace for further details.
     */
    
    private void writeResource (URL resource, HttpServletResponse response)
                                                            throws IOException
    {
        //  first, get a URLConnection object from the resource (just to retrieve
        //  some attributes of the connection object like length, last modification
        //  time etc).
        URLConnection conn = resource.openConnection();
        
        //  now we determine the MIME type of our resource. The guessing of the MIME
        //  type is done by the file suffix.
        String mime = context.getMimeType (resource.getFile());
        // getMimeType is guessed from the file suffix. When the suffix is unknown, the generic
        // binary type is used.
        if (mime == null)
            mime = "application/octet-stream";
        // A connection content encoding, if any, is appended to the content type after ";" as it
        // stands.
        String enc = conn.getContentEncoding();
        if (enc != null)
            mime += ";" + enc;
        
        // getContentLength returns -1 when the length is unknown, and that value is passed to
        // setContentLength as it is.
        int  len = conn.getContentLength();
        long lastModified = conn.getLastModified();
        
        //  set the response attributes (object must not be send so late).
        response.setContentType (mime);
        response.setContentLength (len);
        response.setDateHeader ("Last-Modified", lastModified);
        
        //  now open a inputstream to read the content of the resource.
        InputStream in = new BufferedInputStream (conn.getInputStream());
        
        //  wrap a outputstream around...
        ServletOutputStream out = response.getOutputStream();
        
        //  and transport the content into the response.
        for (int i = -1;  (i = in.read()) != -1; )
            out.write (i);
    }
    
}
