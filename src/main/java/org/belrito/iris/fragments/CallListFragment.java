package org.belrito.iris.fragments;

/**
 * The list of calls.
 */
public class CallListFragment extends BaseFragment {
}
