/*
 * Does all its work in onCreate and then removes itself, so it never shows a view. Without a
 * stored own number it hands over to the phone number screen. With one, it passes the number to
 * the call settings. Only when the arguments ask for login does it also register, inside the
 * manager's begin and end calls.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.BworksManager;
import org.belrito.iris.managers.SessionHelper;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Sets up the calling platform with the user's own number, without a view of its own, and goes
 * away. With "onLogin" the number is also registered there; without a stored number the user is
 * asked for it (the phone number screen then registers it).
 */
public class AutoConfigFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = PreferenceUtils.getOwnPhoneNumber(null);
        if (TextUtils.isEmpty(number)) {
            ((HomeScreenActivity) requireActivity()).showPhoneNumberScreen();
        } else {
            CallSettings.getInstance().setOwnPhoneNumber(number);
            if (getArguments() != null && getArguments().getBoolean("onLogin", false)) {
                BworksManager.getInstance().begin();
                SessionHelper.register(requireContext());
                BworksManager.getInstance().end();
            }
        }
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
