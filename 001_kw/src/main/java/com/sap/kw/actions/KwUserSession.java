package com.sap.kw.actions;

import com.sap.kw.access.KwContext;
import com.sap.kw.access.KwShell;
import com.sap.tc.logging.Location;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * This class is an implementation of interface
 * <b>javax.servlet.http.HttpSessionBindingListener</b>. It is used to establish
 * the binding between a web user and a knowledge warehouse user session.
 * 
 */
public class KwUserSession implements HttpSessionBindingListener,
        Serializable {

	private static final long serialVersionUID = 4109146246389704515L;

	private static final Location trc = Location.getLocation(KwUserSession.class
			.getName());

	private String id, user;
	private String loginUser, loginPasswd;

	private KwContext kwCtxt;

	/**
	 * This constructor creates an empty <b>KwUserSession</b> object and is
	 * (normally) invoked in conjunction with being bound to an (HTTP) session
	 * which is still empty as well. Most importantly the name of the web user
	 * is provided.
	 * 
	 * @param sessionId
	 *            The session ID.
	 * @param userName
	 *            The web user name.
	 */
	public KwUserSession(String sessionId, String userName) {
		id = sessionId;
		user = userName;
		kwCtxt = null;
		loginUser = null;
		loginPasswd = null;
	}

	/**
	 * This constructor creates a <b>KwUserSession</b> object which already
	 * provides a knowledge warehouse session context (when being bound to an
	 * HTTP session which already contains such an context).
	 * 
	 * @param sessionId
	 *            The session ID.
	 * @param userName
	 *            The web user name.
	 * @param initialCtxt
	 *            The knowledge warehouse context.
	 */
	public KwUserSession(String sessionId, String userName, KwContext initialCtxt) {
		id = sessionId;
		user = userName;
		kwCtxt = initialCtxt;
		loginUser = null;
		loginPasswd = null;
	}

    /**
     * Both values must be non-null; a null is rejected before either field changes, so the pair is
     * always set together.
     */
    public void setLoginInfo(String userName, String passwd) {
        
        if (userName == null) {
            throw new NullPointerException("user name for backend logon is null");
        }
        if (passwd == null) {
            throw new NullPointerException("user passwd for backend logon is null");
        }
        
        loginUser = userName;
        loginPasswd = passwd;
    }
    
    public String getLoginName() {
        return loginUser;
    }
    
    public String getPasswd() {
        return loginPasswd;
    }

    /**
     * This method returns the web user of the HTTP session to which a 
     * <b>KwUserSession</b> object is bound.
     *  
     * @return The name of the web user.
     */
	public String getUser() {
		return user;
	}

	/**
	 * This method returns the ID of the HTTP session associated with
	 * the <b>KwUserSession</b> object. The ID is used as a key for
	 * building the binding to an HTTP session.
	 * 
	 * @return the session ID used as a binding key.
	 */
	public String getId() {
		return id;
	}

	/**
	 * This method returns the KwContext object. If no such context is available, a new
	 * one is created in the <i>valueBound</i> method.
	 * 
	 * @return Returns the kwCtxt.
	 */
	public KwContext getKwContext() {
		return kwCtxt;
	}

	/**
	 * This method sets the KwContext object.
	 * 
	 * @param kwContext
	 *            The kwCtxt to set.
	 */
	public void setKwContext(KwContext kwContext) {
		kwCtxt = kwContext;
	}

	/**
	 * This method is called when the binding of a
	 * <b>KwUserSession</b> object to an HTTP session "occurs", i.e. the
	 * user data is registered with the KwShell object. A KwContext object
	 * is generated if none is available.
	 * 
	 * @param sbe The binding event.
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent sbe) {
		final String thisMethod = "valueBound";

		ServletContext servletCtxt = sbe.getSession().getServletContext();
		// The shell is looked up under "KW_SHELL" in the servlet context and must be present there
		// before any session binds this object.
		KwShell kwShell = (KwShell) servletCtxt.getAttribute("KW_SHELL");

		// Without a context the user is registered first and the context is then built from the
		// properties the shell returns for this session ID.
		if (kwCtxt == null) {
			try {
				kwShell.addUser(id, user);
				java.util.Properties ctxtProps = kwShell.getContextAsProp(id);
				kwCtxt = new KwContext(ctxtProps.getProperty("LANGUAGE"),
						ctxtProps.getProperty("RELEASE"), ctxtProps
								.getProperty("IWB_INDUSTRY"), ctxtProps
								.getProperty("IWB_COUNTRY"), ctxtProps
								.getProperty("TMP_IWB_TASK"));
			} catch (GeneralSecurityException gse) {
				// On a security failure the error is only logged and kwCtxt stays null, so later
				// callers of getKwContext must handle null.
				trc.catching(thisMethod, gse);
			}
		} 
        else {

			// An existing context is pushed into the shell so the registration carries the same
			// language, release, industry, country and task values.
			java.util.Properties ctxtProps = kwCtxt.getContextAsProp();

			kwShell.addUser(id, user, ctxtProps.getProperty("LANGUAGE"),
					ctxtProps.getProperty("RELEASE"), ctxtProps
							.getProperty("IWB_INDUSTRY"), ctxtProps
							.getProperty("IWB_COUNTRY"), ctxtProps
							.getProperty("TMP_IWB_TASK"));
		}
	}

	/**
	 * This method is called when the binding of a <b>KwUserSession</b> object
	 * to an HTTP session is terminated, i.e. the user is removed from the
	 * KwShell object.
	 * 
	 * @param sbe The unbinding event.
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent sbe) {

		ServletContext servletCtxt = sbe.getSession().getServletContext();
		KwShell kwShell = (KwShell) servletCtxt.getAttribute("KW_SHELL");

		// The user is removed by session ID, the same key used when the user was added in
		// valueBound.
		kwShell.removeUser(id);
	}

}
