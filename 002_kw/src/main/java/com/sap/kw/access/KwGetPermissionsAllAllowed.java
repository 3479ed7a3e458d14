/*
 * Permission strategy that grants everything: both checks return ALLOWED for any input. Init, load
 * and remove do nothing, because no state is kept.
 */
package com.sap.kw.access;

import java.util.List;
import java.util.Properties;

public class KwGetPermissionsAllAllowed implements KwGetPermissions
{

    public void init(Properties initParams)
    {
    }


    public void loadPermissionsForAreas(KwUser user, String activity, List areaNames, String poolName)
    {
    }


    public void loadPermissionsForFolders(KwUser user, String activity, List folders, String poolName)
    {
    }


    public void removePermissions(KwUser user, String activity)
    {
    }


    public int hasPermissionForArea(KwUser user, String activity, String areaName, String poolName)
    {
        return ALLOWED;
    }


    public int hasPermissionForFolder(KwUser user, String activity, KwInfoObject folder, String poolName)
    {
        return ALLOWED;
    }
}
