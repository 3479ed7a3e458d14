package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwShell;
import com.sap.kw.access.KwStatics;
import com.sap.kw.kpro.PhioAccess;
import com.sap.kw.statichelp.StaticHelpAccess;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This is the Authentication Filter class. It checks authentications and forwards 
 * user requests to the KW logon page when no user has been
 * logged on to the application yet. 
 */
public class AuthenticationFilter implements Filter
{
   /** Request attribute of redirect URL. */
   public static final String REDIRECT_URL = "redirectUrl";
   /** Request attribute of notification message. */
   public static final String MSG = "msg";
   
   /**
    * Only debug tracing goes through trc; log is used once, for the failed UTF-8 decode in
    * backendSSOLogon.
    */
   private static final Location trc = Location.getLocation(AuthenticationFilter.class.getName());
   private static final Category log = Category.getCategory (Category.APPLICATIONS, Logging.CATEGORY);
   
   /** Private constants */
   private static final String USER = "user";
   private static final String PASSWD = "passwd";

   private ServletContext context;

   /**
    * Kept for every later lookup of KW_SHELL and STATICHELPACCESS and for the static-resource
    * check in doFilter.
    */
   public void init(FilterConfig config) {
      context = config.getServletContext();
   }

   /**
    * Checks whether the request requires a KW logon, performs the logon if needed
    * and passes the request on along the filter chain. 
    * 
    * @param   req         Servlet request.
    * @param   res         Servlet response.
    * @param   filterChain Filter chain.
    * @exception   IOException   if an input or output error occurs.
    * @exception   ServletException   if an established servlet exception occurs.
    */
   public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
      String thisMethod = "doFilter";

