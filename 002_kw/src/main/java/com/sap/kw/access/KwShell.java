/*
 * Gives browser code access to a document repository reached over JCo connection pools. It keeps
 * one pool per language, named from a fixed prefix plus a language code, a table of user objects
 * keyed by session id or user name, a shared node manager and a structure cache kept per context.
 * Most public methods look up the user, borrow a client (a pooled technical-user client, or a
 * named client built from the user's own logon data), hand the remote work to KwGetData or
 * KwObjectClass, and release the client in a finally block. Navigation methods walk KwNavigation
 * trees cached per context and load entry structures, structures and folder contents from the
 * backend when they are first needed. The constructor must run first: it creates the pools, sets
 * the static default pool name and object-class helper, and builds the caches that every other
 * method reads.
 */
package com.sap.kw.access;

import com.sap.kw.basics.TableSortHelper;
import com.sap.kw.basics.XmlR3Func;
import com.sap.kw.kpro.PhioAccess;
import com.sap.mw.jco.JCO;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.login.LoginException;

/**
 *  Class KwShell
 *  includes all methods needed for a Knowledge WareHouse browser access
 */
public class KwShell extends KwStatics {
  
  /**
   * Trace location named after this class; debug output, entering/exiting marks and caught
   * exceptions go here, while warnings and errors go through the category below.
   */
  private static final Location trc = Location.getLocation
  ( KwShell.class.getName());
  /**
   * Log category for the application; warnings and fatal pool messages are written through it,
   * each tied to the trace location.
   */
  private static final Category log = Category.getCategory
  ( Category.APPLICATIONS, Logging.CATEGORY);
  
  
  /**
   * These three fixed ids are accepted by isObjId alongside 32-digit hex ids and area names.
   */
  private static String topLevelObjId= "kw";
  /**
   * The constructor registers this id as an IWB0NOD node and gives it a German and an English
   * description.
   */
  private static String favoritesObjId = "kwFav";
  private static String entryStrucObjId = "kwEntry";
  /**
   * English description stored for the favorites node; the German one is set literally in the
   * constructor.
   */
  private static String favoritesDesc = "Favorites";
  /**
   * Logon data given to the constructor; getConnectionProps copies it and addLangPool uses it as
   * defaults for extra language pools.
   */
  private Properties connProps = null;
  /**
   * Prefix of every pool name; a pool is registered as prefix, dash, language, e.g.
   * "KwConnPool-EN".
   */
  private static final String poolName = "KwConnPool";
  /**
   * Static and assigned by each constructor call, so all instances and the static helpers use the
   * value from the most recent construction.
   */
  private static String defPoolName;
  /**
   * When true, getLangPoolName sends every user to the default pool and named connections keep the
   * logon language from the user's properties.
   */
  private boolean uniCodeSystem = false;
  
  /**
   * Created lazily by getMyJcoPoolManager and shared by every instance and static method of the
   * class.
   */
  private static JCO.PoolManager myJcoPoolManager = null;

  /**
   * Shared registry of nodes by object id; getObjClass and the description lookups read it, and
   * removeContext and clear release entries into it.
   */
  private KwNodeManager nodeMan = null;
  /**
   * Navigation structures cached per KwContext, including the entry structure of each context.
   */
  private KwStrucCache strucCache = null;
  /**
   * Maps a session id, or the user name when no session id was given, to its KwUser; every method
   * taking a user string looks it up here.
   */
  private Hashtable userTable = null;
  /**
   * Languages for which descriptions are always requested; it holds only the default language, and
   * getDescription adds a user's language to a copy, never to this list.
   */
  private ArrayList langs = null;
  /**
   * Context information cache per language and property name, filled by getCtxtInfo.
   */
  private KwCtxtInfos kwCtxtInfos = null;
  /**
   * Area names from the backend, set once in the constructor; isObjId compares against them.
   */
  private List areaList = null;
  	/**
	*	areas that can be accessed without login
	*/
  private Properties areasWithoutLogin = null;
  /**
   * Static helper for class attributes; the single-argument lookups use it first and fall back to
   * a backend lookup when they throw NullPointerException.
   */
  private static KwObjectClass objectClass = null;
  /**
   * Passed to the node manager whenever descriptions are loaded from the backend.
   */
  private KwProperties kwProps = null;
  
  /**
   * Read by the config accessors below; they return the caller's default while it is null, and
   * getSearchRankingDivisor falls back to 10 through its catch block.
   */
  private Properties configProps = null;
  
  /**
   * Added to the current pool size when a pool is exhausted; a pool at 10 connections gets a new
   * maximum of 20.
   */
  private static int poolIncr = 10;
  
  /**
   * Area description tables cached by language, stored already sorted by getAreasDescriptions.
   */
  Hashtable langAreasDescriptions = new Hashtable();
  /**
   * Search attributes cached by language, stored already sorted by description.
   */
  Hashtable langSearchAttributes = new Hashtable();
  
  /** builds the object, expects connection data, pool size, unicode-flag and the translation
  *   of the top-level context
  */
  public KwShell(Properties connProps, 
            int numOfConn, 
            boolean uniCode,
            String topLevelDesc) {
  // Trace label for this method, passed to the trace and log calls.
  String thisMethod = "constructor";
  List areaDescList = null;
  String area = null;
  Properties desc = new Properties();
  JCO.Client jcoClient = null;

    // Checked first because connProps supplies both the pool logon data and the default language.
    if (connProps == null)
    throw new NullPointerException("Class KwShell, constructor: connProps is null!");

    // Stored before the pool is built so getConnectionProps and addLangPool can later reuse the
    // same logon data.
    this.connProps = connProps;
    trc.debugT(thisMethod, "connProps.size() = "+connProps.size() );
    
    // A pool size below 2 is rejected before any pool is created.
    if (numOfConn < 2)
    throw new NullPointerException("Class KwShell, constructor: numOfConn < 2, make no sense!");
    
    // init of the jco pool
    if (!initLangPool(connProps, numOfConn, poolName))
    throw new NullPointerException("Class KwShell, constructor: initLangPool failed");
    
    // Must be set before getLangPoolName or getJcoClient(KwUser) runs, since both branch on it.
    uniCodeSystem = uniCode;
    
    // initLangPool has already thrown if "lang" is missing, so this value is non-null here.
    String defLang = connProps.getProperty( "lang");
    // Same name initLangPool registered, e.g. "lang" = EN gives "KwConnPool-EN".
    defPoolName = poolName+"-"+defLang;
    
    // Borrowed before the try block, but its null check sits inside the try so that failure goes
    // through the same RuntimeException wrapping as every other setup error.
    jcoClient = getJcoClientFromPool(defPoolName);	
    
    if (topLevelDesc == null || topLevelDesc.length() == 0 )
    topLevelDesc = "SAP Knowledge Warehouse";
    
  try {
      // A null client here means no pool of the default name was found.
      if ( jcoClient == null)
      throw new NullPointerException("Class KwShell, constructor: JCO client is null!");
            
      // Descriptions are first requested only in the default language.
      langs = new ArrayList();
      langs.add(defLang);
      // Context infos are bound to the default pool and language list.
      kwCtxtInfos = new KwCtxtInfos(defPoolName, jcoClient, langs);
      nodeMan = new KwNodeManager(0, 0);
      strucCache = new KwStrucCache(0, 0);
      objectClass = new KwObjectClass();
      kwProps = new KwProperties();
      userTable = new Hashtable(20);
        
      // Area names come from the backend; a null list is logged and tolerated here.
      areaList = KwGetData.getAreas(defPoolName, jcoClient);
      
      if ( areaList != null)     
        trc.debugT(thisMethod, "areaList.size() = "+areaList.size() );
      else 
        log.warningT(trc, thisMethod, 
                     "KwGetData.getAreas(jcoClient) == null");  

      // Derived from the area list; isAreaWithoutLogin and hasAuthority read the result.
      areasWithoutLogin = KwGetData.getAreasWithoutLogin(areaList, jcoClient, defPoolName);	
//	set dedicated list for areas that can be accessed without login
      if (areasWithoutLogin != null)
        trc.debugT(thisMethod, "areasWithoutLogin.size() = "+areasWithoutLogin.size() );
      else 
        log.warningT(trc, thisMethod, 
          "KwGetData.getAreasWithoutLogin(areaList, jcoClient) == null");  
      
      // The class type of IWB0NOD is queried over the live client before the IWB0NOD nodes below
      // are inserted; the returned value is not kept.
      objectClass.getClassType(IWB0NOD, jcoClient, defPoolName);
      // The favorites node is registered under class IWB0NOD so it can be found by id like the
      // areas.
      nodeMan.insert(IWB0NOD, favoritesObjId );
      
      // Description Properties are keyed by language code.
      desc = new Properties();
      desc.setProperty("DE", "Favoriten");
      desc.setProperty("EN", favoritesDesc );
      nodeMan.setDescription(favoritesObjId, desc);
        
      // Descriptions for every area in every language of langs; the list is read by index in
      // parallel with areaList.
      areaDescList = KwGetData.getAreasDescriptions(defPoolName, jcoClient, langs);
      if ( areaDescList != null)     
        trc.debugT(thisMethod, "areaDescList.size() = "+areaDescList.size() );
      else 
        trc.debugT(thisMethod, 
            "KwGetData.getAreasDescriptions(jcoClient, langs) == null");  
        
      // Area i gets description i, so both lists must have the same order and length.
      int  areaListSize = 0;       
      if ( areaList != null){
          areaListSize = areaList.size();
          for(int i=0; i<areaListSize; i++){
              area = (String) areaList.get(i);
              // Each area is registered as an IWB0NOD node with its area name as object id.
              nodeMan.insert(IWB0NOD, area );
              if (areaDescList != null)
                  nodeMan.setDescription( area, (Properties)areaDescList.get(i) );
              else 
                  log.warningT(trc, thisMethod, "areaDescList == null");
          }
      } else {
          log.warningT(trc, thisMethod, "areaList == null");
      }
      // Released only on the success path; the catch block below releases on failure.
      JCO.releaseClient( jcoClient );
      
    } catch ( Exception ex) {    
      // Any setup failure releases the client, logs the full stack trace and rethrows wrapped, so
      // no half-built instance is returned.
      trc.catching(thisMethod, ex);
      if ( jcoClient != null)
          releaseJcoClient( jcoClient );
      // The stack trace is printed into a byte buffer so it lands in the log category as text
      // instead of on standard error.
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(bas);
      ex.printStackTrace(ps);
      log.errorT(trc, thisMethod, "StackTrace = " + bas.toString());
      throw new RuntimeException("KwShell init failed ...",ex );
    } 
  }
    
  /**
  *  get the connection properties
  */
  public Properties getConnectionProps(boolean withOutUser) {
  // The returned Properties object is new on each call, so callers may change it freely.
  Properties connectionProps = null; 

      // a copy of its own: entries held as defaults could not be removed below
      connectionProps = new Properties();
      // propertyNames also lists keys held as defaults, so the copy is flat even when connProps
      // was built on a default table.
      for (Enumeration e = connProps.propertyNames(); e.hasMoreElements(); ) {
          String name = (String) e.nextElement();
          connectionProps.setProperty(name, connProps.getProperty(name));
      }

      // Only the copy loses "user" and "passwd"; connProps itself keeps them.
      if ( withOutUser) {
          connectionProps.remove("user");
          connectionProps.remove("passwd");
      }
      
      return connectionProps;
  }
  
  /**
  *  checks, if it is possible to get a JCO-client for these connection data<br>
  *  expecting the properties user, passwd, client, lang, ashost, sysnr
  *  @return 	boolean flag
  */
  public boolean tryJCOClient( Properties logonProps) {
  // The test client is created outside any pool and is not returned to one.
  JCO.Client jcoClient = null;
  boolean success = false;

      try {
          // Connect then disconnect proves the logon data works; any exception yields false after
          // its stack trace is printed.
          jcoClient = JCO.createClient( logonProps );
          jcoClient.connect();
          jcoClient.disconnect();
          success = true;
      } catch ( Exception ex) {
          ex.printStackTrace();
      }
      return success;
  }

  /**
  *  adds a connection pool for a further language
  */
  public void addLangPool(String language,  int numOfConn) {
  // connProps serves as the default table, so only "lang" is overridden and all other logon data
  // is inherited.
  Properties connection = new Properties(connProps);

      connection.setProperty("lang", language);
    
      // The new pool is named prefix-language; initLangPool first removes an existing pool of that
      // name.
      if (!initLangPool(connection, numOfConn, poolName))
      throw new NullPointerException("Class KwShell, addLangPool: initLangPool failed");

  }
    
  /**
  *	Checks, if an area can be accessed without login
  *	@return boolean 		true, accessible without login
  */
  public boolean isAreaWithoutLogin( String area) {
  // Only the presence of the area as a key counts; the stored value is ignored.
  boolean retVal = false;

      if ( areasWithoutLogin.getProperty( area) != null)
	retVal = true;
      return retVal;
  }
  
  /**
  *  creates a KwUser object and stores the object in KwShell's userTable
  */
  public void addUser(String sessionId, String user)
	throws GeneralSecurityException {
  // A pooled default-language client is used because the user has no named connection yet.
  JCO.Client jcoClient = null;
  KwNavigation topLevelNode = null;
  KwUser kwUser = null;

      // Access to R/3 is used !
      jcoClient = getJcoClientFromPool(defPoolName);	
	  
      try {
          // The finally block returns the client even when building the KwUser throws.
          kwUser = new KwUser(user, jcoClient, defPoolName, 5L);
      } finally {
          releaseJcoClient( jcoClient );
      }
      
      // The key rule here must match the user string later passed to the lookup methods.
      String key = sessionId!=null? sessionId : user;
      // A second call with the same key replaces the earlier KwUser.
      userTable.put( key, kwUser);
      // The context is registered before the entry structure is queried, so the cache knows it.
      strucCache.addContext( kwUser.getContext());	  
	  // Load the structure from the backend
      topLevelNode = strucCache.getKwEntryStruc( kwUser.getContext());
      // The entry structure is loaded once per context; later users with the same context reuse
      // the cached one.
      if (topLevelNode == null)
          loadEntryStruct( kwUser ); // for a new user!!!    
  }
  
