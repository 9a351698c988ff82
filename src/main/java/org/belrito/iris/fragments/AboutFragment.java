/*
 * Shows the branded info page as the whole screen. The view is a WebView built in code rather than
 * inflated, and the branding helper fills it. The toolbar title comes from getTitleRes through the
 * base screen.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.cisco.webexcalling.R;

import org.belrito.iris.util.BrandingHelper;

/**
 * The info page with the branded logo.
 */
public class AboutFragment extends BaseFragment {

    public static final String TAG = "AboutFragment";

    @Override
    protected int getTitleRes() {
        return R.string.about;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        BrandingHelper.loadInfoPage(webView, requireContext());
        return webView;
    }
}
