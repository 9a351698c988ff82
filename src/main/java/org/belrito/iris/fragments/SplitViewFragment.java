/*
 * Full-screen dialog that hosts messaging screens in its child manager. With "fragmentId" 2008,
 * the home activity shows the message list in the child manager, and the bundle under "details"
 * becomes a conversation. Otherwise the whole bundle becomes the conversation. Other code can push
 * new arguments, ask which child tags are present or visible, and clear all children.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * On tablets whose landing page is not messaging, the dialog that shows messaging: the message
 * list beside a conversation. "fragmentId" 2008 shows the list, with the conversation of the
 * "details" bundle if there is one; 2009 shows the conversation of the arguments themselves.
 */
public class SplitViewFragment extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, and no theme change since 0 is passed.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.split_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation; after recreation the child manager restores the children itself.
        if (savedInstanceState == null && getArguments() != null) {
            show(getArguments());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Done in onStart because the dialog's window is available by then; it stretches the
            // dialog to fill the screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Runs the same path as first creation, so a new conversation replaces the one in the content
     * frame.
     */
    public void updateArguments(Bundle bundle) {
        show(bundle);
    }

    private void show(Bundle args) {
        Bundle details = args;
        // Only 2008 shows the list; a 2008 bundle with no "details" leaves only the list.
        if (args.getInt("fragmentId", -1) == 2008) {
            ((HomeScreenActivity) requireActivity()).showMessages(args, getChildFragmentManager());
            details = args.getBundle("details");
        }
        // The conversation goes in directly: through the home screen it would come back here.
        if (details != null) {
            MainFragment mainFragment = new MainFragment();
            // The details bundle itself becomes the conversation's arguments.
            mainFragment.setArguments(details);
            // Replacing by tag keeps a single conversation. A state-loss commit still goes through
            // after the state is saved, but the change may not survive recreation.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mainFragment, MainFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Looks only among this dialog's children, not the activity's fragments.
     */
    public boolean hasFragment(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag) != null;
    }

    public boolean isFragmentHidden(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        // Counts a missing fragment as hidden as well.
        return fragment == null || !fragment.isVisible();
    }

    /**
     * Removes the screens shown in the dialog.
     */
    public void clearContent() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removes every child, the list and the conversation alike, in one transaction.
        for (Fragment fragment : fragmentManager.getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
    }
}