  /**
  *   Can be used when R/3-access is not available for this KwUser
  */
  public void addUser(String sessionId, String user, 
                     String language, String release, 
		      String iwb_industry, String iwb_country, String tmpIwbTask) { 
  // Offline variant: no client is borrowed, and the entry structure is loaded lazily later by
  // getRootObjId or getKwNode.
  KwUser kwUser = null;
  
      kwUser = new KwUser(user, 
                language, release,
		iwb_industry, iwb_country,tmpIwbTask,
                5L);
                
	// Same key rule as the other addUser.
	String key = sessionId!=null? sessionId : user;
        userTable.put( key, kwUser);
        strucCache.addContext( kwUser.getContext());	
  }
  
  
  /**
  *   If a working R/3-connection is available then the user can set his private connection
  *   -
  *   @return 	boolean, true, it was possible to get a connection
  */
  public boolean setConnectionToUser(String user, Properties connProps) {
  // Stays false unless the test connection succeeds.
  boolean success = false;
  // user is the key from addUser, i.e. session id or user name.
  KwUser kwUser = (KwUser)userTable.get( user);

      if ( kwUser == null) 
      throw new NullPointerException("User "+user+" not found");
      
      // The test runs on an unpooled client built from the given properties.
      success = tryJCOClient( connProps );
      //JCOConnection : caching of JCO-connection data
      if (success) {
          // Once stored, getJcoClient(KwUser) builds named clients from these properties instead
          // of using the technical pools.
          kwUser.addConnProps(connProps);
      }
      
      return success;
  }
        
        
  /**
  *  removes a KwUser object from KwShell's userTable
  *  deletes the objects in the struc-cache and the node-manager
  */
  public void removeUser( String user ) {
  // An unknown key is a no-op.
  KwUser kwUser = (KwUser)userTable.get( user );

      if ( kwUser != null) {
          // Cache entries of the user's context are dropped and their nodes released through
          // nodeMan before the user is removed.
          strucCache.removeContext( kwUser.getContext(), nodeMan);
          userTable.remove( user );
      }
  }
  
  
  /**
  *  returns the user's id
  *  this id is the key in KwShell's userTable
  *  @return 	userId or null-reference
  */
  public String getUser( String user) {
  // Stays null for an unknown key.
  String uId = null;
  KwUser kwUser = (KwUser)userTable.get( user);
  
      if (kwUser != null) {
          // The key itself is returned, so this serves as a registration check.
          uId = user;
      }
      return uId;
  }

/**
 * Method releases all kwNodes in the structure
 * 
 * @param kwStructure
 * @throws GeneralSecurityException
 */
private void releaseKwNodes(KwNavigation kwStructure) 
    throws GeneralSecurityException {
  // Walks the structure depth-first and releases each node after its children.
  List children = null;
  String objId = null;
  int size = 0;

      if ( kwStructure != null) {
          if ( kwStructure.hasChildren()) {
              children = kwStructure.getChildren();
              size = children.size();
              for ( int i=0; i<size; i++) {
                  releaseKwNodes((KwNavigation)children.get(i));
              }
          }

          objId = kwStructure.getObjId();
          // Only topic nodes are released; isTopicObjId answers false for ids with no known class.
          if ( isTopicObjId( objId)) {
              nodeMan.release( objId);
          }
      }
  }
  
//=============== START JCO-Pool
public static JCO.Client getJcoClientDefPool() {
	// Reads the static default pool name set by the latest constructor.
	return getJcoClientFromPool(defPoolName);
}
/**
 * Thin public wrapper; returns null when the named pool does not exist.
 */
public static JCO.Client getJcoClient(String pPoolName) {
	return getJcoClientFromPool(pPoolName);
}  

/**
 * Created on first use under a fixed manager name and then kept for the life of the class.
 */
public static JCO.PoolManager getMyJcoPoolManager() {
    if (myJcoPoolManager == null) {
        myJcoPoolManager = JCO.createPoolManager("com.sap.kw.iks2");
    }
    return (myJcoPoolManager);
}

/**
 * Returns null only when no pool of that name is registered; otherwise it returns a client or
 * rethrows the second JCO.Exception.
 */
private static JCO.Client getJcoClientFromPool(String pPoolName) {
  JCO.Client jClient = null;
  JCO.Pool pool = null;
  
  String thisMethod = "getJcoClientFromPool";
  
  // The pool is looked up first so its statistics can be traced and its size raised.
  pool = getMyJcoPoolManager().getPool(pPoolName);
  if (pool != null) {
      trc.debugT( "JCO POOL: Current pool size: " + pool.getCurrentPoolSize() +
                    " max used: " + pool.getMaxUsed() + 
                    " num used: " + pool.getNumUsed());
      // First attempt to borrow.
      try {
          jClient = getMyJcoPoolManager().getClient(pPoolName);
      } catch (JCO.Exception jcoEx) {
          trc.catching( thisMethod, jcoEx);
          //increase pool size and try once more if pool exhausted
          if (jcoEx.getGroup() == JCO.RESOURCE) {
              pool.setMaxConnections(pool.getCurrentPoolSize() + poolIncr);
              // Left null so the block below makes the second attempt.
              jClient = null;
              log.fatalT(trc,  "JCO POOL: getCurrentPoolSize(): " + 
              pool.getCurrentPoolSize());
              log.fatalT(trc,  "JCO POOL: getMaxUsed()        : " +
              pool.getMaxUsed());
              log.fatalT(trc,  "JCO POOL: getNumUsed()        : " + 
              pool.getNumUsed());
          }
      }
      // Second and last attempt; a failure here is logged as fatal and rethrown to the caller.
      if (jClient == null) {
          try {
              jClient = getMyJcoPoolManager().getClient(pPoolName);
          } catch (JCO.Exception jcoEx) {
              trc.catching( thisMethod, jcoEx);
              log.fatalT(trc,  "JCO POOL: no connection after increasing pool size, sorry");
              log.fatalT(trc, jcoEx.getKey());
              log.fatalT(trc,  "JCO POOL: getCurrentPoolSize(): " + 
              pool.getCurrentPoolSize());
              log.fatalT(trc,  "JCO POOL: getMaxUsed()        : " +
              pool.getMaxUsed());
              log.fatalT(trc,  "JCO POOL: getNumUsed()        : " + 
              pool.getNumUsed());
              trc.throwing( thisMethod, jcoEx);
              throw (jcoEx);
          }
      }
  } else {
      // A missing pool is logged and a null client is returned.
      log.fatalT(trc,  "JCO POOL: ----------------------");
      log.fatalT(trc,  "JCO POOL: null");
      log.fatalT(trc,  "JCO POOL: ----------------------");
  }

  return jClient;
}  

  /**
   * Technical-user client for the user's language; the default pool is tried when the language
   * pool fails or does not exist.
   */
  private JCO.Client getJcoClientFromPool( KwUser kwUser ) {
  JCO.Client jClient = null;

      String thisMethod = "getJcoClientFromPool";
      
      // In a Unicode system this is already the default pool, so the fallback asks the same pool
      // again.
      String lPoolName = getLangPoolName(kwUser);

      // JCO.Exception from the language pool is logged and swallowed so the fallback can run.
      try {
          jClient = getJcoClientFromPool(lPoolName);	 
      } catch (JCO.Exception ex) {          
          log.errorT(trc, thisMethod, 
          "Unable to get a connection from pool "+ lPoolName);
          trc.catching( thisMethod, ex);
          jClient = null;
      }
      // A null can come from a missing pool as well as from the caught exception.
      if (jClient == null) {
          trc.debugT(thisMethod, "Using the default pool: " + 
              defPoolName);
          jClient = getJcoClientFromPool(defPoolName);
	 }
          return jClient;
  }

  /**
   * Chooses between the shared technical pools and a named unpooled client, depending on whether
   * the user has stored logon properties.
   */
  private JCO.Client getJcoClient( KwUser kwUser) throws LoginException {
  JCO.Client jClient = null;
  Properties userConnProps = null;
  String lPoolName;
      // A null user is rejected with NullPointerException, which is how unknown user keys surface
      // in callers that do not check.
      if (kwUser == null) 
        throw new NullPointerException("User kwUser is null.");
      String thisMethod = "getJcoClient";

      userConnProps = kwUser.getConnProps();
      String userName = kwUser.getUserName();
      // No stored properties: the technical user from the pools is used.
      if (userConnProps == null) {
          // We can do only read-only access to KW using the default user      
          trc.debugT(thisMethod, "No connection properties found for user " + 
                     userName + ". Accessing KW using the default (technical) user.");

          // Same language-pool-then-default fallback as getJcoClientFromPool(KwUser).
          lPoolName = getLangPoolName(kwUser);
          try {
              jClient = getJcoClientFromPool(lPoolName);	 
          } catch (JCO.Exception ex) {          
              log.errorT(trc, thisMethod, 
              "Unable to get a connection from pool "+ lPoolName);
              trc.catching( thisMethod, ex);
              jClient = null;
          }
          if (jClient == null) {
            trc.debugT(thisMethod, "Using the default pool: " + 
                defPoolName);
            jClient = getJcoClientFromPool(defPoolName);
          }
      } else {
          // Named path: the client is built from the user's own logon data and is not pooled.
          trc.debugT(thisMethod, "Trying to get a named connection to KW.");

          // Logon language stored with the user's properties; also used for the retry below.
          String defLang = userConnProps.getProperty( "lang");
          // Uppercased so it matches the backend's language codes.
          String userLang = kwUser.getContext().getLanguage().toUpperCase();
          // Example: stored "lang" EN and context language "de" give DE in a non-Unicode system
          // and EN in a Unicode one.
          String connLang = uniCodeSystem ? defLang : userLang;
          // The user's properties act as defaults, so changing "lang" here leaves them untouched.
          Properties namedProps = new Properties(userConnProps);
          namedProps.setProperty("lang", connLang); 
          boolean tryDefaultLang = false;

          try {
              jClient = JCO.createClient(namedProps);
          } catch (JCO.Exception ex) {
              log.errorT(trc, thisMethod, 
                  "Unable to get a connection for properties {0}", new Object [] { namedProps });
              trc.catching( thisMethod, ex);
              jClient = null;

              // A logon failure is turned into a LoginException carrying the backend message.
              if (ex.getGroup() == JCO.LOGON_FAILURE) {
                  LoginException le = new LoginException(ex.getMessage());
                  trc.throwing( thisMethod, le);
                  throw le;
              } else if (ex.getGroup() == 125 && !uniCodeSystem) {
                  tryDefaultLang = true;
              } else {
                  trc.throwing( thisMethod, ex);
                  throw ex;
              }
          }
          // The retry is unguarded, so its exception goes straight to the caller.
          if (jClient == null && tryDefaultLang) {
              trc.debugT(thisMethod, "Trying to get a connection using the default language: " + defLang);
              namedProps.setProperty("lang", defLang); 
              jClient = JCO.createClient(namedProps);
          }
      }
      
      // Named clients come back unpooled; releaseJcoClient disconnects them instead of returning
      // them to a pool.
      return jClient;
  }

  /**
   * Expects a non-null client; callers invoke it in finally blocks for both pooled and named
   * clients.
   */
  public static void releaseJcoClient( JCO.Client jcoClient) {
    if (jcoClient.isPooled()) {
        getMyJcoPoolManager().releaseClient(jcoClient);
    } else {
        jcoClient.disconnect();
    }
  }
//=============== END JCO-Pool

  /**
  *  returns the object id of the requested user's entry structure
  */
  public String getRootObjId(String user)
	throws GeneralSecurityException {	
  // Throws NullPointerException for an unknown user key.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation rootNode  = null;
  KwContext kwContext = null;
  String objId = null;
  
      if ( kwUser == null)
      throw new NullPointerException("User "+user+" not found");
      
      kwContext = kwUser.getContext();
      
      // A NullPointerException from the cache is treated as "not loaded yet".
      try {
          rootNode = strucCache.getKwEntryStruc( kwContext);
      } catch ( NullPointerException ex) {
          rootNode = null;
      }
      
      // Loads and caches the entry structure, so the second lookup below finds it.
      if (rootNode == null)
          loadEntryStruct( kwUser );
      // The object id of the entry structure's root node is returned.
      objId = strucCache.getKwEntryStruc( kwContext).getObjId();
       
      return objId;
  }
  
  /**
  *  returns the sequence number of the LOIO
  */
  public int getSeqNumFromLoio( String user, String struc, String loio) {
  // No checks: the user, the cached structure and the node must all exist, or a
  // NullPointerException follows.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation strucNode = strucCache.getKwStruc(kwUser.getContext(), struc); 
  KwNavigation kwNode = strucNode.getKwNode(loio); 
      return kwNode.getSeqNumber();
  }
    
  /**
  *  returns the LOIO
  */  
  public String getLoioFromSeqNum( String user, String struc, int seqNum) {
  // Same preconditions as getSeqNumFromLoio, searching by sequence number instead of object id.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation strucNode = strucCache.getKwStruc(kwUser.getContext(), struc); 
  KwNavigation kwNode = strucNode.getKwNode(seqNum); 
      return kwNode.getObjId();
  }   
  
  /**
   * Searches the entry structure of the user's context, loading it on first use.
   */
  private KwNavigation getKwNode( KwUser kwUser, String objId)
	throws GeneralSecurityException {
  KwNavigation kwNode = null;
  KwNavigation topLevelNode = strucCache.getKwEntryStruc( kwUser.getContext());
        
      if (topLevelNode == null) {
          loadEntryStruct( kwUser ); // for a new user!!!
          topLevelNode = strucCache.getKwEntryStruc( kwUser.getContext());
      }
      
      if ( topLevelNode != null) {
        
          // The root itself matches first; otherwise the id is searched below it.
          if ( topLevelNode.getObjId().equals( objId))
              kwNode = topLevelNode;
          else
              kwNode = topLevelNode.getKwNode( objId);
      }
      // A missing node is reported as NullPointerException with the object id.
      if ( kwNode == null)       
          throw new NullPointerException(
          "KwShell, getKwNode: No KwNode found for object Id " + objId);
      
      return kwNode;
  }
  
