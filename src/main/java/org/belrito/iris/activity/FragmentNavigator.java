/*
 * Wraps one FragmentManager and one container id. navigateTo swaps the container's fragment with
 * slide animations and records the change on the back stack. showDialog adds a dialog fragment to
 * this manager or to another one. The reset flag is only stored here, and callers check canReset
 * before acting on it.
 */
package org.belrito.iris.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.webexcalling.R;

/**
 * Puts screens into an activity's container and shows dialogs. A reset to the landing page that
 * could not run because the state was already saved is remembered until it can.
 */
public class FragmentNavigator {

    private final FragmentManager fragmentManager;
    private final int containerId;
    /**
     * Set and cleared by callers, typically when canReset was false; nothing in this class acts on
     * it.
     */
    private boolean resetPending;

    public FragmentNavigator(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Replaces the container with the fragment and puts it on the back stack under its tag, so
     * Back returns to the previous screen.
     */
    public void navigateTo(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first pair plays going forward; the last two play when the entry is popped, so Back
        // slides the other way.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(containerId, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        // Allowing state loss means a navigation after onSaveInstanceState is committed instead of
        // throwing, though the change may not survive the activity being recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        showDialog(dialogFragment, fragmentManager, tag);
    }

    /**
     * Adds the dialog to the given manager, e.g. a fragment's child manager.
     */
    public void showDialog(DialogFragment dialogFragment, FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // Added without a container, so the DialogFragment shows itself as a dialog; it is not put
        // on the back stack.
        fragmentTransaction.add(dialogFragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The back stack can be reset only before the activity's state is saved.
     */
    public boolean canReset() {
        return !fragmentManager.isStateSaved();
    }

    public boolean isResetPending() {
        return resetPending;
    }

    public void setResetPending(boolean resetPending) {
        this.resetPending = resetPending;
    }
}
