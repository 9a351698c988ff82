/*
 * Hosts a DialPadFragment inside a generic dialog container layout, so the same dial pad serves as
 * a screen and as a dialog.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

/**
 * The dial pad in a dialog.
 */
public class DialPadDialogFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_container, container, false);
        // Only on first creation: after recreation the child fragment manager restores the dial
        // pad it already holds, along with its typed number.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.dialog_content, new DialPadFragment(), DialPadFragment.TAG)
                    .commit();
        }
        return view;
    }
}
