package org.belrito.iris.fragments;

/**
 * The voicemail screen kept when the navigation stack is reset.
 */
public class VoicemailFragment extends BaseFragment {
}