  /**
  *  gets the KwNavigation node for a structure and a node in this structure
  *  identified by the objIds (if struc == null(-reference) then the root)
  */
  private KwNavigation getKwNode(KwUser kwUser, String struc, String objId)
	throws GeneralSecurityException {

      // A null struc means the entry structure; otherwise the structure must already be in the
      // cache.
      KwNavigation kwNode = null;
      KwNavigation topLevelNode = null;
      
      if ( struc == null)
          kwNode = getKwNode( kwUser, objId);
      else {
          topLevelNode = strucCache.getKwStruc( kwUser.getContext(), struc);
            
          // The structure's root matches first, then its descendants.
          if ( topLevelNode.getObjId().equals( objId))
              kwNode = topLevelNode;
          else
              kwNode = topLevelNode.getKwNode( objId);
      }	  	
         
      if (kwNode == null)
         throw new NullPointerException("KwShell, getKwNode: No KwNode found for object Id "+objId );
          
      return kwNode;
  }
    
  /**
  *  gets the KwNavigation node for a structure and a node identified by the sequenceNum
  */
  private KwNavigation getKwNode(KwUser kwUser, String struc, int seqNum ) {
  // Same search by sequence number; the structure must be cached and the root is compared first.
  KwNavigation kwNode = null;
  KwNavigation topLevelNode = null;
            
      topLevelNode = strucCache.getKwStruc( kwUser.getContext(), struc);
     
      if ( topLevelNode.getSeqNumber() == seqNum)
          kwNode = topLevelNode;
      else
          kwNode = topLevelNode.getKwNode( seqNum);
      
      if (kwNode == null)
        throw new NullPointerException("KwShell, getKwNode: No KwNode found for seq number "+seqNum );
              		
      return kwNode;
  }

  /**
  *  checks, if a KwNavigation node is leaf-node or not in the structure
  */
  public boolean hasChildren(String user, String strucId, String objId)
    throws GeneralSecurityException {

  // Resolves the user key and delegates; an unknown key reaches getKwNode as null.
  KwUser kwUser = (KwUser)userTable.get( user);
  return hasChildren(kwUser, strucId, objId);
  }
	  
  public boolean hasChildren(KwUser kwUser, String strucId, String objId)
    throws GeneralSecurityException {
  // Throws NullPointerException when no node has that id in the given structure.
  KwNavigation kwNode = getKwNode( kwUser, strucId, objId);

      return hasChildren(kwUser, kwNode);
  }
	
  /**
   * Counts a node as having children when it has loaded children or when its class is a folder
   * class, whose contents may not be loaded yet.
   */
  private boolean hasChildren( KwUser kwUser, KwNavigation kwNode)
	throws GeneralSecurityException {
  JCO.Client jcoClient = null;
  boolean hasChildren = false;

      hasChildren = kwNode.hasChildren();
      
      if ( hasChildren == false) {
          // A default-pool client is needed only for the backend class lookup.
          jcoClient = getJcoClient(defPoolName);	
          try {
              if (  objectClass.isFolder( kwNode.getObjClass(), jcoClient, defPoolName))   
                  hasChildren = true;
              
          } finally {
             releaseJcoClient( jcoClient );
          }
      } 	      
        
      return hasChildren;
  }
	    
  /**
  *  get the child-nodes of a structure-node
  */
  public List getChildNodes(String user, String strucId, String objId) 
	throws GeneralSecurityException {
  // Resolves the user key and delegates.
  KwUser kwUser = (KwUser)userTable.get( user);
      return getChildNodes(kwUser, strucId, objId);
  }

/**
 *	get the child-nodes of a structure-node as list of objId of topic
 */
  public List getChildNodes(KwUser kwUser, String strucId, String objId) 
	throws GeneralSecurityException {
  // Returns object ids of non-folder children only, or null when the node has no children at all
  // rather than an empty list.
  KwNavigation kwNode = getKwNode( kwUser, strucId, objId);
  List retList = null;
  ArrayList objIdList = null;
  JCO.Client jcoClient = null;
  int size;

	// This call may load children from the backend and expand folder nodes in place.
	retList = getChildNodes(kwUser, kwNode);
	size = retList.size();
	if ( size > 0) {
	    objIdList = new ArrayList(size);
	    // One pooled client serves the class checks of every child.
	    jcoClient = getJcoClient(defPoolName);	
            try {
		for ( int i=0; i<size; i++) {
	            if (! objectClass.isFolder( ((KwNavigation)retList.get(i)).getObjClass(), jcoClient, defPoolName)) 
			objIdList.add(((KwNavigation)retList.get(i)).getObjId());
		}
            } finally {
                releaseJcoClient( jcoClient );
            }
        }
      return objIdList;
  }

/**
 *	get the child-nodes of a structure-node as list of KwNavigation node
 */
  private List getChildNodes( KwUser kwUser, KwNavigation kwNode) 
	throws GeneralSecurityException {
  // Three cases: loaded children (with folders expanded), an unloaded structure node (loaded and
  // cached), or a topic or other class (empty list).
  List retList = null;
  KwNavigation kwChildNode = null;
  KwNavigation strucNode = null;
  int seqNum = 1;
  int size = 0;
  int i = 0;
  JCO.Client jcoClient = null;
  List folders = new ArrayList();
    
      // Children are already in the tree; only folder children still need expanding.
      if (kwNode.hasChildren()) {
          retList = kwNode.getChildren();
          size = retList.size();
          for ( i=0; i<size; i++) {
              kwChildNode = (KwNavigation)retList.get(i);
                
              // Static lookup: cached class info first, backend on a miss.
              if ( isFolder(kwChildNode.getObjClass())) {
                  folders.add( kwChildNode);
              }
          }
    
          // New nodes are numbered after the existing ones, e.g. a max of 12 makes the first new
          // number 13.
          if ( folders.size() > 0) {
              seqNum = kwNode.getMaxSeqNum();
              seqNum++;

              // The result is the parent's updated child list rather than the original one.
              retList = replaceFolderNodes( kwUser, folders, seqNum);
          }
      } else {
          // Without loaded children, the node's class decides what to load.
          String objClass = kwNode.getObjClass();
          jcoClient = getJcoClient(defPoolName);	
          try {
          // A folder without loaded children reaching here raises NullPointerException.
          if ( objectClass.isFolder( objClass, jcoClient, defPoolName)) 
              throw new NullPointerException("KwShell, getChildNodes: Can't happen, folders are replace above ");

          // Structures are loaded once per context and then served from the cache.
          if ( objectClass.isStruct(objClass, jcoClient, defPoolName)) {
              strucNode = strucCache.getKwStruc( kwUser.getContext(), kwNode.getObjId());		
              
              if ( strucNode == null) {
                  trc.debugT("Loading children to structure " + kwNode.getObjId());
                  // The default-pool client is released before the user's client is borrowed so
                  // only one is held, and it is nulled so the finally block does not release it
                  // twice.
                  releaseJcoClient( jcoClient );
                  jcoClient = null;
                  
                  jcoClient = getJcoClient( kwUser);
                  String lPoolName = getLangPoolName(kwUser);
                  
		          // Access is checked on the structure node before its content is loaded.
		          if (hasAuthority( lPoolName, jcoClient, kwNode.getObjClass(), kwNode.getObjId(), "03", kwUser) == false) {
                    throw new GeneralSecurityException("Access denied.");
                  }

		          strucNode = KwGetData.getStructure( lPoolName, jcoClient, kwUser, kwNode, nodeMan, objectClass);
                            
                  // false marks this as an ordinary structure, unlike the entry structure cached
                  // with true.
                  strucCache.putKwStruc( kwUser.getContext(), strucNode, false);
              } 
              retList = strucNode.getChildren();

            } else if ( objectClass.isTopic(objClass, jcoClient, defPoolName)) {
		// Topics yield an empty list.
		retList = new ArrayList();
	      } else {
                retList = new ArrayList();
              }
            
          } finally {
             // jcoClient may be null after the swap above.
             if ( jcoClient != null)
                 releaseJcoClient( jcoClient );
          }
          
      }
  
      return retList;
  }

/**
*   replace folder-nodes in a list of KwNavi-nodes with structure child nodes
*/  
  private List replaceFolderNodes( KwUser kwUser, List folderNodes, int seqNum ) 
	throws GeneralSecurityException {
  // One user client serves the whole folder expansion.
  JCO.Client jcoClient = null;
  KwNavigation parentNode = null;
  int size = folderNodes.size();

      jcoClient = getJcoClient( kwUser);
      String lPoolName = getLangPoolName(kwUser);
      
      try {
          // Loads the contents of all given folders in one backend pass, numbering from seqNum.
          KwGetData.getFolders( lPoolName, jcoClient, kwUser, folderNodes, seqNum, nodeMan, objectClass); 
      } finally {
          releaseJcoClient( jcoClient );
      }

      // The list must not be empty, and all folder nodes are taken to share the first one's
      // parent.
      parentNode = ((KwNavigation)folderNodes.get(0)).getParent();

      for ( int i=0; i<size; i++) {
          // Folder nodes are removed from the parent by object id after their contents are loaded.
          parentNode.removeChild( ((KwNavigation)folderNodes.get(i)).getObjId());
      }
      return parentNode.getChildren(); 
  }

  /**
  *  gives the sequence number of the next node in a structure
  */
  public int getNextNavNode( String user, String struc, int seqNum)
	throws GeneralSecurityException {
  KwUser kwUser = null;
  KwNavigation kwNode = null;
  KwNavigation kwNextNode = null;
  // Returned when the node has no successor.
  int retSeqNum = -1;
  
      kwUser = (KwUser)userTable.get( user);
      
      if (kwUser == null)
          throw new NullPointerException(
              "KwShell, getNextNavNode: User not known: " + user );
      // getKwNode throws for an unknown sequence number.
      kwNode = getKwNode( kwUser, struc, seqNum);
      if ( kwNode == null)       
          throw new NullPointerException(
          "KwShell, getNextNavNode: No KwNode found for object Id " + seqNum);
      kwNextNode = kwNode.getNextNode();
      if ( kwNextNode != null)
          retSeqNum = kwNextNode.getSeqNumber();
      return retSeqNum;
  }
    
  /**
  *  gives the sequence number of the previous node in a structure
  */
  public int getPrevNavNode( String user, String struc, int seqNum)
	throws GeneralSecurityException {
  KwUser kwUser = null;
  KwNavigation kwNode = null;
  KwNavigation kwPrevNode = null;
  // With no previous node this returns 1, while getNextNavNode returns -1 with no next node.
  int retSeqNum = 1;
  
      kwUser = (KwUser)userTable.get( user);
      
      if (kwUser == null)
          throw new NullPointerException(
              "KwShell, getNextNavNode: User not known: " + user );
      kwNode = getKwNode( kwUser, struc, seqNum);
      if ( kwNode == null)       
          throw new NullPointerException(
          "KwShell, getNextNavNode: No KwNode found for object Id " + seqNum);
      kwPrevNode = kwNode.getPrevNode();    
      if (kwPrevNode != null)
          retSeqNum = kwPrevNode.getSeqNumber();
      return retSeqNum;
  }
    
  /**
  *  returns the user's context
  */
  public KwContext getContext( String user ) {
  // The user key must be registered; there is no null check.
  KwUser kwUser = (KwUser)userTable.get( user );
      return kwUser.getContext();
  }	

  /**
  *  get the user's context in form of java.util.Properties
  */  
  public Properties getContextAsProp( String user ) {
  KwUser kwUser = (KwUser)userTable.get( user );
      return kwUser.getContext().getContextAsProp();
  }
    
  /**
  *   get the user's context in form of a String with parameters
  */
  public String getContextAsQuery( String user) {
  KwUser kwUser = (KwUser)userTable.get( user );
      return kwUser.getContext().getContextAsQuery();
  }
    
