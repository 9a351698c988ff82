/*
 * Opens the update-password page through the home screen; passing any other activity makes the
 * cast throw ClassCastException.
 */
package org.belrito.iris.util;

import android.app.Activity;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * Takes the user to the update-password page.
 */
public class PasswordResetHelper {

    public static void launch(Activity activity) {
        ((HomeScreenActivity) activity).showUpdatePassword();
    }
}
