package org.belrito.iris.fragments;

/**
 * The group chat set-up screen; the home screen gives it a Save button in the toolbar.
 */
public class GroupChatFragment extends BaseFragment {
}
