package org.belrito.iris.fragments;

/**
 * The contact picker; the home screen gives it a Save button in the toolbar.
 */
public class ContactListFragment extends BaseFragment {
}
