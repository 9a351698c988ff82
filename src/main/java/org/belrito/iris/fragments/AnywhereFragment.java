/*
 * Adds only its own TAG; all rows and behavior come from the Anywhere screen.
 */
package org.belrito.iris.fragments;

/**
 * The Anywhere screen as the home screen opens it, under a tag of its own so it is reused.
 */
public class AnywhereFragment extends AnywhereScreenFragment {

    public static final String TAG = "AnywhereFragment";
}
