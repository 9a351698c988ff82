/*
 * Stand-in for the maker's common library: switches for optional parts of the library. The
 * contacts content observer is on when the app may read contacts, the same condition under
 * which the app registers it.
 */
package com.belrito.android.common.flags;

import com.belrito.android.common.permission.PermissionHelper;

public class ConfigFlags {

    public static boolean isContentObserverEnabled() {
        return PermissionHelper.hasContactsPermission();
    }
}
