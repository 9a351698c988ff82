package org.belrito.iris.fragments;

/**
 * The details of one recent call.
 */
public class RecentDetailFragment extends BaseFragment {
}
