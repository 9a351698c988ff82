/*
 * Hosts the landing page of a web deployment in a WebView with a progress bar. The landing link is
 * kept in landingLink. loadLandingPage loads its URL directly or, when the URL holds "%("
 * placeholders, asks HomeScreenActivity to fill them; the result arrives through loadUrl. loadUrl
 * parks a URL in pendingUrl while there is no view, and onViewCreated then loads either that URL
 * or the landing page. The WebViewClient records the last finished page in loaded and loadedUrl,
 * and reload uses these to choose between reloading the page and starting over.
 */
package org.belrito.iris.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtils;

/**
 * The landing web page of a web view deployment. A landing link with user placeholders is built
 * by the home screen, which then hands the finished URL to loadUrl.
 */
public class WebViewFragment extends BaseFragment {

    public static final String TAG = "WebViewFragment";

    private LinkBean.Link landingLink;
    private boolean showLoginWebFragment;
    /**
     * When false, page starts and placeholder fetches leave the progress bar hidden. A finished
     * page always hides it.
     */
    private boolean showProgress = true;
    /**
     * True once any page has finished since the view was created; it is reset together with the
     * view.
     */
    private boolean loaded;
    private String loadedUrl;
    private String pendingUrl;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view, container, false);
        progressBar = view.findViewById(R.id.web_progress);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (showProgress) {
                    setProgressVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page counts as loaded and becomes the loaded URL, including a page
                // reached by following a link.
                loaded = true;
                loadedUrl = url;
                setProgressVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingUrl != null) {
            loadUrl(pendingUrl);
            pendingUrl = null;
        } else {
            loadLandingPage();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
        progressBar = null;
        // A new view starts unloaded, so reload falls back to building the landing page until a
        // page finishes.
        loaded = false;
    }

    /**
     * The link of the landing page; its URL is also stored as the one to start with before the
     * next config arrives.
     */
    public void setLandingPageLink(LinkBean.Link link) {
        landingLink = link;
        // A null link or an empty URL still replaces the held link, but the stored URL stays as it
        // was.
        if (link != null && !TextUtils.isEmpty(link.getUrl())) {
            PreferenceUtils.putString("landing_page_url", link.getUrl());
        }
    }

    public void setLandingLink(LinkBean.Link link) {
        setLandingPageLink(link);
    }

    /**
     * Takes the link without loading it again.
     */
    public void updateLandingLink(LinkBean.Link link) {
        setLandingPageLink(link);
    }

    /**
     * Whether the progress dialog shows while the landing link's user values are fetched.
     */
    public void setShowLoginWebFragment(boolean showLoginWebFragment) {
        this.showLoginWebFragment = showLoginWebFragment;
    }

    public void loadLandingPage() {
        // Nothing is loaded without a link URL, and the progress bar is left as it is.
        if (landingLink == null || TextUtils.isEmpty(landingLink.getUrl())) {
            return;
        }
        // Placeholders need user values that the activity supplies, so the page is loaded later
        // through loadUrl. The cast requires HomeScreenActivity as the host.
        if (landingLink.getUrl().contains("%(")) {
            if (showProgress) {
                setProgressVisibility(View.VISIBLE);
            }
            ((HomeScreenActivity) requireActivity()).fetchContactForWebLink(landingLink, showLoginWebFragment, false);
        } else {
            loadUrl(landingLink.getUrl());
        }
    }

    public void loadUrl(String url) {
        if (webView == null) {
            pendingUrl = url;
        } else {
            webView.loadUrl(url);
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * The configured landing URL, placeholders included.
     */
    public String getLandingUrl() {
        return landingLink != null ? landingLink.getUrl() : null;
    }

    /**
     * Returns the configured landing URL, not the page on screen; getLoadedUrl gives the page on
     * screen.
     */
    public String getCurrentUrl() {
        return getLandingUrl();
    }

    /**
     * The URL of the last page that finished loading.
     */
    public String getLoadedUrl() {
        return loadedUrl;
    }

    /**
     * Loads the page again, or the landing page when nothing has loaded since it was set.
     */
    public void reload() {
        if (webView == null) {
            return;
        }
        // After the view is recreated, loaded is false. A reload then rebuilds the landing page,
        // placeholders included, instead of reloading whatever the WebView holds.
        if (loaded) {
            webView.reload();
        } else {
            loadLandingPage();
        }
    }

    public void reload(int reason) {
        // The reason is only logged; every reason reloads the same way.
        Logger.d(TAG, "reload " + reason);
        reload();
    }

    /**
     * Goes back in the page history; false when there is none.
     */
    public boolean handleBackNavigation() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void onDrawerClosed() {
        if (webView != null) {
            webView.requestFocus();
        }
    }

    /**
     * The session answers again: a landing page that could not be built before is built now.
     */
    public void onPresenceUpdated() {
        // Only a WebView that shows no URL yet is filled, so a page already on screen is not
        // replaced.
        if (webView != null && TextUtils.isEmpty(webView.getUrl())) {
            loadLandingPage();
        }
    }

    public void showProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }
}
