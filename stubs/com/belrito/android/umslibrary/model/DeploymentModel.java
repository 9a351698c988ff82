/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the deployment part of the
 * config: the screen the app lands on and, for a web landing page, its link.
 */
package com.belrito.android.umslibrary.model;

public class DeploymentModel {
    private TargetType targetType;
    private LinkBean.Link landingPageLink;

    public TargetType getTargetType() {
        return targetType;
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }

    /** The app stores the ordinal, so the order stays. */
    public enum TargetType {
        MESSAGING, RECENT_CALLS, WEB_VIEW, DIAL_PAD
    }
}
