/*
 * Runs a task at once when fine location is granted. Otherwise it adds a headless
 * PermissionRequest fragment that asks for the permission and runs the task only if the first
 * result is granted. The fragment removes itself after any answer, so on denial the task is
 * dropped.
 */
package org.belrito.iris.managers;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Runs location work once the app holds the location permission, asking for it first if needed.
 */
public class LocationHelper {
    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    public static void runWithPermission(FragmentActivity activity, Runnable task) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            task.run();
            return;
        }
        PermissionRequest request = new PermissionRequest();
        request.task = task;
        // commitNowAllowingStateLoss attaches the fragment synchronously, which requestPermissions
        // on the next line needs. Allowing state loss lets this run even after
        // onSaveInstanceState.
        activity.getSupportFragmentManager().beginTransaction().add(request, "LocationPermission").commitNowAllowingStateLoss();
        request.requestPermissions(new String[]{PERMISSION}, 1);
    }

    /**
     * A fragment without a view that receives the answer to the permission request.
     */
    public static class PermissionRequest extends Fragment {
        /**
         * Not saved with the fragment's state; the null check in onRequestPermissionsResult covers
         * a fragment that has no task.
         */
        private Runnable task;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && task != null) {
                task.run();
            }
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
