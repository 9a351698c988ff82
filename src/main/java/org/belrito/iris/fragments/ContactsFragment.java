package org.belrito.iris.fragments;

/**
 * The contacts screen (a landing screen of the side menu's frame).
 */
public class ContactsFragment extends BaseFragment {
}
