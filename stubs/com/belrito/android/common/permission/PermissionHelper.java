/*
 * Stand-in for the maker's common library: asks Android whether the app holds a runtime
 * permission. The library does not know the app, so the app hands it its context once, at start
 * (PermissionHelper.init(context), e.g. in Application.onCreate).
 */
package com.belrito.android.common.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean hasContactsPermission() {
        if (appContext == null) {
            throw new IllegalStateException("PermissionHelper.init(Context) was not called");
        }
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
