/*
 * Checks the build tags first and then each listed path in order, returning true at the first hit
 * and false only when nothing matches.
 */
package org.belrito.iris.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, or an su binary (or the
 * Superuser app) in one of the places rooting tools put it.
 */
public class RootDetector {
    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // exists() is also false for a path the app is not allowed to read, so such a file
            // counts as absent.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
