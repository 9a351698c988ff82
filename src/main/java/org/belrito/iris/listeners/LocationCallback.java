/*
 * Each location request is answered through one of these three methods; two of them report the
 * enabled state as a flag.
 */
package org.belrito.iris.listeners;

/**
 * Answers a location request of the home screen: the device's location settings were checked
 * (already on or not), switched on by the user, or refused.
 */
public interface LocationCallback {

    void onLocationSettingsChecked(boolean enabled);

    void onLocationEnabled(boolean enabled);

    void onLocationRejected();
}
