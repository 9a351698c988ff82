/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the deployment config the
 * server sends. Features the config does not mention stay on.
 */
package com.belrito.android.umslibrary.model;

public class ConfigDetailsBean {
    private DeploymentModel deploymentModel;
    private LinkBean linkBean;
    private Integer passwordExpiryWarnBeforeDays;
    private boolean previewUrlSchemeNumberToDialInDialPad;
    private String sipUsername;
    private boolean callPullEnabled = true;
    private boolean callVoipEnabled = true;
    private boolean dialpadDisplayEnabled = true;
    private boolean guestClientEnabled;
    private boolean onlyVoIPCallingModeSupported;
    private boolean phoneNumberEnabled;

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public int getPasswordExpiryWarnBeforeDays(int defaultValue) {
        return passwordExpiryWarnBeforeDays != null ? passwordExpiryWarnBeforeDays : defaultValue;
    }

    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return previewUrlSchemeNumberToDialInDialPad;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public boolean isCallPullEnabled() {
        return callPullEnabled;
    }

    public boolean isCallVoipEnabled() {
        return callVoipEnabled;
    }

    public boolean isDialpadDisplayEnabled() {
        return dialpadDisplayEnabled;
    }

    public boolean isGuestClientEnabled() {
        return guestClientEnabled;
    }

    public boolean isOnlyVoIPCallingModeSupported() {
        return onlyVoIPCallingModeSupported;
    }

    public boolean isPhoneNumberEnabled() {
        return phoneNumberEnabled;
    }
}
