/*
 * Shows a web link full screen as a dialog without a title, holding a WebView. When the view is
 * created, it either loads a URL that arrived earlier or asks HomeScreenActivity to build the
 * link's URL, which comes back through loadUrl or loadCswUrl. A URL that arrives while no view
 * exists is parked in pendingUrl. Closing the dialog reports the link to the callback.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.listeners.WebLinkCallback;

/**
 * A configured web link shown over the whole screen. The home screen puts the user's values into
 * the link's URL and hands the result back to loadUrl ("main" links) or loadCswUrl ("csw" links).
 */
public class WebLinkFragment extends BaseDialogFragment {

    public static final String TAG = "WebLinkFragment";

    private LinkBean.Link link;
    private WebLinkCallback callback;
    /**
     * A URL handed in before the view exists, or after it was destroyed. It is loaded once
     * onViewCreated runs.
     */
    private String pendingUrl;
    private WebView webView;

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public void setCallback(WebLinkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, and the app's theme is used instead of a dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view, container, false);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Pages the link leads to open here too, not in the browser.
        webView.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingUrl != null) {
            loadUrl(pendingUrl);
            pendingUrl = null;
        } else if (link != null) {
            ((HomeScreenActivity) requireActivity()).fetchContactForWebLink(link, true, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view makes a later loadUrl park its URL instead of loading it into a
        // destroyed WebView.
        webView = null;
    }

    public void loadUrl(String url) {
        if (webView == null) {
            pendingUrl = url;
        } else {
            webView.loadUrl(url);
        }
    }

    public void loadCswUrl(String url) {
        loadUrl(url);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called on every dismissal, with the link that was set, which may be null.
        if (callback != null) {
            callback.onWebLinkClosed(link);
        }
    }
}
