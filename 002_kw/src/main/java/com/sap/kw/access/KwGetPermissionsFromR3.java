/*
 * Checks area and folder-group authorizations through KwGetData and caches each answer, so each
 * question goes to the back end once. Answers are kept per user key, then per activity, in
 * separate maps for areas and folder groups, while the folder-to-group mapping is shared by all
 * users. Load methods fill the cache in bulk; has methods answer one question, reading the cache
 * first. Every public method that may reach the back end wraps a JCO client that is borrowed only
 * on first use and released in a finally block.
 */
package com.sap.kw.access;

import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Retrieves authorizations from the back end, caching them locally
 */
public class KwGetPermissionsFromR3 implements KwGetPermissions
{

    private static final String SEPARATOR = "~";

    /**
     * The key joins the TMP_IWB_USER value, the user name and each context key and value with "~".
     * The same user in another context therefore gets a separate cache entry.
     */
    private static String getCacheKey(KwUser user)
    {
        KwContext ctx = user.getContext();
        StringBuffer buf = new StringBuffer();

        buf.append(KwStatics.TMP_IWB_USER);
        buf.append(SEPARATOR);
        buf.append(user.getUserName());

        Properties p = ctx.getContextAsProp();
        // Pairing each name with a value relies on keys() and elements() visiting the table in the
        // same order.
        Enumeration names = p.keys();
        Enumeration values = p.elements();
        while (names.hasMoreElements())
        {
            buf.append(SEPARATOR);
            buf.append(names.nextElement());
            buf.append(SEPARATOR);
            buf.append(values.nextElement());
        }
        return buf.toString();
    }

    /**
     * Maps a folder, keyed by class and id joined with "~", to its folder-group name. It is not
     * keyed by user, so one lookup serves everyone.
     */
    class FolderGroups
    {
        Hashtable ht = new Hashtable();
        boolean exists(String name) { return ht.containsKey(name); }
        void put(KwInfoObject folder, String fg) { ht.put(key(folder), fg); }
        String get(KwInfoObject folder) { return (String)ht.get(key(folder)); }
        String key(KwInfoObject folder)
            { return folder.getObjClass() + SEPARATOR + folder.getObjId(); }
        void clear() { ht.clear(); }
    }

    /**
     * Answers for one activity: a name maps to TRUE (allowed) or FALSE (denied), or is absent if
     * not asked yet.
     */
    class Permissions
    {
        Hashtable ht = new Hashtable();
        boolean exists(String name) { return ht.containsKey(name); }
        void put(String name, Boolean b) { ht.put(name, b); }
        void putAll(Map p) { ht.putAll(p);}
        Boolean get(String name) { return (Boolean)ht.get(name); }
        void clear() { ht.clear(); }
    }

    /**
     * Per-user cache with one Permissions map per activity for areas and another for folder
     * groups. The getters create a map on first use, so they never return null.
     */
    class UserInfo
    {
        Hashtable areaActivities = new Hashtable();
        Hashtable fgrpActivities = new Hashtable();
        Permissions getAreaPermissions(String activity)
        {
            Permissions p = (Permissions)areaActivities.get(activity);
            if(p == null)
            {
                p = new Permissions();
                areaActivities.put(activity, p);
            }
            return p;
        }
        Permissions getFgrpPermissions(String activity)
        {
            Permissions p = (Permissions)fgrpActivities.get(activity);
            if(p == null)
            {
                p = new Permissions();
                fgrpActivities.put(activity, p);
            }
            return p;
        }
        void removePermissions(String activity)
        {
            if(activity == null)
            {
                // if activity is null, we remove all permissions
                areaActivities.clear();
                fgrpActivities.clear();
            }
            else
            {
                areaActivities.remove(activity);
                fgrpActivities.remove(activity);
            }
        }
    }

    /**
     * getClient borrows from KwShell's default pool only on its first call, and release returns
     * the client only if it was borrowed. Calls answered from the cache therefore never touch the
     * pool.
     */
    class JcoClient
    {
        JCO.Client jc = null;
        JcoClient(KwUser user) {}
        JCO.Client getClient()
        {
            if(jc == null)
            {
                jc = KwShell.getJcoClientDefPool();
            }
            return jc;
        }
        void release()
        {
            if(jc != null)
            {
                KwShell.releaseJcoClient(jc);
            }
        }
    }

    private Hashtable userInfos = new Hashtable();
    private FolderGroups folderGroups = new FolderGroups();

    public void init(Properties initParams)
    {
    }

    public void loadPermissionsForAreas(KwUser user, String activity, List areaNames, String poolName)
        throws GeneralSecurityException
    {
        JcoClient jc = new JcoClient(user);
        try
        {
            for(Iterator it = areaNames.iterator(); it.hasNext(); )
            {
                loadPermissionForArea(poolName, jc, user, activity, (String)it.next());
            }
        }
        finally
        {
            jc.release();
        }
    }


