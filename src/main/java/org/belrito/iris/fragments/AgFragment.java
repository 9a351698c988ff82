/*
 * Gives side menu item 1033 a blank page: a plain FrameLayout built in code and tinted with the
 * branded content background color. It sets no title, so the base screen leaves the toolbar title
 * unchanged.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * The screen of side menu item 1033; an empty page.
 */
public class AgFragment extends BaseFragment {

    public static final String TAG = "AgFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(requireContext());
        view.setBackgroundColor(BrandingHelper.resolveColor(requireContext(), R.color.ContentBackground));
        return view;
    }
}
