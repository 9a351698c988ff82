/*
 * Stand-in for the maker's emergency-calling (911) check on the telephony platform: emergency
 * calls go out over the device's mobile network, so the check looks at whether the device has
 * telephony and records "emergency-check telephony=<true|false>" with the call controller.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belrito.android.common.calls.controller.CallController;

public class Call911Manager {

    public static void checkEmergencyCalling(Context context) {
        boolean telephony = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        CallController.getInstance().record("emergency-check telephony=" + telephony);
    }
}
