/*
 * Central string constants for the web action layer. They fall into four kinds: slash-prefixed
 * request paths that actions compare against the action path, bare keys used as request parameters
 * or attributes, result names that an action's execute returns to pick the next page, and .sap
 * action names used as link targets. AdminAction, for example, dispatches on SHOWADMIN,
 * CHGAPPLCONFIGPARAMS and TESTAPPLCONFIGPARAMS, returns DISPLAY or LOGON, and stores JCO test
 * error text under JCO_MESSAGE.
 */
package com.sap.kw.actions;

/**
 * Holds only static final String fields initialised with literals, so every value is a
 * compile-time constant that Java inlines into the classes reading it; changing a value means
 * recompiling those classes too.
 */
public class ActionsConstants {
    //~ Static/Initializer members ————————————————————————————————————
    static final String rcsId =
        "ActionConstants: $Revision: #1 $ $Change: 47288 $ $DateTime: 2013/02/25 08:28:35 $";

    /**
     * AdminAction compares these slash-prefixed values with equals against
     * ActionParameter.getPath(), so spelling, case and the leading slash must match exactly.
     */
    public static final String STRUCT_CACHE = "/structCache";
    public static final String STRUCT_CACHE_CLEAR = "/structCacheClear";
    /**
     * NAV_LOGON also builds a page name: AdminAction strips the leading slash with substring(1)
     * and appends .sap, turning /logon into logon.sap.
     */
    public static final String NAV_LOGON = "/logon";
    public static final String NAV_LOGOUT = "/logout";
    public static final String NAV_LOGONURL = "/logonFromUrl";
    public static final String CHANGECONTEXT = "/chngCtxt";
    public static final String SAVECONTEXT = "/saveCtxt";
    public static final String NAVTREEOPEN = "/navTreeOpen";
    public static final String NAVTREECLOSE = "/navTreeClose";
    public static final String TOPNAVIGATION = "/topNavigation";
    public static final String NEWNAVIGATION = "/newNavigation";
    public static final String UPDATENAVTREE = "/updateNavTree";
    public static final String CHANGENAVSTRUC = "/changeNavStruc";
    public static final String NAVTREEOPENALL = "/navTreeOpenAll";
    public static final String NAVTREECLOSEALL = "/navTreeCloseAll";
    public static final String NAVTREESHOW = "/navTreeShow";
    public static final String CONTENTSHOW = "/contentShow";
    public static final String GET_CONTENT = "/content_get";
    public static final String CONTENT_SERVER = "/contentServer";
    public static final String GET_COMPONENT = "/component_get";
    public static final String CONTENTNEXT = "/next";
    public static final String CONTENTNEXTANDNAVI = "/contentNextAndNavi";
    public static final String CONTENTPREV = "/previous";
    public static final String CONTENTPREVANDNAVI = "/contentPrevAndNavi";
    public static final String CONTENTSYNC = "/sync";
    public static final String HIDETREE = "/hideTree";
    public static final String SHOWTREE = "/showTree";
    public static final String HIDENOTE = "/hideNote";
    public static final String SHOWNOTE = "/showNote";
    public static final String SHOWATTRIBUTES = "/showAttributes";
    public static final String EDITCONTENT = "/editContent";
    public static final String CANCELEDIT = "/cancelEdit";
    public static final String SAVECONTENT = "/saveContent";
    public static final String NEWCONTENT = "/newContent";
    public static final String DELETECONTENT = "/deleteContent";
    public static final String SELECTCLASS = "/selectClass";
    public static final String SEARCH = "/search";
    public static final String RESETSEARCH = "/resetSearch";
    public static final String SEARCHFULLTEXT = "/searchFulltext";
    public static final String SEARCHATTRIBUTE = "/searchAttr";
    public static final String PREPSRCHATTR = "/prepSrchAttr";
    public static final String EXTENDEDSEARCH = "/extendedSearch";
    public static final String SEEALSOSEARCH = "/seealsoSearch";

    /**
     * Of these admin paths, AdminAction handles SHOWADMIN, CHGAPPLCONFIGPARAMS and
     * TESTAPPLCONFIGPARAMS. Any other path reaching it, ADMINLOGONACTION included, falls through
     * to the LOGON result.
     */
    public static final String SHOWADMIN = "/showAdmin";
    public static final String ADMINLOGONACTION = "/doAdminLogon";
    public static final String CHECKADMINPRIV = "/checkAdminPriv";
    public static final String CHGAPPLCONFIGPARAMS = "/chgApplConfigParams";
    public static final String TESTAPPLCONFIGPARAMS = "/testApplConfigParams";
    public static final String ADMINCHGPASSWORD = "/adminChgPassword";

    /**
     * Upper-case keys rather than paths; they carry no leading slash, so their values cannot
     * coincide with the path constants above.
     */
    public static final String SRCHTYPE = "SRCHTYPE";
    public static final String SRCHSTRING = "SRCHSTRING";
    public static final String AREA = "AREA";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String FEATURELIST = "FEATURELIST";
    public static final String NOOFHITS = "NOOFHITS";
    public static final String MAXPHIOS = "MAXPHIOS";
    public static final String MAXATTRS = "MAXATTRS";
    public static final String ATTR = "ATTR";
    public static final String ATTRCHECK = "CHECK";
    public static final String ATTRNAME = "NAME";
    public static final String ATTRVALUE = "VALUE";

    public static final String NEXTPAGE = "nextPage";
    public static final String SEEALSO = "SEEALSO";

    /**
     * Result names returned from execute. AdminAction returns DISPLAY from every admin handler,
     * including the refusal shown to non-admins, and LOGON for an unrecognised path.
     */
    public static final String NONE = "none";
    public static final String DISPLAY = "display";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String LOGON = "logon";
    public static final String LOGOFF = "logoff";

    public static final String WHEREUSED = "whereUsed";

    /**
     * Unlike the path constants, the .sap names are complete link targets with no leading slash.
     */
    public static final String ACTIONLOGOUT = "logout.sap";

    // action names for direct links
    public static final String ACTIONTOPNAVI = "topNavigation.sap";
    /**
     * AdminAction writes its test and change form targets as literal .sap strings rather than
     * through constants here, so renaming one of these does not change those form actions.
     */
    public static final String ADMINSHOW = "showAdmin.sap";
    public static final String ADMINLOGON = "doAdminLogon.sap";
    public static final String ADMINCHGPW = "doChangePasswd.sap";

    public static final String NOSRCHRESULTS = "noSrchResults";

    /// for notification that there is no login user
    public static final String NOLOGINUSER = "anonym";

    public static final String ADMINISLOGON = "adminIsLogon";

    // for kw.net
    public static final String GET_CONTENT_KWNET = "/content_get_kwnet";
    public static final String GET_DIR_LIST_KWNET = "/dir_list_get";

    public static final String NEWCONNECTION = "NEWCONNECTION";

    /// request attribute carrying JCO exception texts
    public static final String JCO_MESSAGE = "JCO_MESSAGE";
}
