package org.belrito.iris.fragments;

/**
 * The call screen kept when the navigation stack is reset.
 */
public class CallFragment extends BaseFragment {
}
