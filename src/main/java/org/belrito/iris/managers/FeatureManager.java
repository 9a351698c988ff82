/*
 * Decides server-dependent features from stored preferences alone. A non-empty URL under
 * ApiClient.SERVER_URL reports the hub as available, with no network or server check.
 */
package org.belrito.iris.managers;

import android.text.TextUtils;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.PreferenceUtils;

/**
 * Features that depend on the messaging server.
 */
public class FeatureManager {
    private static FeatureManager instance;

    public static synchronized FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    /**
     * The shared-content hub lives on the messaging server, so it is there when a server is set.
     */
    public boolean isHubAvailable() {
        // The null default makes a URL that was never set read as empty.
        return !TextUtils.isEmpty(PreferenceUtils.getString(ApiClient.SERVER_URL, null));
    }
}