      // The filter works only on HTTP requests; any other request type fails on these casts.
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) res;
      
      // Do not create a session here
      HttpSession session = request.getSession(false);
      
      /* If a logon is required, the user is first authenticated by UME. The KW backend logon is then
       * tried with the UME SSO ticket and, if that fails, with the user name and password supplied on
       * the KW logon page. If no KW backend is configured, the user is redirected to the static help
       * or to the admin pages.
       * 
       * If no logon is required, an anonymous user session is used.
       */

      // prepare logon for all KW actions, set KwHttpRequest attribute
      try {
         // isKwLoginRequired reads the parsed request from this attribute, so it must be set
         // before that call. A later pass through the filter reuses the first parse.
         KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
         if (kwQuery == null)
         {
            kwQuery = new KwHttpRequest(request);
            request.setAttribute("REQUEST_QUERY_STRING", kwQuery);
         }
         
         boolean doLogin = false;
         boolean doFilterChain = true;
         boolean isAdminAction = isAdminAction(request);
            
         trc.debugT("Request URL: " + request.getRequestURL());
         
         // Determine if application logon is required. Static resources are shown without login.
         URL resource = context.getResource(request.getServletPath());
         // A servlet path that maps to a file in the web application is served without logon. The
         // anonymous-user branch below skips it as well.
         if (resource != null)
            doLogin = false;
         else doLogin = isKwLoginRequired(request, session);

         
         // Null when no KW backend is configured; the logon branch handles that case.
         KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");

         if (doLogin) {
            trc.debugT("Login required.");
            if (session != null)
            { //delete all variables generated during last rendering upon new login
               // Admin actions keep their session, but the KW user, PhioAccess and display flags
               // are removed so the new logon starts clean. Other actions lose the whole session.
               if (!isAdminAction)
               {
                  session.invalidate(); 
                  // Cleared so nothing below touches the invalidated session; createUserSession
                  // opens a new one through getSession().
                  session = null;
                  trc.debugT("Existing session invalidated.");
               }
               else {
                  session.removeAttribute("USER");
                  trc.debugT("KwUserSession removed from HttpSession.");
                  session.removeAttribute("PHIOACCESS");
                  trc.debugT("PhioAccess removed from HttpSession.");
                  // delete the last used structure ID from session.
                  session.removeAttribute("_SLOIO");
                  trc.debugT("Last used structure ID removed from HttpSession.");
                  session.removeAttribute("SHOWNOTE");
                  trc.debugT("ShowNote flag removed from HttpSession.");
                  session.removeAttribute("_HIDETREE");
                  trc.debugT("HideTree flag removed from HttpSession.");
                  session.removeAttribute("_HIDEBANNER");
                  trc.debugT("HideBanner flag removed from HttpSession.");
                  // the session keeps its attributes, but not the id it had before the logon
                  request.changeSessionId();
               }
            }

            String userName = null, passwd;
            // A null user ends the request here without calling the chain; this filter writes no
            // response of its own in that case.
            IUser iUser = UMFactory.getLogonAuthenticator().forceLoggedInUser(request, response);
            if (iUser == null) //user doesn't exist, no access to kWeb area
            {
               doFilterChain = false;
            }
            else if (kwShell == null) //no KW backend access
            {
               trc.debugT("No configured connection to KW backend found.");
               // Admin actions fall through with doFilterChain still true and reach the admin
               // pages; all other actions are redirected.
               if (!isAdminAction)
               {
                  StaticHelpAccess stHelpAcc = (StaticHelpAccess)context.getAttribute("STATICHELPACCESS");
                  if (stHelpAcc != null)
                  {
                     trc.debugT("Static help active, send redirect response");
                     stHelpAcc.RedirectRequest(response, new KwHttpRequest(request));
                     doFilterChain = false;
                  }
                  else
                  {
                     trc.debugT("Redirecting to admin pages.");
                     response.sendRedirect(request.getContextPath() + "/" + "showAdmin.sap");
                     doFilterChain = false;
                  }
               }
            }
            else //happy path: KW backend exists and user exists
            {
               //=======================================
               /* Try to create connection based on UME SSO ticket, propagate user data from the ticket cookie
               to KW backend access logon */
               Properties jcoProps = backendSSOLogon(request, response, kwShell);
               // On SSO success the session user is the UME unique name, while jcoProps carries
               // the ticket marker as backend user.
               if (jcoProps != null) {
                  userName = iUser.getUniqueName();
                  createUserSession(userName, jcoProps, kwQuery.getContext(), request, kwShell);
                  trc.debugT("Login to KW backend with UME SSO ticket successful.");
               } else { //UME SSO ticket didn't succeed in KW logon
                  trc.debugT("Login to KW backend with UME SSO ticket failed.");
                  userName = request.getParameter("j_user");
                  passwd = request.getParameter("j_password");
                  
                  // Drops the first character of NAV_LOGON and appends ".sap"; with "/logon" this
                  // gives "logon.sap", relative to the current path.
                  String kwLogonAction = ActionsConstants.NAV_LOGON.substring(1) + ".sap";

                  /* Next lines of code will invoke KW backend access logon. For this case KW user name and password
                   * are entered manually on web page */
                  if (userName != null && passwd != null) {
                     jcoProps = backendUserLogon(request, response, kwShell, userName, passwd);
                     // Login to KW backend with user-supplied credentials successful
                     if (jcoProps != null) {
                        createUserSession(userName, jcoProps, kwQuery.getContext(), request, kwShell);
                        trc.debugT("Login to KW backend with user-supplied username/password successful.");
                     } else { // Login to KW failed
                        trc.debugT("Login to KW backend with user-supplied username/password failed.");
                        // The whole original URL is URL-encoded so its own "?" and "&" stay inside
                        // the single redirectUrl parameter; msg carries a message key.
                        String redirUrl = kwQuery.getOriginalURL();
			                     redirUrl = URLEncoder.encode(redirUrl);
                        redirUrl = kwLogonAction + "?" +
                                REDIRECT_URL + "=" + redirUrl +
                                 "&" + MSG + "=error.logonKw.user";
                        response.sendRedirect(redirUrl);
			                     doFilterChain = false;
                     }
                  }
                  else { //redirect to KW logon together with a message about existing UME login
            			String redirUrl = kwQuery.getOriginalURL();
            			int i = redirUrl.indexOf("://");
            			i = redirUrl.indexOf("/", i+3);
            			redirUrl = redirUrl.substring(i);
      
            			// A forward, not a redirect, so the logon page reads redirectUrl and msg
            			// as request attributes, not parameters.
            			request.setAttribute(REDIRECT_URL, redirUrl);
            			request.setAttribute(MSG, "info.logonKw.sso");
                     request.getRequestDispatcher(kwLogonAction).forward(request, response);
                     doFilterChain = false;
                  }
               } // UME SSO Logon failed
            } // KW is configured and successful UME logon 
            //=======================================
         }
         else //if (doLogin) else: no login required -> anonymous user or known user
         {
            if (resource == null) //no static resource
            {
               trc.debugT("No login required.");
               //create anonymous user
               session = request.getSession();
               String sessionId = session.getId();
               KwUserSession kwUserSession = (KwUserSession)session.getAttribute("USER");
               if (kwUserSession == null || kwUserSession.getUser() == null) //do not overwrite the real user
               {
                  // Session id "ABC" gives "anonymABC"; isKwLoginRequired and the admin check
                  // below test for the "anonym" prefix.
                  String userName = "anonym" + sessionId;
                  kwUserSession = new KwUserSession(sessionId, userName, kwQuery.getContext());
                  session.setAttribute("USER", kwUserSession);
                  trc.debugT("Anonymous user session created.");
               }
               // If the shell holds no user for this session id, it is rebuilt from the
               // KwUserSession, including any backend login stored there.
               if (kwShell.getUser(sessionId) == null) //recreate the user in the shell
               {
                  trc.debugT("Recreating user in KwShell...");
                  kwShell.addUser(sessionId, kwUserSession.getUser());
                  if (kwUserSession.getLoginName() != null) { //an anonymous user has no logon of its own
                     // Reuses the login that createUserSession stored with setLoginInfo, under the
                     // same user and passwd keys.
                     Properties jcoProps = kwShell.getConnectionProps(true);
                     jcoProps.setProperty(USER, kwUserSession.getLoginName());
                     jcoProps.setProperty(PASSWD, kwUserSession.getPasswd());
                     kwShell.setConnectionToUser(sessionId, jcoProps);
                  }
                  trc.debugT("User recreated.");
               }
               // The redirected request arrives without a session, so isKwLoginRequired sees no
               // user and forces a logon for the admin page.
               if (isAdminAction && kwUserSession.getUser().startsWith("anonym")) { //admin pages without login cause a logout
                  session.invalidate(); 
                  session = null;
                  trc.debugT("Anonymous user tried to access admin pages. Session invalidated.");
                  response.sendRedirect("showAdmin.sap");
                  doFilterChain = false;
               } else {
                  KwContext kwCtxt = kwQuery.getContext();
                  // A URL context is applied only when it differs from the shell's, and is set on
                  // both shell and KwUserSession to keep them equal.
                  if (kwCtxt != null && !kwCtxt.equals(kwShell.getContext(sessionId))) {
                     Properties ctxtProps = kwCtxt.getContextAsProp();
                     kwShell.setContext(sessionId, ctxtProps.getProperty("LANGUAGE"),
                     ctxtProps.getProperty("RELEASE"), ctxtProps.getProperty("IWB_INDUSTRY"),
                     ctxtProps.getProperty("IWB_COUNTRY"), ctxtProps.getProperty("TMP_IWB_TASK"));
                     kwUserSession.setKwContext(kwCtxt);
                     trc.debugT("KW Context supplied in the URL was promoted to working context.");
                  }
               }
            }
         }
         
         // Every branch that has already sent a redirect, forward or static-help response clears
         // this flag, so the chain never writes after it.
         if (doFilterChain)
            filterChain.doFilter(request, response);
      }
      catch (LoginException le) {
         // Logon and security failures reach the container as ServletException, with the cause
         // kept.
         trc.catching(thisMethod, le);
         throw new ServletException(le);
      }
      catch (GeneralSecurityException gse) {
         trc.catching(thisMethod, gse);
         throw new ServletException(gse);
      }
   }

   public void destroy() {
      // do nothing.
   }

   /**
    * This method checks if this request requires KW logon.
    * A user who is known (not anonymous) in this session needs no further logon.
    * For an anonymous user KW logon is required:
    * - for any administration action,
    * - for the log-on form posted to the logon action,
    * - for any action in an area which requires logon to KW Shell,
    * - if no KW Shell is configured.
    * @return True if KW logon is required for this request, false otherwise
    */
   private boolean isKwLoginRequired(HttpServletRequest request, HttpSession session) throws GeneralSecurityException {
      boolean doLogon = false;
      String userName = null;
      KwUserSession kwUserSession = null;
      if (session != null)
      {
         kwUserSession = (KwUserSession)session.getAttribute("USER");
         if (kwUserSession != null)
            userName = kwUserSession.getUser();
      }
      
      // A known, non-anonymous user never needs logon here; a null name means no session or no
      // KwUserSession.
      if (userName == null || userName.startsWith("anonym"))
      {
         KwShell kwShell = (KwShell) context.getAttribute("KW_SHELL");
         // A form post such as "/logon.sap?j_user=..." forces logon even when the target area
         // would allow anonymous access.
         if (isAdminAction(request) || (request.getParameter("j_user") != null && request.getServletPath().startsWith("/logon.")))
         {
            doLogon = true;
         }
         else if (kwShell != null)
         {
            boolean strucAreaWithLogon = false;
            boolean contentAreaWithLogon = false;
            
            // Set by doFilter before this method is called.
            KwHttpRequest kwQuery = (KwHttpRequest)request.getAttribute("REQUEST_QUERY_STRING");
            String struc = kwQuery.getStrucId();
            String strucCl = kwQuery.getStrucClass();
            String loio = kwQuery.getContentId();
            String loioCl = kwQuery.getContentClass();

            String strucArea = null;
            if (isHomeAction(request)) //home doesn't show any STRUC area
               strucArea = KwStatics.AREA_IWBMISC;
            else
            {
               // The shell is asked for the class only when the request gives an id but no class.
               if (strucCl == null && struc != null)
                  strucCl = kwShell.getObjClass(struc);
               if (strucCl != null)
                  strucArea = kwShell.getAreaName(strucCl);
            }
            if (strucArea != null)
               strucAreaWithLogon = !kwShell.isAreaWithoutLogin(strucArea);

            String loioArea = null;
            if (loioCl == null && loio != null)
               loioCl = kwShell.getObjClass(loio);
            // With no class from the request at all, the content class of the PhioAccess left in
            // the session decides.
            if (loioCl == null && strucCl == null && session != null)
            {
               PhioAccess phioAcc = (PhioAccess)session.getAttribute("PHIOACCESS");
               if (phioAcc != null)
                  loioCl = phioAcc.getLoioObjCl();
            }
            if (loioCl != null)
               loioArea = kwShell.getAreaName(loioCl);
            if (loioArea != null)
               contentAreaWithLogon = !kwShell.isAreaWithoutLogin(loioArea);

            // Logon is needed if any known area requires it. If neither area is known, doLogon
            // stays false and anonymous access is allowed.
            if (strucArea != null && loioArea != null)
               doLogon = strucAreaWithLogon || contentAreaWithLogon;
            else if (strucArea == null && loioArea != null)
               doLogon = contentAreaWithLogon;
            else if (strucArea != null && loioArea == null)
               doLogon = strucAreaWithLogon;
         }
         else
         {
            //unknown user and no configured shell: consider login
            doLogon = true;
         }
      }
      return doLogon;
   }
   
   /**
    * Creates and stores the KW-specific "user session" in the HTTP
    * session, necessary for all application's actions, and assigns the
    * backend connection to the user.
    */
   private boolean createUserSession(String userName, Properties jcoProps, KwContext kwContext, HttpServletRequest request, KwShell kwShell) {
      // Creates the session if needed; after the invalidation in doFilter this yields a new one.
      HttpSession session = request.getSession();
      KwUserSession kwUserSession = new KwUserSession(session.getId(), userName, kwContext);
      // Stored so doFilter can restore the user's backend connection when the shell has lost it.
      kwUserSession.setLoginInfo(jcoProps.getProperty(USER), jcoProps.getProperty(PASSWD));
      session.setAttribute("USER", kwUserSession);
      kwShell.setConnectionToUser(kwUserSession.getId(), jcoProps);
      return true;
   }
   
   /**
    * Determines if the current request is an administration-specific action.
    */
   private boolean isAdminAction(HttpServletRequest request) {
      String path = request.getServletPath();
      // Everything from the first dot is cut, e.g. "/showAdmin.sap" becomes "/showAdmin"; the
      // comparison is exact and case-sensitive.
      int firstPoint = path.indexOf(".");
      if (firstPoint != -1 )
         path = path.substring(0, firstPoint);
      return "/showAdmin".equals(path)
          || "/testApplConfigParams".equals(path) 
          || "/doAdminLogon".equals(path)
          || "/checkAdminPriv".equals(path)
          || "/chgApplConfigParams".equals(path);
   }

   private boolean isHomeAction(HttpServletRequest request) {
      String path = request.getServletPath();
      int firstPoint = path.indexOf(".");
      if (firstPoint != -1 )
         path = path.substring(0, firstPoint);
      return "/topNavigation".equals(path);
   }

  /**
   * This method tries the login to KW backend with UME SSO ticket.
   * @return the connection properties on success, null otherwise
   */
   private Properties backendSSOLogon(HttpServletRequest request, HttpServletResponse response, KwShell kwShell) {
      String MYSAPCOOKIENAME = "MYSAPSSO2"; 
      String cookieValue = null;
      String encCookieValue = null;
      Properties logonProps = null;
      Cookie ticketCookie = null; 
        
      Cookie[] cookies = request.getCookies();
      boolean success = false;

      if (cookies != null) { 
         for (int i = 0; i < cookies.length; i++) { 
            Cookie cookie = cookies[i]; 
               // The first cookie whose trimmed name matches is used; later ones with the same
               // name are ignored.
               if(cookie.getName().trim().equals(MYSAPCOOKIENAME)) { 
                  ticketCookie = cookie;  
                  break;
               }
         }
         if (ticketCookie != null) { 
            cookieValue = ticketCookie.getValue(); 
            try { 
               encCookieValue = URLDecoder.decode(cookieValue, "UTF-8"); 
            } catch (UnsupportedEncodingException ex) { 
               log.fatalT(trc, "UTF-8 is not supported, is this really possible?"); 
            }
            trc.debugT("ticket cookie found");
            logonProps = kwShell.getConnectionProps(true);
            // The marker "$MYSAPSSO2$" in the user field and the decoded ticket as password make
            // up the SSO logon attempt.
            logonProps.setProperty(USER, "$" + MYSAPCOOKIENAME + "$");
            logonProps.setProperty(PASSWD, encCookieValue);
            // Null results when there are no cookies, no ticket cookie, or the backend rejects the
            // ticket.
            success = kwShell.tryJCOClient(logonProps);
            if(!success) {
               logonProps = null;
               return logonProps;
            } 
         } 
      } 
      return logonProps;
   }
   
  /**
   * This method tries the login to KW backend with user-supplied username/password.
   * @return the connection properties on success, null otherwise
   */
   private Properties backendUserLogon(HttpServletRequest request, HttpServletResponse response, KwShell kwShell, String userName, String passwd) {
      Properties logonProps = null;
      boolean success = false;

      // The returned props are the ones just tried, so the caller can attach them to the user
      // unchanged.
      logonProps = kwShell.getConnectionProps(true);
      logonProps.setProperty(USER, userName);
      logonProps.setProperty(PASSWD, passwd);

      success = kwShell.tryJCOClient(logonProps);
      if(!success) {
         logonProps = null;
         return logonProps;
      }
      return logonProps;
   }
}
