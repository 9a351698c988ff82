/*
 * Hosts tablet screens in a full-screen, untitled dialog, and each screen is shown in its child
 * fragment manager. The first view creation, and any later updateArguments call, run show. show
 * reads fragmentId and hands the child manager to the matching home screen method; only call
 * control settings is built here directly. The dialog catches back: with child entries on the
 * stack it calls the home screen's navigateBack, otherwise the dialog closes as usual.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.cisco.webexcalling.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact;

/**
 * On tablets, the dialog the home screen opens screens in. Its arguments' "fragmentId" names the
 * screen: a side menu id, or 2001 participants, 2002 dial pad, 2003 new call, 2004 call history, 2005 Anywhere,
 * 2006 call control settings, 2010 contact profile, 2011 native contact, 2012 conference
 * participants. Without one, the screens the home screen saved are put back. Back goes back
 * through the screens in the dialog.
 */
public class CommonDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Example: one pushed screen gives a count of 1, so back navigates; with none,
                // back dismisses the dialog.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    ((HomeScreenActivity) requireActivity()).navigateBack(true);
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_frame, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped on recreation, where the child manager restores its own fragments, so screens
        // are not added twice.
        if (savedInstanceState == null) {
            show(getArguments());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Set in onStart, once the dialog window exists, to fill the screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void updateArguments(Bundle bundle) {
        // Lets the home screen show another screen in a dialog that is already open.
        show(bundle);
    }

    private void show(Bundle args) {
        HomeScreenActivity home = (HomeScreenActivity) requireActivity();
        FragmentManager fragmentManager = getChildFragmentManager();
        // No arguments and no fragmentId both give -1.
        int fragmentId = args != null ? args.getInt("fragmentId", -1) : -1;
        switch (fragmentId) {
            case -1:
                home.restoreBackStackFragments(fragmentManager);
                break;
            case 2001:
                // Unchecked cast: participantList must hold an ArrayList of Contact.
                home.launchGroupMemberList((ArrayList<Contact>) args.getSerializable("participantList"), fragmentManager);
                break;
            case 2002:
                home.showDialPad(args, fragmentManager);
                break;
            case 2003:
                home.showNewCallFragment(args, fragmentManager);
                break;
            case 2004:
                home.showCallHistory(args, fragmentManager);
                break;
            case 2005:
                home.showAnywhereFragment(args, fragmentManager);
                break;
            case 2006:
                CallControlSettingsFragment settingsFragment = new CallControlSettingsFragment();
                settingsFragment.setArguments(args);
                // Replaced into content_frame and added to the back stack under its tag, so back
                // returns to the previous screen in the dialog.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, settingsFragment, CallControlSettingsFragment.TAG)
                        .addToBackStack(CallControlSettingsFragment.TAG)
                        .commitAllowingStateLoss();
                break;
            case 2010:
                home.showContactProfileFragment(args, fragmentManager);
                break;
            case 2011:
                home.showNativeContactDetails(args, fragmentManager);
                break;
            case 2012:
                home.showConferenceParticipants(args, fragmentManager);
                break;
            default:
                // Any other id is taken as a side menu id. args is never null here, because null
                // arguments map to -1.
                home.openMenuDestination(args.getInt("position", -1), fragmentId, fragmentManager, null);
                break;
        }
    }
}
