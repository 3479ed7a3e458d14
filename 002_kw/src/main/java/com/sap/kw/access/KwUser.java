package com.sap.kw.access;

import com.sap.kw.kpro.PhioAccess;
import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * The class provides for one user an open structure cache and additional
 * attributes for internal management.
 * <p> Attention: this class is not intended to be used for other than internal
 * usage.
 */
public class KwUser extends KwStatics{ 
  /**
   * userContext of the session (client)
   */
  private KwContext userContext;
  /**
   * Container that transports all properties used e.g. for jdbc connection
   */
  private Properties connProps;
  /**
   * current user
   */
  private String user;
  /**
   * a KwNaviTreeCache for every opened structure
   */
  private Hashtable openStrucsCache;
  /**
   * time a display of an open list was cached
   */
  private long olCacheTime;
  
  /** DWP PhioAccess */
  private PhioAccess			phioAccess = null;
  
  /** Creates a user whose context uses the given JCo client.
   ** @param user the user's name
   ** @param jcoClient
   ** @param poolName
   ** @param openListCacheTime
   */
  public KwUser( String user, JCO.Client jcoClient, String poolName, long openListCacheTime) throws GeneralSecurityException {
    // Only this constructor needs a JCo client; the attribute constructor builds its context
    // without one.
    if( jcoClient == null ) throw new NullPointerException( "Class KwUser, contructor: JCO client is null!" );
    this.user = user;
    this.userContext = new KwContext( poolName, jcoClient, user, null );
    // Open-list cache times below 5 are raised to 5.
    if( openListCacheTime < 5L )
      this.olCacheTime = 5L;
    else this.olCacheTime = openListCacheTime;
    this.openStrucsCache = new Hashtable(5);
    this.connProps = null;
  }

  /** Creates a user whose context is built from the given attributes.
   ** @param user the user's name
   */
  public KwUser( String user, String language, String release,
                 String iwb_industry, String iwb_country, String tmpIwbTask, long openListCacheTime ) {
    this.user = user;
    this.userContext = new KwContext( language, release, iwb_industry, iwb_country, tmpIwbTask );
    if( openListCacheTime < 5L )
      this.olCacheTime = 5L;
    else this.olCacheTime = openListCacheTime;
    this.openStrucsCache = new Hashtable(5);
    this.connProps = null;
  }
  
  /**
   * @return phioAccess
   */
  public PhioAccess getPhioAccess()
  {
	  return this.phioAccess;
  }
  
  /**
   * @param phioAccess Der phioAccess, der gesetzt werden soll.
   */
  public void setPhioAccess(PhioAccess phioAccess)
  {
	  this.phioAccess = phioAccess;
  }


  /**
   * Return the user name
   */
  public String getUserName() { return this.user; }
  
  /**
   * Return the actual context of the user.
   *
   * @return KwContext
   */
  public KwContext getContext() {
    return this.userContext;
  }

  /**
   * Sets a new context with new attributes for language, release, industry
   * and country to the user and removes also all cached open objects.
   *
   * @param language
   */
  public void setNewContext( String language, String release,
                             String iwb_industry, String iwb_country, String tmpIwbTask ) {
    this.userContext.setNewContext( language, release, iwb_industry,
                                    iwb_country, tmpIwbTask );
    // A new context starts with an empty open-structure cache and no PhioAccess, since both belong
    // to the previous context.
    this.openStrucsCache = new Hashtable(5);
    this.phioAccess = null;
  }

  /**
   * Sets a new context to the user and removes also all cached open objects.
   *
   * @param kwNewContext
   */
  public void setNewContext( KwContext kwNewContext ) {
    this.userContext = kwNewContext;
    this.openStrucsCache = new Hashtable(5);
    this.phioAccess = null;
  }

  /**
   * Adds the Properties connProps to the actual user.
   */
  public void addConnProps( Properties connProps ) {
    this.connProps = connProps;
  }

  /**
   * Gets the Properties connProps to the actual user.
   */
  public Properties getConnProps() {
    return this.connProps;
  }
  