    public void loadPermissionsForFolders(KwUser user, String activity, List folders, String poolName)
        throws GeneralSecurityException
    {
        JcoClient jc = new JcoClient(user);
        try
        {
            Permissions permissions = getUserInfo(user).getFgrpPermissions(activity);
            // Used as a set of unknown group names, each preset to TRUE, so folders sharing a
            // group add it once.
            Hashtable toCheck = new Hashtable();
            Iterator it = folders.iterator();
            for(; it.hasNext(); )
            {
                KwInfoObject folder = (KwInfoObject)it.next();
                String fgName = folderGroups.get(folder);
                if(fgName == null)
                {
                    // On a miss the group is fetched and stored. A folder without a group aborts
                    // the whole call with a NullPointerException before any permission check.
                    fgName = KwGetData.getFolderGroup(poolName, jc.getClient(), folder, user.getContext());
                    if(fgName == null)
                    {
                        throw new NullPointerException("KwGetPermissionsFromR3.loadPermissionsForFolders: Folder group not found for " + folder.getObjClass() + " " + folder.getObjId());
                    }
                    folderGroups.put(folder, fgName);
                }
                if(!permissions.exists(fgName))
                {
                    toCheck.put(fgName, Boolean.TRUE);
                }
            }
            if(!toCheck.isEmpty())
            {
                ArrayList list = new ArrayList(toCheck.size());
                for(Enumeration keys = toCheck.keys(); keys.hasMoreElements(); )
                    list.add(keys.nextElement());
                // One call checks all unknown groups; groups it returns lack authority and are set
                // to FALSE, the rest stay TRUE. Example: folders A and B in G1 and C in G2, with
                // G1 cached, give toCheck {G2=TRUE}; a result of [G2] stores G2=FALSE.
                List noAuthority = KwGetData.checkFolderGroupsPermissions(
                    poolName, jc.getClient(), list, activity, user);
                for(it = noAuthority.iterator(); it.hasNext(); )
                    toCheck.put(it.next(), Boolean.FALSE);
                permissions.putAll(toCheck);
            }
        }
        finally
        {
            jc.release();
        }
    }

    public void removePermissions(KwUser user, String activity)
    {
        getUserInfo(user).removePermissions(activity);
    }


    public int hasPermissionForArea(KwUser user, String activity, String areaName, String poolName)
        throws GeneralSecurityException
    {
        JcoClient jc = new JcoClient(user);
        try
        {
            return loadPermissionForArea(poolName, jc, user, activity, areaName);
        }
        finally
        {
            jc.release();
        }
    }

    public int hasPermissionForFolder(KwUser user, String activity, KwInfoObject folder, String poolName)
        throws GeneralSecurityException
    {
        JcoClient jc = new JcoClient(user);
        Boolean b;
        try
        {
            Permissions permissions = getUserInfo(user).getFgrpPermissions(activity);
            String fgName = folderGroups.get(folder);
            if(fgName == null)
            {
                fgName = KwGetData.getFolderGroup(poolName, jc.getClient(), folder, user.getContext());
                if(fgName == null)
                {
                    throw new NullPointerException("KwGetPermissionsFromR3.hasPermissionForFolder: Folder group not found for " + folder.getObjClass() + " " + folder.getObjId());
                }
                folderGroups.put(folder, fgName);
            }
            b = permissions.get(fgName);
            if(b == null)
            {
                List noAuthority = KwGetData.checkFolderGroupsPermissions(
                    poolName, jc.getClient(), Arrays.asList(new String[] { fgName }), activity, user);
                // An empty denied list means the single group is allowed; the answer is cached
                // either way.
                b = noAuthority.isEmpty() ? Boolean.TRUE : Boolean.FALSE;
                permissions.put(fgName, b);
            }
        }
        finally
        {
            jc.release();
        }
        // b is set on every path that reaches here, either from the cache or from the fresh check.
        return b.booleanValue() ? ALLOWED : NOFOLDERPERMISSION;
    }

    /**
     * Returns the cached area answer, or asks the back end once and stores it. TRUE maps to
     * ALLOWED and FALSE to NOAREAPERMISSION.
     */
    private int loadPermissionForArea(String poolName, JcoClient jc, KwUser user, String activity, String areaName)
        throws GeneralSecurityException
    {
        Permissions permissions = getUserInfo(user).getAreaPermissions(activity);
        Boolean b = permissions.get(areaName);
        if(b == null)
        {
            b = KwGetData.checkAreaPermission(poolName, jc.getClient(), areaName, activity, user);
            permissions.put(areaName, b);
        }
        return b.booleanValue() ? ALLOWED : NOAREAPERMISSION;
    }

    /**
     * Creates an empty cache on a user key's first use, so callers always get one.
     */
    private UserInfo getUserInfo(KwUser user)
    {
        String cacheKey = getCacheKey(user);
        UserInfo ui = (UserInfo)userInfos.get(cacheKey);
        if(ui == null)
        {
            ui = new UserInfo();
            userInfos.put(cacheKey, ui);
        }
        return ui;
    }
}