  /**
  *  checks, if in the R/3-system exists a xml content for a given class of general IO 
  */
  public boolean hasXmlContent(String objClass)
      throws GeneralSecurityException {
  // Pattern shared by the class checks below: the cached one-argument lookup runs first, and a
  // NullPointerException from it is answered by the backend lookup over a default-pool client.
  JCO.Client jcoClient = null;
  boolean ret = false;
    
      try {
          ret = objectClass.hasXmlContent( objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.hasXmlContent( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }
      }

      return ret;
  }

  /**
  *  checks, if the phio's support web authoring or not
  */
  public boolean supportsWebAuthoring(String objClass)
	throws GeneralSecurityException {
  // Same cache-then-backend pattern as hasXmlContent.
  boolean ret = false;
  JCO.Client jcoClient = null;

      try {
          ret = objectClass.supportsWebAuthoring( objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);	
          try {
              ret = objectClass.supportsWebAuthoring( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }
      }
        
      return ret;
  }

  /**
  *  checks, if in the R/3-system exists for a given class of general IO 
  *  if it is used as directory or not
  */
  public boolean isDirectory(String objClass)
	throws GeneralSecurityException {
  // Same cache-then-backend pattern; this class-level check differs from isDirectory(loioId,
  // loioClass, user), which reads a directory object.
  boolean ret = false;
  JCO.Client jcoClient = null;
        
      try {
          ret = objectClass.isDirectory(objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);	
          try {
              ret = objectClass.isDirectory( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }
      }
      return ret;
  }

  /**
  *  returns the object class of a object id
  */
  public String getObjClass(String objId) {
  // Null when the id is not registered in the node manager.
  KwNode kwNode = nodeMan.getKwNode( objId);
  String ret = null;
      if (kwNode != null)
          ret = kwNode.getObjClass(); 
      return ret;
  }
    

  /**
  *  returns the type of the object for an objectId
  */
  public int getClassTypeOfObjId(String objId)
    throws GeneralSecurityException {
  // Class is resolved through the node manager; an unregistered id passes null on to the backend
  // lookup.
  String objClass = getObjClass(objId); 
  JCO.Client jcoClient = getJcoClient(defPoolName);
  int ret = -1;

      try {
          ret = objectClass.getClassType(objClass, jcoClient, defPoolName);
      } finally {
          releaseJcoClient( jcoClient );
      }
      return ret;
  }



  /**
  *  checks, if the element given by the object id is an entry node
  */
  public boolean isEntryObjId(String objId)
	throws GeneralSecurityException {
  // Object id resolved to a class first, then the cache-then-backend pattern.
  String objClass = getObjClass(objId); 
  JCO.Client jcoClient = null;
  boolean ret = false;

      try {
          ret = objectClass.isEntry(objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isEntry(objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }   
      }
      return ret;
  }


  /**
  *  checks, if the element given by the object id is a folder
  */
  public boolean isFolderObjId(String objId)
	throws GeneralSecurityException {
  // Same as isEntryObjId, for folder classes.
  String objClass = getObjClass(objId); 
  JCO.Client jcoClient = null;
  boolean ret = false;

      try {
          ret = objectClass.isFolder(objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isFolder(objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }   
      }
      return ret;
  }

  /**
  *  checks, if the element given by the object id is a structure
  */
  public boolean isStructObjId(String objId)
	throws GeneralSecurityException {
  // Same as isEntryObjId, for structure classes.
  String objClass = getObjClass(objId); 
  JCO.Client jcoClient = null;
  boolean ret = false;

      try {
          ret = objectClass.isStruct(objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isStruct(objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }   
      }
      return ret;
  }

  /**
  *  checks, if the element given by the object id is a topic
  */
  public boolean isTopicObjId(String objId)
		throws GeneralSecurityException {
  String objClass = getObjClass(objId);
  JCO.Client jcoClient = null;
  boolean ret = false;

      // An id with no known class answers false without any backend call.
      if (objClass != null) {
          try {
              ret = objectClass.isTopic(objClass);
          } catch (NullPointerException npex) {
              jcoClient = getJcoClient(defPoolName);
              try {
                  ret = objectClass.isTopic(objClass, jcoClient, defPoolName);
              } finally {
                  releaseJcoClient( jcoClient );
              }
          } 
      }
      return ret;
  }

  /**
  *  returns the type of the object class
  */
  public static int getClassType( String objClass)
    throws GeneralSecurityException { 
  // Always asks the backend; there is no cached variant here.
  JCO.Client jcoClient = getJcoClient(defPoolName); 
  int ret = -1;

      try {
          ret = objectClass.getClassType( objClass, jcoClient, defPoolName );
      } finally {
          releaseJcoClient( jcoClient );
      }
      return ret;
  }




  /**
  *  checks, if the element given by the object class is an entry node
  */
  public static boolean isEntry( String objClass)
    throws GeneralSecurityException {
  // Static variant on a class name; the cached lookup runs first.
  JCO.Client jcoClient = null;
  boolean ret = false;
  
      try {
          ret = objectClass.isEntry( objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isEntry( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }   
      }
      return ret;
  }


  /**
  *  checks, if the element given by the object class is a folder
  */
  public static boolean isFolder( String objClass)
	throws GeneralSecurityException {
  // Static and used by the navigation code to spot folder children.
  JCO.Client jcoClient = null;
  boolean ret = false;
  
      try {
          ret = objectClass.isFolder( objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isFolder( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }   
      }
      return ret;
  }

  /**
  *  checks, if the element given by the object class is a structure
  */
  public static boolean isStruct( String objClass)
	throws GeneralSecurityException {
  // Static; open and getStructure use it to detect structure classes.
  JCO.Client jcoClient = null;
  boolean ret = false;
    
      try {
          ret = objectClass.isStruct( objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isStruct( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }   
      }
      return ret;
  }

  /**
  *  checks, if the element given by the object class is a topic
  */
  public static boolean isTopic( String objClass)
	throws GeneralSecurityException  {
  // Static topic check with the same cache-then-backend pattern.
  JCO.Client jcoClient = null;
  boolean ret = false;
      
      try {
          ret = objectClass.isTopic( objClass);
      } catch (NullPointerException npex) {
          jcoClient = getJcoClient(defPoolName);
          try {
              ret = objectClass.isTopic( objClass, jcoClient, defPoolName);
          } finally {
              releaseJcoClient( jcoClient );
          }      
      }
      return ret;
  }

  /**
  *  returns the name of the area that corresponding to a class 
  */
  public String getAreaName( String objClass)
    throws GeneralSecurityException {
  // Backend lookup over a default-pool client; may return null.
  JCO.Client jcoClient = getJcoClient(defPoolName);
  String ret = null;

      try {
          ret = objectClass.getAreaName( objClass, jcoClient, defPoolName);
      } finally {
          releaseJcoClient( jcoClient );
      }
      return ret;
  }


  /**
  *  returns the name of the area that corresponding to an object id 
  */
  public String getAreaNameFromObjId( String user, String objId) 
	throws GeneralSecurityException {
  // The user must exist even though only the object id drives the lookup.
  KwUser kwUser = (KwUser)userTable.get( user);
  String objClass = getObjClass( objId);
  String areaName = null;
  
      if ( kwUser == null)
          throw new NullPointerException( "KwShell, getAreaName: "+
          "No KwUser found with name " + user);
    
      areaName = getAreaName( objClass);
      // A missing area name is reported as NullPointerException naming the class.
      if ( areaName == null)
          throw new NullPointerException( "KwShell, getAreaName: "+
          "No area name for class " + objClass);
  
      return areaName;
  }


  /**
  *  returns the name of the area that corresponding to an object id 
  */
  public String getAreaNameFromObjId( String objId) 
    throws GeneralSecurityException {
  // Same lookup without a user check.
  String objClass = getObjClass( objId);
  String areaName = null;
     
      areaName = getAreaName( objClass);
      if ( areaName == null)
          throw new NullPointerException( "KwShell, getAreaName: "+
          "No area name for class " + objClass);

      return areaName;
  }


  /**
  *  get the default xslt script assigned to an object
  */
  public KwTransformationObject getDefaultXsltForXmlLoio
	( String user, String objClass, String objId)
	throws GeneralSecurityException {
  KwTransformationObject objXsl = null;
  KwUser kwUser = null;
  KwContext kwContext = null;
    
      // Null is returned for an unknown user key.
      kwUser = (KwUser)userTable.get( user);  
      if ( kwUser != null) {      
          kwContext = kwUser.getContext();
          objXsl = getDefaultXsltForXmlLoio( user, objClass, objId, kwContext);
      }
      return objXsl;
  }
  
  /**
  * get the default xslt script assigned to the IO id and context
  */
  public KwTransformationObject getDefaultXsltForXmlLoio
    ( String user, String objClass, String objId, KwContext kwContext)
    throws GeneralSecurityException {
  KwTransformationObject objXsl = null;
            
      // Null unless context, class and id are all given; the default pool is used, not the user's.
      if ( kwContext != null && 
               objClass != null && 
               objId != null) {
          JCO.Client jClient = getJcoClient(defPoolName);
          try {
              objXsl = KwGetData.getDefaultXsltForXmlLoio( defPoolName, jClient, objClass, objId, kwContext);
          } finally {
             releaseJcoClient( jClient );
          }         
      }
      return objXsl;
  }

  /**
  *   transformation of an xml content (object) with a stylesheet (object)
  */
  public byte[] transformXmlLoio
      (String user, String objClass, String objId, String xslClass, String xslId) 
      throws GeneralSecurityException {
      // Plain form: entities are not resolved and are turned into links.
      return transformXmlLoio
             (user, objClass, objId, xslClass, xslId, false, true);  
  }
  
  /**
  *   transformation of an xml content (object) with a stylesheet (object)
  *   having context parameters
  */
  public byte[] transformXmlLoio
      (String user, String objClass, String objId, String xslClass, String xslId,
       KwContext kwContext)
      throws GeneralSecurityException {
      return transformXmlLoio
             (user, objClass, objId, xslClass, xslId, false, true);  
  }

/**
 *   same, but with resolving entities (including links) 
 */
  public byte[] transformAssembledXmlLoio
      (String user, String objClass, String objId, String xslClass, String xslId) 
      throws GeneralSecurityException {
      // Assembled form: entities are resolved and not turned into links.
      return transformXmlLoio
             (user, objClass, objId, xslClass, xslId, true, false);  
  }
/**
 *   same, but with resolving entities (including links) 
 */
  public byte[] transformAssembledXmlLoio
      (String user, String objClass, String objId, String xslClass, String xslId,
       KwContext kwContext)
      throws GeneralSecurityException {
      return transformXmlLoio
             (user, objClass, objId, xslClass, xslId, true, false);  
  }


    
  /**
  *   transformation of an xml content (object) with a stylesheet (object)
  */
  public byte[] transformXmlLoio
    (String user, 
     String objClass, String objId, 
     String xslClass, String xslId,
     boolean resolveEntities, boolean entityToXLink) 
    throws GeneralSecurityException {
  // Null for an unknown user key; otherwise the transform runs on the user's client and language
  // pool name.
  byte[] result = null;
  KwUser kwUser = null;
  JCO.Client jClient = null;

      kwUser = (KwUser)userTable.get( user);  
      if ( kwUser != null) {
          jClient = getJcoClient(kwUser);
          String lPoolName = getLangPoolName(kwUser);
          try {
              result =  KwGetData.transformXmlLoio(lPoolName, jClient, objClass, objId, xslClass, xslId, resolveEntities, entityToXLink, kwUser);
          } finally {
             releaseJcoClient( jClient );
          }
      }
      return result;
  }
    
  /**
  *  separat generation of composed xml content of a io
  */
  public byte[] composeXmlLoio
    (String user, 
     String objClass, String objId) 
    throws GeneralSecurityException {
    // Same flag pair as the plain transform.
    return composeXmlLoio
           (user, objClass, objId, false, true);  
  }
    
  /**
  *  separat generation of composed xml content of a io
  */
  public byte[] composeAssembledXmlLoio
    (String user, 
     String objClass, String objId) 
    throws GeneralSecurityException {
    // Same flag pair as the assembled transform.
    return composeXmlLoio
           (user, objClass, objId, true, false);  
  }
    
  /**
  *  separat generation of composed xml content of a io
  */
  public byte[] composeXmlLoio
    (String user, 
     String objClass, String objId,
     boolean resolveEntities, boolean entityToXLink) 
    throws GeneralSecurityException {
  // Null for an unknown user key; the work runs on the user's client.
  byte[] result = null;
  KwUser kwUser = null;
  JCO.Client jClient = null;
    
      kwUser = (KwUser)userTable.get( user);  
      if ( kwUser != null) {
          jClient = getJcoClient(kwUser);
          try {
              String lPoolName = getLangPoolName(kwUser);
              result =  KwGetData.composeXmlLoio( lPoolName, jClient, objClass, objId, resolveEntities, entityToXLink, kwUser); 
          } finally {
             releaseJcoClient( jClient );
          }
      }
      return result;
  }


  
  /**
   * returns the PhioAccess of the user, creating a new one if the cached one
   * belongs to another object or context
   */
    public PhioAccess getPhioAccess(String user, String objId,
    String objClass, Properties kwContext)
    throws GeneralSecurityException {
  // Returns null for an unknown user; otherwise checks access, then reuses or replaces the
  // PhioAccess cached on the user.
  KwUser kwUser = null;
  PhioAccess phioAccess = null;
  JCO.Client jClient = null;
  String paObjId = null;
  String paObjClass = null;
  Properties paKwContext = null;
    
      kwUser = (KwUser)userTable.get(user);  
      if (kwUser != null) {
          jClient = getJcoClient(kwUser);
          String lPoolName = getLangPoolName(kwUser);
          try {
              // Access is checked before any cached PhioAccess is returned.
              if (hasAuthority( lPoolName, jClient, objClass, objId, "03", kwUser) == false) {
                throw new GeneralSecurityException("Access denied.");
              }
              phioAccess = kwUser.getPhioAccess();
              if (phioAccess != null) {
                  paObjId = phioAccess.getLoioObjId();
                  paObjClass = phioAccess.getLoioObjCl();
                  paKwContext = phioAccess.getContext();
              }
              // The cached object is reused only when id, class and context all match; example:
              // same id and class but a different context builds a new one.
              if (phioAccess == null ||
                  paObjId == null ||
                  paObjClass == null ||
                  paKwContext == null
                  || 
                  (paObjId.equals(objId) &&
                  paObjClass.equals(objClass) &&
                  paKwContext.equals(kwContext)) == false) {
                  // The replacement is stored on the user, so the next call with the same
                  // arguments reuses it.
                  phioAccess = new PhioAccess (getLangPoolName(kwUser), jClient, objClass, objId, kwContext);
                  kwUser.setPhioAccess(phioAccess);
              }
          } finally {
             releaseJcoClient( jClient );
          }
      }
      return phioAccess;
  }


  /**
  *  get the description of an InfoObject mean a LOIO or a structure (name of a inforobject)
  */
  public String getDescriptionOfInfoObject
    (String user, String objClass, String objId)
    throws GeneralSecurityException {
  // The node is registered only for the length of the lookup; insert and release must stay paired.
  String desc = null;

      nodeMan.insert( objClass, objId);
      desc = getDescription( user, objId);
      nodeMan.release( objId);
      return desc;
    }

  
  /**
  *  get the description of a node in the structure
  */
  public String getDescription( String user, String objId)
      throws GeneralSecurityException {
  // The description is taken in the language of the user's context.
  KwUser kwUser = (KwUser)userTable.get( user);
  String language;

      if (kwUser == null) {
        throw new NullPointerException("user is null");
      }

      language = kwUser.getContext().getLanguage();
      return getDescription(kwUser, objId, language);
  }  
  
  /**
  *  get the description of a node in the structure in a required language 
  */
  public String getDescription( String user, String objId, String language)
      throws GeneralSecurityException {
  // No null check: an unknown key fails inside the three-argument form.
  KwUser kwUser = (KwUser)userTable.get( user);

      return getDescription( kwUser, objId, language);
  }
    
  /**
  *  get the description of a node in the structure in a required language 
  */
  public String getDescription( KwUser kwUser, String objId, String language)
      throws GeneralSecurityException {
  // Looks up the node manager by id, language and context key; on a miss it loads descriptions
  // from the backend and looks again.
  String desc = null;
  String context = kwUser.getContext().getContextKey();
  JCO.Client jcoClient = null;
  // Starts as the shared list and becomes a copy only when a language must be added.
  List reqLangs = langs;
        
      desc = nodeMan.getDescription( objId, language, context);
      if ( desc == null) {
		trc.debugT( "No desc for [" + objId + "] lang: " + language);
          // Example: langs [EN] and language FR request [EN, FR] without changing langs.
          if ( isLangInDefLang(langs, language) == false) 
              reqLangs= addLangToDef(langs, language);
         
	  // Technical-user client for the user's language, falling back to the default pool.
	  jcoClient = getJcoClientFromPool( kwUser);
	  String lPoolName = getLangPoolName(kwUser);         
	  try {
                  nodeMan.setDescription( kwProps, jcoClient, kwUser, objId, reqLangs, lPoolName);
          } finally {
                  releaseJcoClient( jcoClient );
          }
          desc = nodeMan.getDescription( objId, language, context);
          // Fallback text when the backend had no description either.
          if (desc == null)
		desc = "No desc. in default language";	
	}
        return desc;
  }

  /**
  *	load of the description of all children (looking in backend for extend information)
  */
  private void loadDescOfChildren( KwUser kwUser, KwNavigation kwStruc, KwNavigation kwNode)
	throws GeneralSecurityException {

     // Uses the public overload, so only ids of non-folder children are passed on; a node without
     // children gives null.
     List cList = getChildNodes(kwUser, kwStruc.getObjId(), kwNode.getObjId());
  	JCO.Client jcoClient = null;
	String userLang = kwUser.getContext().getLanguage();
	int size = 0;
	List reqLangs = langs;

	if (cList != null) {
		size = cList.size();
		if ( size > 0) {
         	   	// The user's language is added to a copy when langs lacks it.
         	   	if ( isLangInDefLang(langs, userLang) == false) 
              			reqLangs= addLangToDef(langs, userLang);
	   		jcoClient = getJcoClientFromPool( kwUser);
	   		String lPoolName = getLangPoolName(kwUser);
	   		try {
             			// Descriptions of all listed children are loaded in one call.
             			nodeMan.setDescription( kwProps, jcoClient, kwUser, cList, reqLangs, lPoolName);
           		} finally {
	   			releaseJcoClient( jcoClient );
	   		}
		}
	}
  }

  /**
  *  get a Structure for a context
  *  if the structure does not exist in KW, null is returned
  *  @param 		strucObjClass		object class of structure
  *  @param 		strucObjId		object id of structure
  *  @return 	retObjId		object id of structure
  */
  public String getStructure( String user, 
                                       String strucObjClass, 
                                       String strucObjId )
    throws GeneralSecurityException {
  // Returns the structure id when it exists in the cache or backend, or null when the backend
  // reports it missing.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation kwStruc = null;
  JCO.Client jcoClient = null;
    
      if ( kwUser == null)
          throw new NullPointerException( "KwShell, getStructure: "+
          "No KwUser found with name " + user);
    
      kwStruc = strucCache.getKwStruc( kwUser.getContext(), strucObjId);
      if ( kwStruc == null) {
          // A class that is not a structure class raises NullPointerException.
          if (! isStruct(strucObjClass)) 
              throw new NullPointerException( 
        	"The class " + strucObjClass + " is not for structures");
          // A bare root node is built from class and id and filled by the backend call below.
          kwStruc = new KwNavigation( strucObjClass, strucObjId, null, 0);
          // Registered so the class of this id can be resolved during loading.
          nodeMan.insert(strucObjClass, strucObjId);
          
          jcoClient = getJcoClient( kwUser);
          String lPoolName = getLangPoolName(kwUser);            

          try {
            // read permission check for the structure
            if (hasAuthority( lPoolName, jcoClient, kwStruc.getObjClass(), kwStruc.getObjId(), "03", kwUser) == false) {
                throw new GeneralSecurityException("Access denied.");
            }

            kwStruc = KwGetData.getStructure( lPoolName, jcoClient, kwUser, kwStruc, 
	                    nodeMan, objectClass);
          } catch (JCO.Exception ex) {
              kwStruc = null;
              log.fatalT(trc, "Error getting structure " + strucObjClass + " " 
              + strucObjId + "from KW. exeption: " + ex.toString());
              // JCO-exception is forwarded unless the structure does not exist
              if (! "NOT_EXISTING".equalsIgnoreCase(ex.getKey())) {
                  throw ex;
              }
          } finally {
             releaseJcoClient( jcoClient );
          }
          // Only successfully loaded structures enter the cache.
          if (kwStruc != null) {
              strucCache.putKwStruc( kwUser.getContext(), kwStruc, false);
          }
      }
      String result = null;
      if (kwStruc != null) {
        result = kwStruc.getObjId();
      }
      return result;
  }
    
/**
 * In case of structure we need also to open all its children (dirs)
 * 
 * @param user
 * @param strucObjId
 */
public void openStruc( String user, String strucObjId) throws GeneralSecurityException {
  // The structure must already be cached; openStruc then opens it together with every node below
  // that has children.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation kwStruc = null;

      if ( kwUser == null)
          throw new NullPointerException( "KwShell, isOpened: "+
          "No KwUser found with name " + user);
    
      kwStruc = strucCache.getKwStruc( kwUser.getContext(), strucObjId);

      openStruc(kwUser, kwStruc, kwStruc);
  }

/**
 * In case of structure we need also to open all its children (dirs)
 * 
 * @param kwUser
 * @param kwStruc
 * @param child
 * @throws GeneralSecurityException
 */
private void openStruc(KwUser kwUser, KwNavigation kwStruc, KwNavigation child) 
    throws GeneralSecurityException {

    List children = null;
    int  size = 0;
    
    // Opens the node and returns the children that were opened.
    children = open(kwUser, kwStruc, child);
    size = children.size();
    
    for (int i = 0; i < size; i++) {        
        child = (KwNavigation)children.get(i);
        
        // Recursion goes depth-first into each child with loaded children or a folder class.
        if (hasChildren(kwUser, child)) {  
            openStruc(kwUser, kwStruc, child);
        }        
    }    
}

/**
 * In case of structure we need also to close all its children (dirs)
 * 
 * @param user
 * @param strucObjId
 */
public void closeStruc(String user, String strucObjId) {
  // The structure is taken from the cache and closed as a whole by passing a null node.
  KwUser kwUser = (KwUser)userTable.get(user);
  KwNavigation kwStruc = null;

      if ( kwUser == null)
          throw new NullPointerException( "KwShell, isOpened: "+
          "No KwUser found with name " + user);
    
      kwStruc = strucCache.getKwStruc(kwUser.getContext(), strucObjId);
  	
      kwUser.close(kwStruc, null);
}

  /**
  *  is the structure node already in open state
  */  
  public boolean isOpened(String user, String strucObjId, String objId) {
  // Delegates to the open state kept on the user.
  KwUser kwUser = (KwUser)userTable.get(user);

      if (kwUser == null)
          throw new NullPointerException("KwShell, isOpened: "+
          "No KwUser found with name " + user);
    
      return kwUser.isOpened(strucObjId, objId);
  }

/**
 *  for LOIO at NodeId open the folder-path to this LOIO
 *  this method is called, if no pressing open else by direct link 
 *  
 *  @return boolean			true, if a folder was found in the path
 *  */  
  public boolean openPathToLoio( String user, String struc, int seqNum)
    throws GeneralSecurityException {

  // Makes the node at seqNum reachable by either expanding a folder above it or opening every
  // non-structure node on its path.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation kwNode = null;
  KwNavigation kwStruc = null;
  List path = null;
  int i, pathSize;
  boolean foundAFolder = false;


      if ( kwUser == null)
          throw new NullPointerException( "KwShell, open: "+
              "No KwUser found with name " + user);
        
      kwStruc = strucCache.getKwStruc( kwUser.getContext(), struc);
      // The structure must be cached and contain the sequence number.
      kwNode = kwStruc.getKwNode( seqNum);
      path = kwNode.getPath();
      pathSize = path.size();
			// Check if there is a folder in the path
      for ( i=0; i<pathSize && !foundAFolder; i++) {
          kwNode = (KwNavigation) path.get(i);
          if ( isFolderObjId( kwNode.getObjId())) {           
              // folder here ... open parent path and return
              foundAFolder = true;
		// Expands folders under that folder's parent; the nodes on the path are not opened in this
		// case.
		getChildNodes(kwUser, kwNode.getParent());
          }
      }
          
      if (!foundAFolder) {
		// Open folder path to LOIO
					i = path.size()-1;
          if (i >= 0) {
	      for ( ;i >= 0; i--) {
	          kwNode = (KwNavigation) path.get(i);
	          // Structure nodes on the path are skipped.
	          if ( !isStructObjId( kwNode.getObjId())) {           
	              open(kwUser, kwStruc, kwNode);
	          }    
	      }
          }
      } 
            
      return foundAFolder;
  }

  /**
  *  open a node in the structure
  */
  public List open( String user, String strucObjId, int seqNum)
    throws GeneralSecurityException {
  // Resolves user, cached structure and node by sequence number, then opens.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation kwNode = null;
  KwNavigation kwStruc = null;
    
      if ( kwUser == null)
          throw new NullPointerException( "KwShell, open: "+
          "No KwUser found with name " + user);
    
      kwStruc = strucCache.getKwStruc( kwUser.getContext(), strucObjId);
      kwNode = kwStruc.getKwNode( seqNum);
                      
      return open( kwUser, kwStruc, kwNode);
  }
    

  /**
  *  open a node in the structure
  */
  public List open( KwUser kwUser, KwNavigation kwStruc, KwNavigation kwNode)
    throws GeneralSecurityException {
  // Loads the node's children, records the open state on the user and loads descriptions of the
  // children.
  List children = null;
  boolean isStruc = false;
	  
      if ( kwUser == null)
          throw new NullPointerException( "KwShell, open: "+
          "No KwUser found with name " + user);
        
      children = getChildNodes( kwUser, kwNode);
      // Nothing is recorded when there are no children; the empty list is returned.
      if ( children.size() > 0) {
          isStruc = isStruct(kwNode.getObjClass());
          // For a structure node, the structure's own cached tree replaces the node: its first
          // child becomes the opened node and that child's children are returned.
          if (isStruc) {
              kwStruc = strucCache.getKwStruc( kwUser.getContext(), kwNode.getObjId());
              children = kwStruc.getChildren();
              kwNode = (KwNavigation)children.get(0);
              children = kwNode.getChildren();
          }
          // The opened state is kept per user, so the same cached structure can be open
          // differently for different users.
          kwUser.open( kwStruc, kwNode, isStruc, children);
          loadDescOfChildren( kwUser, kwStruc, kwNode);
      }
      return children;
  }
    
  /**
  *  close a node in the structure
  */
  public void close( String user, String strucObjId, int seqNum) {
  // Resolves user, cached structure and node, then records the close on the user.
  KwUser kwUser = (KwUser)userTable.get( user);
  KwNavigation kwNode = null;
  KwNavigation kwStruc = null;
    
      if ( kwUser == null)
          throw new NullPointerException( "KwShell, open: "+
          "No KwUser found with name " + user);
    
      kwStruc = strucCache.getKwStruc( kwUser.getContext(), strucObjId);
      kwNode = kwStruc.getKwNode( seqNum);
        
      kwUser.close( kwStruc, kwNode);
  }
    
  /**
  *  returns a list of a part of the structure corresponding to the navigation
  */
  public List getKwNaviTreeList( String user, String strucObjId)
        throws GeneralSecurityException { 
  // Throws NullPointerException for an unknown user key.
  KwUser kwUser = null;
  List list = null;
    
      kwUser = (KwUser)userTable.get( user);
      if (kwUser == null)
          throw new NullPointerException( 
          "KwShell, getOpenObjIdList: User not known: " + user );
        
      list = getKwNaviTreeList( kwUser, strucObjId);
      return list;
  }

  /**
   * Picks the structure and a start node, then asks the user for the open parts of the tree.
   */
  private List getKwNaviTreeList( KwUser kwUser, String strucObjId)
    throws GeneralSecurityException  {
  String thisMethod = "getKwNaviTreeList";
  KwNavigation kwStructure;
  KwNavigation startNode;
  List openList;
  
      // A null id means the entry structure, which is then also the start node.
      if ( strucObjId == null) {
          kwStructure = strucCache.getKwEntryStruc( kwUser.getContext());
          startNode = kwStructure;
      } else {
          kwStructure = strucCache.getKwStruc( kwUser.getContext(), strucObjId);
          // For a structure id the root's first child is the start node, matching the node open()
          // records for structures.
          if ( isStructObjId( strucObjId))
              startNode = kwStructure.getFirstChild();
          else 
              startNode = kwStructure;
      }
      if ( kwStructure == null)
          loadEntryStruct( kwUser);
      
      // If the user's listing fails, the start node is opened with its children and the listing is
      // tried once more; a second failure propagates.
      try {
          openList = kwUser.getKwNaviTreeList( kwStructure);
      } catch (Exception ex) {
          trc.catching( thisMethod, ex);
          kwUser.open( kwStructure, startNode, true, getChildNodes( kwUser, startNode));
          openList = kwUser.getKwNaviTreeList( kwStructure);
      }
      return openList;
  }

  /**
  *  sets a new context for the user for access to the KW
  *  loads a new entry structure
  */
  public boolean setContext(
                      String user, 
                      String language, String release,
                      String iwb_industry, String iwb_country, String view) {
  // Switches the user to a new context, loading that context's entry structure when the cache
  // lacks it; returns false when loading fails.
  String thisMethod = "setContext";
  KwUser kwUser = null;
  JCO.Client jcoClient = null;
  KwNavigation topLevelNode = null;
  KwInfoObject entryObj = null;
  // Built from the arguments and compared with the user's current context.
  KwContext kwNewContext = 
    new KwContext( language, release, iwb_industry, iwb_country, view);
  KwContext kwOldContext = null;
  boolean hasEntry = true;
	
  
      kwUser = (KwUser)userTable.get( user);	
      if (kwUser == null)
          throw new NullPointerException( 
          "KwShell, getOpenObjIdList: User not known: " + user );
   	
      // An equal context changes nothing and returns true.
      if ( kwNewContext.equals( kwUser.getContext()) == false) {
          try {
              // Any exception from the cache is treated as a miss.
              topLevelNode = strucCache.getKwEntryStruc( kwNewContext);
          } catch ( Exception ex) {
              trc.catching( thisMethod, ex);
              topLevelNode = null;
          }
          if (topLevelNode == null) { // for a new user!!!  
              try {
                  // The pool name is computed before the context switch, so it follows the old
                  // context's language.
                  jcoClient = getJcoClient( kwUser);
                  String lPoolName = getLangPoolName(kwUser);                	  
                  entryObj = KwGetData.getEntryStrucInfoObject( lPoolName, jcoClient);
                  
                  // Read access to the entry object is checked before loading.
                  if ( !hasAuthority( lPoolName, jcoClient, entryObj.getObjClass(), entryObj.getObjId(), "03", kwUser)) {
                    throw new GeneralSecurityException("Access denied.");
                  }
                  kwOldContext = kwUser.getContext();
                  // The user carries the new context during the load so the backend reads use it,
                  // and gets the old one back right after.
                  kwUser.setNewContext( kwNewContext);
                  topLevelNode = 
                  KwGetData.getEntryStructure( lPoolName, jcoClient, kwUser, nodeMan, objectClass, entryObj);
                        
                  JCO.releaseClient( jcoClient );
                  jcoClient = null;
                  
                  kwUser.setNewContext( kwOldContext);

              } catch ( Exception ex) {
                  trc.catching( thisMethod, ex);
                  hasEntry = false;
                  if ( kwOldContext != null)
                      kwUser.setNewContext( kwOldContext);
              } finally {
                     if ( jcoClient != null)
                         releaseJcoClient( jcoClient );
              }   		
          }
          if ( hasEntry) {
              // If only the language differs, the cache is left as is; otherwise the old context's
              // entries are removed and the new context gets the loaded entry structure.
              if ( ( kwNewContext.equalsNoLang( kwUser.getContext())) == 
              false) {
                  strucCache.removeContext( kwUser.getContext(), nodeMan);
                  strucCache.addContext( kwNewContext);
                  strucCache.putKwStruc( kwNewContext, topLevelNode, true);
              }
              kwUser.setNewContext( kwNewContext);
          }
      }
      return hasEntry;
  }
        


  /**
  *  getting context information for the requierd language and the key-type
  *  @return 	List      (KwCtxtInfoElem)
  */
  public List getCtxtInfo( String language, String propName)
    throws GeneralSecurityException {
  // Cached per language and property name; on a miss the language's infos are loaded, read again
  // and sorted.
  List list = kwCtxtInfos.get( language, propName);
  JCO.Client jClient = null;
  // Built directly from the language, independent of the Unicode flag.
  String poolLangName = poolName+"-"+language;
    
      if (list == null) {					
          try {
              // A null client or JCO.Exception from the language pool falls back to the default
              // pool.
              jClient = getJcoClientFromPool( poolLangName);	 
              if (jClient == null)
              jClient = getJcoClient(defPoolName);	
          } catch( JCO.Exception ex) {
              jClient = getJcoClient(defPoolName);
          }   
          try {
              kwCtxtInfos.load( poolLangName, jClient, language);
          } finally {
              releaseJcoClient( jClient );
          }
          list = kwCtxtInfos.get( language, propName);
          // Still missing after loading is reported as NullPointerException.
          if (list == null)
              throw new NullPointerException(
              "Unable to load context infos for lang "+language);
          // Sorted by value on the load path only; lists already cached are returned as they are.
          Collections.sort( list, new Comparator() {
              public int compare( Object o1, Object o2) {
              KwCtxtInfoElem e1 = (KwCtxtInfoElem)o1;
              KwCtxtInfoElem e2 = (KwCtxtInfoElem)o2;
              return e1.getValue().compareTo(e2.getValue());
              }
          });
      }
      return list;
  }



  /**
  *  get the directory object, if the LOIO is used as a directory
  */
  public KwDirectory getDirectory(String loioId, String loioClass, String user) 
	throws GeneralSecurityException {
  // Null when any argument is null or the user is unknown; otherwise access is checked before
  // reading.
  KwDirectory dir = null;
  KwUser kwUser = null;
  JCO.Client jcoClient = null;
    
      if ( loioId != null && loioClass != null && user != null) {
          
          kwUser = (KwUser)userTable.get( user );
          if (kwUser != null) {
              jcoClient = getJcoClient( kwUser);
	      String lPoolName = getLangPoolName(kwUser);
              try {
		  if (hasAuthority( lPoolName, jcoClient, loioClass, loioId, "03", kwUser) == false) {
                    throw new GeneralSecurityException("Access denied.");
                  }
                  dir = KwGetData.getKwDirectory( lPoolName, jcoClient, loioId, loioClass, kwUser);
              } finally {
                  releaseJcoClient( jcoClient );
              }
          }
      }
      return dir;
  }

  /**
  *  checks, if the LOIO is used as a directory
  */
  public boolean isDirectory(String loioId, String loioClass, String user) 
	throws GeneralSecurityException {
       // True exactly when getDirectory finds a directory object, so the same access check
       // applies.
       return  getDirectory( loioId, loioClass, user) != null;
  }

  /**
  *  setting the read-flag for a phio
  *  @return boolean flag
  */
  public boolean setReadFlag(String loioId, String loioClass, 
                               String phioId, String phioClass,
                               String user) throws GeneralSecurityException {
  // False when the user is null or unknown, otherwise the backend's result.
  boolean success = false;

  KwUser kwUser = null;
  JCO.Client jcoClient = null;

      if ( user != null) {           
          kwUser = (KwUser)userTable.get( user);
          if (kwUser != null) {
                 jcoClient = getJcoClient( kwUser);
		 String lPoolName = getLangPoolName(kwUser);
                 try {
                     success = KwGetData.setReadFlag( lPoolName, jcoClient, 
                                                      loioId, loioClass, 
                                                      phioId, phioClass, 
                                                      kwUser);
                 } finally {
                     releaseJcoClient( jcoClient );
                 }
          }
      }
      return success;
  }

  /**
  *  returns the language of the user's context
  */
  public String getCtxtLanguage( String user) {
  // Throws NullPointerException for an unknown user key.
  KwUser kwUser = (KwUser)userTable.get( user);
  if ( kwUser == null)
      throw new NullPointerException( 
      "KwShell, close: No KwUser found with name " + user);
         
      return kwUser.getContext().getLanguage();
  }
   
  /**
  *  returns the requested user context property
  */
  public String getContextProperty( String user, String propName) {
  String propValue = null;
  KwUser kwUser = (KwUser)userTable.get( user);
  KwContext kwCtxt = null;
		
      if ( kwUser == null)
          throw new NullPointerException( 
	  "KwShell, close: No KwUser found with name " + user);
        
      // The property is read from the user's current context.
      kwCtxt = kwUser.getContext();
      propValue = kwCtxt.getContextProperty( propName);

      return propValue;
  }
    
  /**
  *  checks, if the object id is the root object id from the systems entry structure
  */
  public boolean isRootObjId( String user, String objId) {
  String rootObjId;
  boolean isRoot = false;

      // Any failure, such as an unknown user or a load error, makes the answer false.
      try {
          rootObjId = getRootObjId( user);
      } catch ( Exception ex) {
          rootObjId = null;
      }
     
      if (rootObjId != null && objId.equals( rootObjId))
          isRoot = true;
      return isRoot;
  }

  /**
  *  is the parameter a ObjId or an Area name etc.
  */
  public boolean isObjId( String objId) {
  // Accepts 32 hex digits, one of the three fixed ids, or a known area name.
  boolean isId = false;
  int areaListSize;

      // Example: "0123456789ABCDEF0123456789abcdef" passes, since Character.digit accepts both
      // letter cases; one non-hex character rejects the hex form.
      if ( objId.length() == 32) {
          isId = true;
          for (int i=0; i<32; i++) {
              if ( isId) {
                  if ( Character.digit( objId.charAt( i), 16) < 0)
                      isId = false;
              }
          }
      }
      // Otherwise the fixed ids are checked, then each area name; the area path needs areaList to
      // be set.
      if ( !isId) {
          if ( objId.equals( topLevelObjId))
              isId = true;
          else if ( objId.equals( favoritesObjId))
              isId = true;
          else if ( objId.equals( entryStrucObjId))
              isId = true;
          else {
              areaListSize = areaList.size();
              for (int i=0; i<areaListSize; i++) {
                  if ( !isId) {
                      if ( objId.equals( areaList.get(i)))
                          isId = true;
                  }
              }
          }
      }

      return isId;
  }
    
  /**
  *  Initialization of the JCO-Pool.<br>
  *  @param 	connProps	connection properties, must contain lang
  *  @param 	maxCon	:	maximum number of connections
  *  @param 	pPoolName	prefix of the pool name
  *  @return		boolean		
  */
  public final boolean initLangPool( Properties connProps, int maxCon, String pPoolName) {
      
      // "lang" is required because the pool name is derived from it.
      String lang = connProps.getProperty("lang");
      String thisMethod = "initLangPool";
      boolean retVal = true;

      trc.entering("initLangPool");
      if (lang == null)
          throw new NullPointerException("KwShell, initLangPool: Missing property language in connection parameters");
      
      // Example: prefix "KwConnPool" and lang "FR" give "KwConnPool-FR".
      String poolLangName = pPoolName+"-"+lang;
      
      // remove an existing pool of the same name first
      try {
          // Any existing pool of that name is removed first; an exception here is ignored.
          getMyJcoPoolManager().removePool( poolLangName);
      } catch(Exception rmEx) {
          // pool may not exist
      }

      try {
          // If adding fails but a pool of that name exists afterwards, it is kept; otherwise the
          // exception propagates.
          getMyJcoPoolManager().addClientPool( poolLangName, maxCon, connProps);
      } catch (JCO.Exception ex) {
          trc.catching("initLangPool", ex);
          JCO.Pool lPool = getMyJcoPoolManager().getPool( poolLangName);
          if ( lPool == null) {
              trc.throwing(thisMethod, ex);
              throw ex;
          } 
          trc.debugT( thisMethod, "Poolname " + poolLangName + " already exists - problematical !!!");          
      }        
      
      // Test the JCO-connection and release it
      JCO.Client test = null;
      // One client is borrowed and returned at once to prove the pool can connect; a failure is
      // rethrown, so the method either returns true or throws.
      try {
           test = getMyJcoPoolManager().getClient( poolLangName);
		getMyJcoPoolManager().releaseClient(test);
           trc.debugT(thisMethod, "Pool-Test succesfull for language " +lang +"!");
      } catch (JCO.Exception jcoEx) {
  	  trc.catching("initLangPool", jcoEx);
          retVal = false;
  
          trc.debugT(thisMethod, "Pool-Test failed for language " +lang +"!");
          trc.debugT(thisMethod, jcoEx.toString());
          trc.debugT(thisMethod, jcoEx.getMessage());

          trc.throwing(thisMethod, jcoEx);
          throw jcoEx;
      }
      trc.exiting();
      return retVal;
  }

  /**
   * Exact, case-sensitive match, so "de" and "DE" count as different.
   */
  private boolean isLangInDefLang( ArrayList defLang, String language) {
    int size = defLang.size();
    boolean isInDef = false;
    
    for ( int i=0; i<size && isInDef == false; i++) {
        if ( language.equals( defLang.get(i)))
            isInDef = true;
    }
    return isInDef;
  }
 
  /**
   * Returns a new list; the given list is not changed.
   */
  private ArrayList addLangToDef( ArrayList defLang, String language) {
    ArrayList newDefLang = new ArrayList( defLang);
  
    newDefLang.add( language);
    return newDefLang;
 } 

 /**
 *	Method determines, which URL is needed to display the object-presentation<br>
 *	@param	infoObject	info object to display
 *	@param	context		context for access
 *	@return String	URL for presentation, or null
 */  
 public String getRedirectURL( KwInfoObject infoObject, KwContext context) 
             throws GeneralSecurityException {
     // Returns a URL only for objects in area AREA_KWPW, compared without regard to case; other
     // areas give null.
     String areaName = getAreaName( infoObject.getObjClass());

     if (AREA_KWPW.compareToIgnoreCase(areaName) == 0) {
         return getPawURL( infoObject, context);
     }

     return null;
 }

/**
 * Method determines, what string has to be send to the PAW broker
 * 
 * @param infoObject		info object to access to
 * @param context			context for access
 * 
 * @return					url to paw server
 */
private String getPawURL( KwInfoObject infoObject, KwContext context) throws GeneralSecurityException {
    // Server, port, path and reload values come from backend variables read over a default-pool
    // client.
    Properties iksVars = null;   
    JCO.Client jcoClient = getJcoClient( defPoolName);
    
    try {
        iksVars = KwGetData.getIksVars( defPoolName, jcoClient);
    } finally {
         releaseJcoClient( jcoClient );
    }

    String pawServer = iksVars.getProperty( PAW_SERVER);
    // No server configured means no URL.
    if (pawServer == null) {
        trc.debugT (">>> KwShell.getPawURL: PAW server is null");    
        return null;
    }

    Properties cp = context.getContextAsProp();
    String pawPort = iksVars.getProperty( PAW_PORT);
    String pawUrl = 
      "http://" + pawServer + (pawPort == null ? "" : ":" + pawPort) +
      iksVars.getProperty( PAW_PATH, "/broker/servlet/TestBroker") +
      "?IOClass=" + infoObject.getObjClass() + 
      "&LOIO=" + infoObject.getObjId() +
      "&VAR1=" + cp.getProperty( IWB_INDUSTRY, "")       + 
      "&VAR2=" + cp.getProperty( RELEASE, "")            +
      "&VAR3=" + cp.getProperty( IWB_COUNTRY, "")        +
      "&VAR4=" + cp.getProperty( LANGUAGE, "") +
      "&KWReload=" + iksVars.getProperty( PAW_RELOAD, "");
    
    trc.debugT (">>> KwShell.getPawURL: PAW server is " + pawUrl);    

    return pawUrl;
}

/**
 * The pool must exist under this name; otherwise the pool lookup returns null and callers fall
 * back to the default pool where they support it.
 */
private String getLangPoolName(KwUser kwUser) {
    String poolLangName = null;
    String language = kwUser.getContext().getLanguage();
    
    if (uniCodeSystem) {
        poolLangName = defPoolName;
    } else {
        // Example: context language "DE" gives "KwConnPool-DE"; the language is not uppercased
        // here.
        poolLangName = poolName + "-" + language;
    }
    
    return poolLangName;
}

public KwSearchResults getCombinedSearchResults (String user, String query,
    java.util.Properties attributes, String area, String language, boolean getFeatures,
    int fromHit, int noOfHits, String thisServer) throws GeneralSecurityException {
    // Searches on the user's client and language pool; the result's items are logged and must be
    // non-null.
    String thisMethod = "getCombinedSearchResults()";
    trc.entering(thisMethod);     
    KwUser kwUser = (KwUser) userTable.get(user);
    KwSearchResults srchRes = null;
    JCO.Client jcoClient = null;

    // The assertion only logs; the explicit check below throws.
    trc.assertion(thisMethod, kwUser != null,
        "No KwUser found with name " + user);
    if (kwUser == null) {
        throw new NullPointerException(
            "KwShell.getCombinedSearchResults: No KwUser found with name " + user);
    }
    trc.debugT(thisMethod, "Query:\"{0}\", Attributes:{1}, Area:{2}, Language:{3}, Context:{4}, GetFeatures:{5}, FromHit:{6}, NoOfHits:{7}", 
        new Object[] {query, attributes, area, language, kwUser.getContext(), Boolean.valueOf(getFeatures), Integer.valueOf(fromHit), Integer.valueOf(noOfHits) });
    jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);
    
    try {
        srchRes = KwGetData.doCombinedSearch(lPoolName, jcoClient, query,
            attributes, area, language, kwUser, getFeatures, fromHit, noOfHits);
    } finally {
        releaseJcoClient(jcoClient);
    }
    trc.debugT(thisMethod, "Found:{0}, Errors:{1}, HasMore:{2}", 
        new Object[] {Integer.valueOf(srchRes.getItems().length), Boolean.valueOf(srchRes.hasErrors()), Boolean.valueOf(srchRes.hasMore()) });
    trc.exiting();
    return srchRes;
}

public KwSearchResults getSeeAlsoSearchResults (String user, List phios, String area,
    String language, boolean getFeatures, int noOfHits, String thisServer)
    throws GeneralSecurityException {
    // Same flow as the combined search, using a list of PHIOs as the query.
    String thisMethod = "getSeeAlsoSearchResults()";
    trc.entering(thisMethod);     
    KwUser kwUser = (KwUser) userTable.get(user);
    KwSearchResults srchRes = null;
    JCO.Client jcoClient = null;

    trc.assertion(thisMethod, kwUser != null,
        "No KwUser found with name " + user);
    if (kwUser == null) {
        throw new NullPointerException(
            "KwShell.getCombinedSearchResults: No KwUser found with name " + user);
    }
    trc.debugT(thisMethod, "Phios:{0}, Area:{1}, Language:{2}, Context:{3}, GetFeatures:{4}, NoOfHits:{5}", 
        new Object[] {phios, area, language, kwUser.getContext(), Boolean.valueOf(getFeatures), Integer.valueOf(noOfHits) });
    jcoClient = getJcoClient( kwUser);
    
    try {
    String lPoolName = getLangPoolName(kwUser);
        srchRes = KwGetData.doSeeAlsoSearch(lPoolName, jcoClient, phios,
            area, language, kwUser, getFeatures, noOfHits);
    } finally {
        releaseJcoClient(jcoClient);
    }
    trc.debugT(thisMethod, "Found:{0}, Errors:{1}, HasMore:{2}", 
        new Object[] {Integer.valueOf(srchRes.getItems().length), Boolean.valueOf(srchRes.hasErrors()), Boolean.valueOf(srchRes.hasMore()) });
    trc.exiting();
    return srchRes;
}

public String [] [] getAreasWithSrchIndex (String language) throws GeneralSecurityException {
    String thisMethod = "getAreasWithSrchIndex()";
    trc.entering(thisMethod);     
    // Descriptions come from the per-language cache and are then filtered by the backend.
    String [] [] areas = getAreasDescriptions(language);
    String [] [] areasWithSrchIndex = null;
    JCO.Client jcoClient = getJcoClient(defPoolName);

    try {
        areasWithSrchIndex = KwGetData.getAreasWithSrchIndex(defPoolName, jcoClient, areas, language);
    } finally {
        releaseJcoClient(jcoClient);
    }
    trc.exiting();
    return areasWithSrchIndex;
}

public String [] [] getFldsForSrch (String user, String area) throws GeneralSecurityException {
    String thisMethod = "getFldsForSrch()";
    trc.entering(thisMethod);     
    String [] [] fldsWithSrchIndex = null;   
    // No user check: an unknown key reaches getJcoClient as null and raises its
    // NullPointerException.
    KwUser kwUser = (KwUser)userTable.get(user);
    JCO.Client jcoClient = getJcoClient(kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
        fldsWithSrchIndex = KwGetData.getFldsForSrch(lPoolName, jcoClient, area);
    } finally {
        releaseJcoClient(jcoClient);
    }
    trc.exiting();
    return fldsWithSrchIndex;
}

public String [] [] getAttrValsForSrch (String user, String area, String fldName)
    throws GeneralSecurityException {
    String thisMethod = "getAttrValsForSrch()";
    trc.entering(thisMethod);     
    String [] [] fldsValsForSrchIndex = null;   
    // Same unknown-user behavior as getFldsForSrch; values are read for the user's context.
    KwUser kwUser = (KwUser)userTable.get(user);
    JCO.Client jcoClient = getJcoClient(kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
        fldsValsForSrchIndex = KwGetData.getAttrValsForSrch(lPoolName, jcoClient, area, fldName, kwUser.getContext());
    } finally {
        releaseJcoClient(jcoClient);
    }
    trc.exiting();
    return fldsValsForSrchIndex;
}

/**
  *   get the description of areas
  **/
public String [] [] getAreasDescriptions (String language) throws GeneralSecurityException {
    String thisMethod = "getAreasDescriptions()";
    trc.entering(thisMethod);     
    // Loaded once per language, sorted on column index 1 and then cached.
    String [] [] result = (String[][])langAreasDescriptions.get(language);
    if (result == null) {
        JCO.Client jcoClient = getJcoClient(defPoolName);
        try {
            result = KwGetData.getAreasDescriptions(defPoolName, jcoClient, language);
        } finally {
            releaseJcoClient(jcoClient);
        }
        
        TableSortHelper.sort(result, 1);
        langAreasDescriptions.put(language, result);
    }
    trc.exiting();
    return result; 
}

/**
  *   get the description and data type of search attributes with translation for a language
  **/
public KwSearchAttribute[] getSearchAttributes(String language) throws GeneralSecurityException {
    String thisMethod = "getSearchAttributes()";
    trc.entering(thisMethod);     
    // Loaded once per language and sorted by description when not empty.
    KwSearchAttribute [] result = (KwSearchAttribute[])langSearchAttributes.get(language);
    if (result == null) {
        JCO.Client jcoClient = getJcoClient(defPoolName);
        try {
            result = KwGetData.getSearchAttributes(defPoolName, jcoClient, language);
        } finally {
            releaseJcoClient(jcoClient);
        }
            
        if (result != null && result.length != 0) {
            Arrays.sort(result, new Comparator() {
                public int compare( Object o1, Object o2) {
                    KwSearchAttribute a1 = (KwSearchAttribute)o1;
                    KwSearchAttribute a2 = (KwSearchAttribute)o2;
                    return a1.getDesc().compareTo(a2.getDesc());
                }
            });        
        }
        langSearchAttributes.put(language, result);
    }
    trc.exiting();
    return result;
}

public int getSearchRankingDivisor () {
    try {
        // Missing property gives 10; an unparsable value also gives 10 after printing the stack
        // trace.
        return Integer.parseInt (configProps.getProperty("search.rankingdivisor", "10"));
    } catch (Exception e) {
        e.printStackTrace();
        return 10;
    }
}

public java.util.Properties getConfig() {
    return configProps;
}

public String getConfigProperty (String key) {
    // Null when no configuration is set.
    return configProps == null ? null : configProps.getProperty(key);
}

public String getConfigProperty (String key, String defaultValue) {
    // The default is returned both when no configuration is set and when the key is missing.
    return configProps == null ? defaultValue : configProps.getProperty(key, defaultValue);
}

// Retrieves the where-used list for an object; directories in the list are replaced by their own where-used lists
public KwWhereUsedList getWhereUsedList(String user, String objClass, String objId)
    throws GeneralSecurityException {
    // The where-used list is read on the user's client; items whose structure class is a directory
    // class are replaced by that directory's own where-used list.
    String thisMethod = "getWhereUsedList()";
    trc.entering(thisMethod);
    KwUser kwUser = (KwUser)userTable.get(user);
    KwWhereUsedList result = null;
    JCO.Client jcoClient = null;

    trc.assertion(thisMethod, kwUser != null, "No KwUser found with name " + user);
    if (kwUser == null) {
      throw new NullPointerException(
        "KwShell.getWhereUsedList: No KwUser found with name " + user);
    }

    jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
      result = KwGetData.getWhereUsedList(lPoolName, jcoClient, objClass, objId, kwUser);

      // Replace dirs inside WU list items
      for (int i = 0; i < result.getLength(); i++) {
          // getLength is read again on each pass, so the loop bound follows any length change made
          // by replaceItemWithList.
          KwInfoObject objStruc = result.getStrucObject(i);
          String strucClass = objStruc.getObjClass();
          // Class-level check with the cache-then-backend pattern, which may borrow a default-pool
          // client while the user's client is held.
          if (isDirectory(strucClass)) {
              String strucId = objStruc.getObjId();
              KwWhereUsedList whereUsedDir = null;
              whereUsedDir = KwGetData.getWhereUsedList(lPoolName, jcoClient, strucClass, strucId, kwUser);
              result.replaceItemWithList(i, whereUsedDir);
          }
      }

    } finally {
      releaseJcoClient(jcoClient);
    }
    trc.exiting();
    return result;
}

public KwWhereUsedList getWhereUsedListSimple(String user, String objClass, String objId)
    throws GeneralSecurityException {
    // Same read without the directory replacement.
    String thisMethod = "getWhereUsedListSimple()";
    trc.entering(thisMethod);
    KwUser kwUser = (KwUser)userTable.get(user);
    KwWhereUsedList result = null;
    JCO.Client jcoClient = null;

    trc.assertion(thisMethod, kwUser != null, "No KwUser found with name " + user);
    if (kwUser == null) {
      throw new NullPointerException(
        "KwShell.getWhereUsedList: No KwUser found with name " + user);
    }

    jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
      result = KwGetData.getWhereUsedList(lPoolName, jcoClient, objClass, objId, kwUser);
    } finally {
      releaseJcoClient(jcoClient);
    }
    trc.exiting();
    return result;
}
  
public void setWhereUsedDescriptions(KwWhereUsedList whereused, String user) 
    throws GeneralSecurityException {
    // Nothing is done when either argument is null.
    if(whereused != null && user != null) {
      int len = whereused.getLength();
      for(int i = 0; i < len; i++) {
        KwInfoObject struc = whereused.getStrucObject(i);
        String strucClass = struc.getObjClass();
        String strucId = struc.getObjId();
        // Each description is looked up by registering the structure node briefly in the node
        // manager.
        String desc = getDescriptionOfInfoObject(user, strucClass, strucId); 
        whereused.setStructDescription(i, desc);
      }    
    }
  }

public String getPhioSrcClassFromLoioClass(String loioCl) throws GeneralSecurityException {
    // Returns the first partner PHIO class that has role SRC, or null when none does.
    String result = null;
    JCO.Client jcoClient = getJcoClient(defPoolName);

    try {
        String [] partnerPhioClasses = KwGetData.getPhioClassesFromLoioClass(defPoolName, jcoClient, loioCl);
        if (partnerPhioClasses != null) {
			for (int i = 0; i < partnerPhioClasses.length; i++) {
                if (KwGetData.isClassInRole(defPoolName, jcoClient, partnerPhioClasses[i], SRC)) {
                    result = partnerPhioClasses[i];
					break;
                }
			}
        }		
    } finally {
            releaseJcoClient(jcoClient);
    }
    return result;    
}

public KwAreaTemplate [] getAreaTemplates(String user, String areaName) throws GeneralSecurityException {
    // Throws NullPointerException for an unknown user key.
    KwAreaTemplate [] result = null;
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);

    try {
	String lPoolName = getLangPoolName(kwUser);
        result = KwGetData.getAreaTemplates(lPoolName, jcoClient, kwUser, areaName);
    } finally {
        releaseJcoClient(jcoClient);
    }

    return result;
}

public KwTopicClass [] getTopicClasses(String user, String loioCl, String loioId) throws GeneralSecurityException {
    // Checks activity "01", the code saveObject uses in create mode, on the given LOIO first.
    KwTopicClass [] result = null;
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
      if (hasAuthority( lPoolName, jcoClient, loioCl, loioId, "01", kwUser) == false) {
          throw new GeneralSecurityException("Access denied.");
      }
	result = KwGetData.getTopicClasses(lPoolName, jcoClient, kwUser, loioCl, loioId);
    } finally {
        releaseJcoClient(jcoClient);
    }

    return result;
}

public KwIOProperty [] getPropsForCreate(String user, String loioCl,
    String loioId, String phioCl, String phioId) throws GeneralSecurityException {
        // Reads properties for creating an object; for a non-empty loioId the IWB_TYPE value of
        // the existing LOIO overrides the one in the result.
        KwUser kwUser = (KwUser)userTable.get(user);
        KwIOProperty [] props = null;
        
        if ( kwUser == null) {
            throw new NullPointerException( "no user " + user + " found!");
        }
        JCO.Client jcoClient = getJcoClient( kwUser);
	String lPoolName = getLangPoolName(kwUser);
        
        try {
            props = KwGetData.getPropertiesForCreate(lPoolName, jcoClient, kwUser, loioCl, 
                loioId, phioCl, phioId);
			
			// loioId must be non-null; an empty id skips the override.
			if (loioId.length() > 0) {

			   // get effective iwb_type property value for adapted LOIO
			   // overwrite property value for fake LOIO 
			   
			   KwIOProperty [] realProps = KwGetData.getPropertiesForDisplay(lPoolName, 
					jcoClient, kwUser, loioCl, loioId, null, null, false);
				
			   // When the display properties are missing, the create properties are returned
			   // unchanged; the finally block still releases the client.
			   if  (realProps != null) {
                    String type = null;
					for (int i = 0; i < realProps.length; i++) {
						if (IWB_TYPE.equals(realProps[i].getName())) {
                            type = realProps[i].getValue();
							break;
						}
					}
                    // Example: display IWB_TYPE "X" sets the first IWB_TYPE entry of the create
                    // properties to "X".
                    if (type != null) {
                        for (int i = 0; i < props.length; i++) {
                            if (IWB_TYPE.equals(props[i].getName())) {
                                props[i].setValue(type);
                                break;
                            }
                        }
                    }
				} else {
				    return props;
				}

            }
        } finally {
            releaseJcoClient(jcoClient);
        }

        return props;    
}

public KwIOProperty [] getPropsOfLoio(String user, String loioCl,
  String loioId, boolean forEdit, boolean setIwbState) throws GeneralSecurityException {
        // Edit mode checks activity "02", display mode "03", before reading the properties.
        KwUser kwUser = (KwUser)userTable.get(user);
        KwIOProperty [] props = null;
        
        if ( kwUser == null) {
            throw new NullPointerException( "no user " + user + " found!");
        }
        JCO.Client jcoClient = getJcoClient( kwUser);
	String lPoolName = getLangPoolName(kwUser);
        
        try {
            String permission = "03";
            if (forEdit) {
                permission = "02";
            }
            if (hasAuthority( lPoolName, jcoClient, loioCl, loioId, permission, kwUser) == false) {
              throw new GeneralSecurityException("Access denied.");
            }
            
            if (forEdit) {
                props = KwGetData.getPropertiesForEdit(lPoolName, jcoClient, kwUser, loioCl, 
                    loioId, null, null);
            } else {
                props = KwGetData.getPropertiesForDisplay(lPoolName, jcoClient, kwUser, loioCl,
                    loioId, null, null, setIwbState);
            }
        } finally {
            releaseJcoClient(jcoClient);
        }

        return props;    
}

/**
 * Stops at the first CHECKED_OUT entry; true only if its value equals FLAG_ON.
 */
public boolean isCheckedOut(KwIOProperty [] props) {
    boolean checkedOut = false;
    
	for (int i = 0, len = props.length; i < len; i++) {
        KwIOProperty prop = props[i];
	    String propName = prop.getName();
        if (CHECKED_OUT.equals(propName)) {
            if (FLAG_ON.equals(prop.getValue())) {
                checkedOut = true;
            }
            break;
        }
    }

    return checkedOut;
}

/**
 * Null unless isCheckedOut is true and a CHECKOUT_USER entry exists.
 */
public String getCheckOutUser(KwIOProperty [] props) {
    String result = null;
    
	if (isCheckedOut(props)) {
	    for (int i = 0, len = props.length; i < len; i++) {
  	        KwIOProperty prop = props[i];
			String propName = prop.getName();
			if (CHECKOUT_USER.equals(propName)) {
			    result = prop.getValue();
				break;
			}
		}
	}

    return result;
}

public String getTechUserName() {
    String result = null;
    // The technical user name is read from a pooled default-language client.
    JCO.Client jcoClient = getJcoClient( defPoolName);

    try {
        result = jcoClient.getProperty("user");
    } finally {
        releaseJcoClient(jcoClient);
    }
	
    return result;
}

public KwInfoObject editRequest(String user, String loioCl, String loioId)
    throws GeneralSecurityException {
    // Checks activity "02" on the LOIO, opens the edit request and then checks out the PHIO it
    // returns, in that order.
    KwInfoObject result = null;	
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
    if (hasAuthority(lPoolName, jcoClient, loioCl, loioId, "02", kwUser) == false) {
      throw new GeneralSecurityException("Access denied.");
    }

	  result = KwGetData.editRequest(lPoolName, jcoClient, kwUser, loioCl, loioId);

      // check out phio
      KwGetData.checkOutPhio(lPoolName, jcoClient, result.getObjClass(), result.getObjId());

    } finally {
        releaseJcoClient(jcoClient);
    }	

    return result;
}

public void cancelEditRequest(String user, String loioCl, String loioId, String phioCl, String phioId)
    throws GeneralSecurityException {
    // Checks activity "02", then checks the PHIO in with unlock before cancelling the request.
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    
    try {
	String lPoolName = getLangPoolName(kwUser);
        if (hasAuthority(lPoolName, jcoClient, loioCl, loioId, "02", kwUser) == false) {
          throw new GeneralSecurityException("Access denied.");
        }
        // check in phio with unlock
        KwGetData.checkOutCancelPhio(lPoolName, jcoClient, phioCl, phioId, false);        
		  
        KwGetData.cancelEditRequest(lPoolName, jcoClient, loioCl, loioId, phioCl, phioId);
                    
     } finally {
        releaseJcoClient(jcoClient);
    }
        
}

public void deleteObject(String user, KwInfoObject objToDelete, KwInfoObject objStruc)
    throws GeneralSecurityException {
    // Activity "06" is checked on the object to delete.
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
    if (hasAuthority( lPoolName, jcoClient, objToDelete.getObjClass(), objToDelete.getObjId(), "06", kwUser) == false) {
      throw new GeneralSecurityException("Access denied.");
    }
	  KwGetData.delRequest(lPoolName, jcoClient,
	    objToDelete, objStruc, kwUser);
    } finally {
        releaseJcoClient(jcoClient);
    }	
}
  
// LOIO objects

public KwInfoObject saveObject(String user, KwInfoObject loioObj, KwInfoObject phioObj,
    KwInfoObject strucOrDir, KwIOProperty [] changedProps,
    KwIOProperty [] deletedProps, PhioAccess oldPhioAcc,
    KwFileContentBinary[] compsToStore, String primComp, String [] compsToDelete,
    boolean modeCreate) throws GeneralSecurityException {
    // Create mode checks activity "01" on the container; edit mode checks "02" on the LOIO.
    KwInfoObject result = null;
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
	  String mode = MODE_EDIT;
      String objId = loioObj.getObjId();
      String objCl = loioObj.getObjClass();
      if (modeCreate) {
          mode = MODE_CREATE;
          objId = strucOrDir.getObjId();
          objCl = strucOrDir.getObjClass();
      }       
    String permission = modeCreate ? "01" : "02";
    if (hasAuthority(lPoolName, jcoClient, objCl, objId, permission, kwUser) == false) {
      throw new GeneralSecurityException("Access denied.");
    }
      // Returns the LOIO at index 0 and the PHIO at index 1.
      KwInfoObject [] objects = KwGetData.saveRequest(lPoolName, jcoClient, kwUser, loioObj,
        phioObj, strucOrDir, changedProps, deletedProps, mode);

      KwInfoObject newPhio = objects[1]; // phio in modeCreate may be generated

      String newPhioId = newPhio.getObjId();
      String newPhioCl = newPhio.getObjClass();

      try {
          // On failure in edit mode the edit request is cancelled before the error is rethrown
          // wrapped; in create mode it is only rethrown.
          KwGetData.storePhioContent(lPoolName, jcoClient, newPhioCl, newPhioId, oldPhioAcc, compsToStore, primComp, compsToDelete);
      } catch (Exception e) {
          // shallow rollback
          if (!modeCreate) {
              KwGetData.cancelEditRequest(lPoolName, jcoClient, loioObj.getObjClass(), loioObj.getObjId(),
                phioObj.getObjClass(), phioObj.getObjId());
          }
          throw new RuntimeException(e);
      }

     // check in
      if (!modeCreate) {
          KwGetData.checkOutCancelPhio(lPoolName, jcoClient, phioObj.getObjClass(), phioObj.getObjId(), false);
      }
      // Create returns the LOIO, edit returns the PHIO.
      result = modeCreate ? objects[0] : newPhio;
    } finally {
        releaseJcoClient(jcoClient);
    }
    return result;
}

public void storePhioContent( String user, String loioCl, String loioId, String phioCl, String phioId,
    PhioAccess oldPhioAcc,
    KwFileContentBinary [] compsToStore, String primComp, String [] compsToDelete)
    throws GeneralSecurityException {
    // Checks activity "02" on the LOIO, then stores the components into the given PHIO.
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
      if (hasAuthority( lPoolName, jcoClient, loioCl, loioId, "02", kwUser) == false) {
          throw new GeneralSecurityException("Access denied.");
      }

      KwGetData.storePhioContent(lPoolName, jcoClient, phioCl, phioId, oldPhioAcc, 
                compsToStore, primComp, compsToDelete);
    } finally {
        releaseJcoClient(jcoClient);
    }
}     

public KwIOAccessInfo getAccessInfoOfLoio(String user, String loioCl, String loioId)
      throws GeneralSecurityException {
      // Variant without attributes: the plain download URL is added.
      return getAccessInfoOfLoio(user, loioCl, loioId, false, false);
}

public KwIOAccessInfo getAccessInfoOfLoio(String user, String loioCl, String loioId,
      boolean setIwbState)
      throws GeneralSecurityException {
      // Variant with attributes: the extended download URL is added and setIwbState is passed on.
      return getAccessInfoOfLoio(user, loioCl, loioId, true, setIwbState);
}

private KwIOAccessInfo getAccessInfoOfLoio(String user, String loioCl, String loioId,
      boolean showAttributes, boolean setIwbState)
      throws GeneralSecurityException {
    // Checks activity "03", reads the access info and adds a download URL only for classes that
    // are neither structures nor directories.
    KwUser kwUser = (KwUser)userTable.get(user);
    KwIOAccessInfo info = null;

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try { 
      if (hasAuthority( lPoolName, jcoClient, loioCl, loioId, "03", kwUser) == false) {
        throw new GeneralSecurityException("Access denied.");
      }

      info = KwGetData.getAccessInfoOfLoio( lPoolName, jcoClient, kwUser, loioCl, loioId, setIwbState);
   if (info != null && !objectClass.isStruct( loioCl, jcoClient, lPoolName) && !objectClass.isDirectory(loioCl, jcoClient, lPoolName)) {
        if (showAttributes) {
           KwGetData.addDownloadUrl1( lPoolName, jcoClient, kwUser, loioCl, loioId, info, setIwbState);
        } else {
           KwGetData.addDownloadUrl( lPoolName, jcoClient, kwUser, loioCl, loioId, info);
        }
      }

    } finally {
        releaseJcoClient(jcoClient);
    }

    return info;
}


public boolean hasEditAuthority(String objCl, String objId, String user) throws LoginException {
    // Checks activity "02" on the user's client.
    boolean result = false;
    KwUser kwUser = (KwUser)userTable.get(user);

    if ( kwUser == null) {
        throw new NullPointerException( "no user " + user + " found!");
    }
    JCO.Client jcoClient = getJcoClient( kwUser);
    String lPoolName = getLangPoolName(kwUser);

    try {
        result = hasAuthority( lPoolName, jcoClient, objCl, objId, "02", kwUser);
    } finally {
        releaseJcoClient(jcoClient);
    }
    return result;
} 


/** 
 * Method checks, if the activity is allowed for the object
 * 
 * @param objCl			object class
 * @param objId			object id
 * @param activity			activity to check for the object
 * 
 * @return					true if the activity is allowed, otherwise false
 * 
 * */  
public boolean hasAuthority( String pPoolName, JCO.Client jcoClient, String objCl, String objId, String activity, KwUser kwUser) {
    // An area open without login grants every activity; otherwise the backend decides, and a
    // GeneralSecurityException from either step counts as denied.
    boolean result = false;
    
    try {
        // getAreaName borrows its own default-pool client while the caller's client stays held.
        if (isAreaWithoutLogin(getAreaName(objCl)) == true) {
                result = true;
        } else {                  
            result = KwGetData.hasAuthority( pPoolName, jcoClient, objCl, objId, activity, kwUser);
        }
    } catch (GeneralSecurityException gse) {
          // ignored, access is denied
    }

    return result;
}
  
