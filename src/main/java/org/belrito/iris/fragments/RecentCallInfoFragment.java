package org.belrito.iris.fragments;

/**
 * The information of one recent call.
 */
public class RecentCallInfoFragment extends BaseFragment {
}
