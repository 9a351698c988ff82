/*
 * Checks the Data Saver status once. When it applies to this app, it shows a dialog whose positive
 * button opens the app's own data restriction settings.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.cisco.webexcalling.R;

/**
 * Tells the user when background data is restricted for the app (Data Saver), which delays
 * messages and calls, and offers the setting that lifts it.
 */
public class BackgroundRestrictionChecker {

    public static void check(Activity activity) {
        // getRestrictBackgroundStatus exists from Android N (API level 24) on, and a finishing
        // activity cannot show a dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || activity.isFinishing()) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the enabled status prompts. An app exempted from Data Saver, or a device with Data
        // Saver off, stays silent.
        if (manager == null || manager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.background_data_restricted)
                .setPositiveButton(R.string.settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
