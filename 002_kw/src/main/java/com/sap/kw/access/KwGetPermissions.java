package com.sap.kw.access;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;

/**
 * Results are int codes, not booleans, so the caller can tell a denied area from a denied folder.
 */
public interface KwGetPermissions
{
    /**
     * List of folder activities
     */

    // the ids used for the activities
    public static final String CREATE = "01";
    public static final String CHANGE = "02";
    public static final String DISPLAY = "03";
    public static final String DELETE = "06";
    public static final String TRANSPORT = "21";
    public static final String TRANSLATE = "67";

    // Use these constants as return value (instead of boolean value) of the interface functions
    // to have more opportunities to pass different informations
    // (e.g. same result for folder and area permissions)

    // permission granted
    public static final int ALLOWED = 0;

    // no permission for the entire area
    public static final int NOAREAPERMISSION = 1;

    // no permission for corresponding folder
    public static final int NOFOLDERPERMISSION = 2;

    /**
     * initializes the implementation with the given parameters
     */
    public void init(Properties initParams);

    /**
     * loads the information on the provided areas
     */
    public void loadPermissionsForAreas(KwUser user, String activity, List areaNames, String poolName) throws GeneralSecurityException;

    /**
     * loads the information on the provided folders
     */
    public void loadPermissionsForFolders(KwUser user, String activity, List folders, String poolName) throws GeneralSecurityException;

    /**
     * Removes permissions for a user and a specific activity.
     * If activity is null, all permissions for that user will be removed
     */
    void removePermissions(KwUser user, String activity);

    /**
     * returns one of the following return values:
     * ALLOWED, NOAREAPERMISSION
     */
    public int hasPermissionForArea(KwUser user, String activity, String areaName, String poolName)
        throws GeneralSecurityException;

    /**
     * returns one of the following return values:
     * ALLOWED, NOAREAPERMISSION, NOFOLDERPERMISSION
     */
    public int hasPermissionForFolder(KwUser user, String activity, KwInfoObject folder, String poolName)
        throws GeneralSecurityException;
}
