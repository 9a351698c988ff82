/*
 * Empty screen that only carries its tag, so the side menu can find or add it.
 */
package org.belrito.iris.fragments;

/**
 * The optional screen the side menu's presence area opens when the optional feature is on.
 */
public class OptionalFragment extends BaseFragment {

    public static final String TAG = "OptionalFragment";
}