  /** Adds the given children into the cache for an open node/structure.
   ** @param node which will be opened
   ** @param children to be added
   */
  public void open( KwNavigation kwStruc, KwNavigation kwNode, boolean isStruct, List children ) throws java.security.GeneralSecurityException {
    List openKwNav = null;
    KwNaviTree    kwNavTree = null;
    String objId = kwNode.getObjId();
    KwNaviTreeCache kwNavTreeCache = null;
    
    int i = 0, numOfChildren, j, size;
    int depth = 0, insPos = -1;
    boolean onceIns = false;
    /*
     * the list of children is just or was before inserted
     * into the open structure cache (displayed)
     * depth of children is the actual depth plus one
     */
    kwNavTreeCache = (KwNaviTreeCache)this.openStrucsCache.get( kwStruc.getObjId() );
    if( kwNavTreeCache == null ) {
      // such a structure still hasn't been inserted into open structure cache so far
      openKwNav = new ArrayList(100);
      openKwNav.add( new KwNaviTree( kwStruc.getObjClass(), objId, kwStruc.getObjClassOfFolder(), kwStruc.getObjIdOfFolder(), kwStruc.getSeqNumber(), depth, true, isStruct, kwStruc.hasChildren() ) );
      numOfChildren = children.size();
      depth++;
      for( i=0; i<numOfChildren; i++ ) {
        KwNavigation child = (KwNavigation)children.get( i );
        openKwNav.add( new KwNaviTree( child.getObjClass(), child.getObjId(), child.getObjClassOfFolder(), child.getObjIdOfFolder(), child.getSeqNumber(), depth, false, KwShell.isStruct( child.getObjClass() ), child.hasChildren() ) );
      }
      kwNavTreeCache = new KwNaviTreeCache( openKwNav );
      this.openStrucsCache.put( kwStruc.getObjId(), kwNavTreeCache );
    } else {
      openKwNav = kwNavTreeCache.getKwNaviTree();
      // The loop ends as soon as the node is found and expanded; the outer index is shared with
      // the insertion code.
      for( i=0, size = openKwNav.size(); i<size && insPos<0; i++ ) {
        // insert it only then the actual node was inserted before
        // into the open structure cache (displayed by the UI)
        kwNavTree = (KwNaviTree)openKwNav.get( i );
        // Nodes are matched by sequence number, not by objId.
        if( kwNavTree.getSeqNum() == kwNode.getSeqNumber() ) {
          onceIns = true;
          if( !kwNavTree.isOpen() ) {
            // node is not already open
            depth = kwNavTree.getDepth()+1;  // children depth
            kwNavTree.open();                // node is now open
            // insert the children behind the opened node
            for( i++, numOfChildren = children.size(), j=0; j < numOfChildren; j++ ) {
              KwNavigation child = (KwNavigation)children.get( j );
              openKwNav.add( i+j, new KwNaviTree( child.getObjClass(), child.getObjId(),
              									  child.getObjClassOfFolder(), child.getObjIdOfFolder(),
              									  child.getSeqNumber(), depth, false,
              									  KwShell.isStruct( child.getObjClass() ), child.hasChildren() ) );
            }
            // Skips over the inserted children so the scan resumes after them, and size is
            // refreshed because the list has grown.
            i += j;             // scroll behind children
            size = openKwNav.size();
          }
        }
      }
      // A node with sequence number 0 or less that is not in the tree is ignored; a positive one
      // that is missing throws.
      if( !onceIns && kwNode.getSeqNumber() > 0 ) {
        throw new NullPointerException( "No position found for node " + kwNode.getObjId() );
      }
    }
  }

  /**
   * Removes the opened structure or subelements of the structure kwStruc
   * from the open structure cache.
   */
  public void close( KwNavigation kwStruc, KwNavigation kwNode ) {
    String       objId;
    List         openKwNav = null;
    int          i, j, size;
    int          depth = 0, actDepth = -1, delPos = -1;

    if( kwStruc == null ) throw new NullPointerException ("KwUser, open strucObjId is null");
    KwNaviTreeCache kwNavTreeCache = (KwNaviTreeCache)this.openStrucsCache.get( kwStruc.getObjId() );
    if( kwNavTreeCache == null ) throw new NullPointerException ("KwUser, no open structure for strucObjId " + kwStruc.getObjId() );
    if( kwNode == null ) {
      // close whole structure
      this.openStrucsCache.remove( kwStruc.getObjId() );
    } else {
      // close only substructure/cluster from concrete structure
      openKwNav = kwNavTreeCache.getKwNaviTree();
      objId = kwNode.getObjId();
      for( i=0, size = openKwNav.size(); i<size && delPos<0; i++ ) {
        KwNaviTree kwNavTree = (KwNaviTree)openKwNav.get( i );
        String openNavElem = kwNavTree.getObjId();
        if( ( openNavElem.equals( objId ) ) && kwNavTree.isOpen() ) {
          // remove all subelements
          depth = kwNavTree.getDepth();
          kwNavTree.close(); // element closed
          // Because the list is in display order, the descendants are the entries right after the
          // node that are deeper than it; the first entry at the same depth or shallower ends the
          // subtree.
          for( j=i+1; j<size; ) {
            kwNavTree = (KwNaviTree)openKwNav.get( j );            
            actDepth = kwNavTree.getDepth();
            if( actDepth > depth ) {
              openKwNav.remove( j );
              size = openKwNav.size(); // element removed
            } else break;
          }
        }
      }
    }
  }

  /**
   * Returns the cached list itself, not a copy, so changes through it affect later open and close
   * calls.
   */
  List getKwNaviTreeList( KwNavigation kwStruc ) {
    if( kwStruc == null ) throw new NullPointerException ("KwUser, open strucObjId is null");
    KwNaviTreeCache kwNavTreeCache = (KwNaviTreeCache)this.openStrucsCache.get( kwStruc.getObjId() );
    if( kwNavTreeCache == null ) throw new NullPointerException ("KwUser, no open structure for strucObjId " + kwStruc.getObjId() );
    return kwNavTreeCache.getKwNaviTree();
  }
  
  /** 
   ** Checks whether the <code>objId</code> is in the open structure <code>strucObjId</code> and
   ** return the status isOpen of the <code>objId</code>.
   ** @param strucObjId of open structure
   ** @param objId the key of node
   */
  public boolean isOpened( String strucObjId, String objId ) {
    List openKwNav = null;
    int i, size;
    boolean isOpen = false;
    if( strucObjId == null ) throw new NullPointerException ("KwUser, open strucObjId is null");
    KwNaviTreeCache kwNavTreeCache = (KwNaviTreeCache)this.openStrucsCache.get( strucObjId );
    if( kwNavTreeCache == null ) throw new NullPointerException ("KwUser, no open structure for strucObjId "+strucObjId );
    if( objId == null ) throw new NullPointerException ("KwUser, objId is null");
    openKwNav = kwNavTreeCache.getKwNaviTree();
    for( i=0, size = openKwNav.size(); i<size && !isOpen; i++ ) {
      KwNaviTree kwNavTree = (KwNaviTree)openKwNav.get( i );
      String openNavElem = kwNavTree.getObjId();
      if( openNavElem.equals( objId  ) ) {
          isOpen = kwNavTree.isOpen();
      }
    }
    return isOpen;
  }
  
  /** Clears the whole open structure cache for the actual user (session).
   */
  public void clearOpenStructCache() {
    this.openStrucsCache.clear();
  }
}
