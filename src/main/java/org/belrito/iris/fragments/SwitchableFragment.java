/*
 * Base for screens the home activity tells about connection changes.
 */
package org.belrito.iris.fragments;

/**
 * A screen the home activity tells when the network comes (true) and goes (false).
 */
public abstract class SwitchableFragment extends BaseFragment {

    public abstract void onStateChanged(boolean connected);
}
