/*
 * Adds one row for each enabled support link that has an address, taken from the server config.
 * Tapping a row sends the link to the home activity, either to the web-link screen or to the
 * contact-fetching path, depending on its target.
 */
package org.belrito.iris.fragments;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The configured support links; a tap opens the link as the side menu opens a direct one.
 */
public class SupportLinksFragment extends SettingsPage {

    public static final String TAG = "SupportLinksFragment";

    @Override
    protected int getTitleRes() {
        return R.string.support_links;
    }

    @Override
    protected void addRows() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        LinkBean linkBean = config != null ? config.getLinkBean() : null;
        // No config or no link set leaves only the title.
        if (linkBean == null) {
            return;
        }
        HomeScreenActivity home = getHome();
        for (LinkBean.Link link : linkBean.getLinks()) {
            // Disabled links and links without an address are skipped.
            if (link.isEnabled() && link.getUrl() != null) {
                // The link's name is the label, or its address when it has no name.
                addRow(link.getName() != null ? link.getName() : link.getUrl(), v -> {
                    // "main" and "csw" open in the web link view, any other target in the browser.
                    if ("main".equalsIgnoreCase(link.getTarget()) || "csw".equalsIgnoreCase(link.getTarget())) {
                        home.showWebLinkFragment(link);
                    } else {
                        // The two true flags are passed as they are; their meaning lies in the
                        // home activity.
                        home.fetchContactForWebLink(link, true, true);
                    }
                });
            }
        }
    }
}
