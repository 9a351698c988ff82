package org.belrito.iris.fragments;

/**
 * The conference set-up screen; the home screen gives it a Save button in the toolbar.
 */
public class ConferenceFragment extends BaseFragment {
}
