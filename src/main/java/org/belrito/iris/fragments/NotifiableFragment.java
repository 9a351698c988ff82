/*
 * Lets the home screen ask a screen which toolbar menu items to show, and tell it a presence
 * refresh has ended.
 */
package org.belrito.iris.fragments;

/**
 * A screen that says which toolbar menu items it shows and is told when a presence refresh ends.
 */
public interface NotifiableFragment {

    int[] getVisibleMenuIds();

    void onPresenceRefresh(boolean result);
}