  /**
   *  clears the cache for strucs and nodes  
   */
  public void clearCache() {
 
      // Structures and nodes are cleared, each user's open-structure cache is emptied and the
      // cached JCo function templates are dropped; users stay registered.
      if ( strucCache != null)    
          strucCache.clear( nodeMan);
      
      if ( userTable != null) {
          KwUser user = null;
          Map.Entry entry = null;
          Set entrySet = userTable.entrySet();
          Iterator it = entrySet.iterator();
          while( it.hasNext()) {
              entry = (Map.Entry) it.next();
              user = (KwUser)entry.getValue();
              if ( user != null) { 
                  
                  user.clearOpenStructCache();
              }
          }
          
      }    
      
      XmlR3Func.clearJcoFunctionTemplates();
  }
  
 
  /**
  *  loads the entry-structure of the context
  **/
  private void loadEntryStruct( KwUser kwUser )
    throws GeneralSecurityException {
  // Reads the entry object, checks activity "03" on it, loads the entry structure and caches it
  // for the user's context.
  KwInfoObject entryObj = null;
  KwNavigation topLevelNode = null;
  JCO.Client jcoClient = null;
 
      // Identify the entry and the entry structure 
      jcoClient = getJcoClient( kwUser);	
      String lPoolName = getLangPoolName(kwUser);
      try {
	    entryObj = KwGetData.getEntryStrucInfoObject( lPoolName, jcoClient);
		
	    if ( !hasAuthority( lPoolName, jcoClient, entryObj.getObjClass(), entryObj.getObjId(), "03", kwUser)) {
              throw new GeneralSecurityException("Access denied.");
            }
            
	    topLevelNode = KwGetData.getEntryStructure( lPoolName, jcoClient, kwUser, nodeMan, objectClass, entryObj);

	    // true marks it as the context's entry structure.
	    strucCache.putKwStruc( kwUser.getContext(), topLevelNode, true);
      } finally {
          releaseJcoClient( jcoClient );
      }		
  }


  /**
   *  cache table statistics
   */
  public Properties getCacheProp() {
      // Empty when the structure cache is missing; otherwise counts of users, contexts and
      // structures.
      Properties prop = new Properties();
  
      if ( strucCache != null) {
          prop.put( "USER", String.valueOf(userTable.size()));
          prop.put( "CONTEXT", String.valueOf(strucCache.getSize()));
          prop.put( "STRUCTURE", String.valueOf(strucCache.getNumberOfStruct()));
      }
  
      return prop;
  }

  /**
   *  cache table statistics, as String 
   */
  public String getCacheQuery() {
      // Example: 3 users, 2 contexts and 5 structures give "&USER=3&CONTEXT=2&STRUCTURE=5".
      return
      "&USER="+String.valueOf(userTable.size())+
      "&CONTEXT="+String.valueOf(strucCache.getSize())+
      "&STRUCTURE="+String.valueOf(strucCache.getNumberOfStruct());
  }  

}
