/*
 * Hosts a dial pad for a new call, transfer or conference. Its layout is a frame, and the home
 * activity puts the dial pad into this fragment's child manager.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The panel for a new call, a transfer or a conference ("type" 1, 2 or 3): a dial pad for that
 * kind of call.
 */
public class RightPanelFragment extends BaseFragment {

    public static final String TAG = "RightPanelFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives the home activity a frame to fill; the dial pad lives in this fragment's children.
        return inflater.inflate(R.layout.dialog_frame, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation; after recreation the child manager restores the dial pad itself,
        // so adding it again would stack a second one.
        if (savedInstanceState == null) {
            // Call type 1 is a voice call.
            ((HomeScreenActivity) requireActivity()).showDialpadFragment(requireArguments().getInt("type"), 1,
                    getChildFragmentManager());
        }
    }
}
