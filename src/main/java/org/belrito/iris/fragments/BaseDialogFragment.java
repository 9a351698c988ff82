package org.belrito.iris.fragments;

import androidx.fragment.app.DialogFragment;

/**
 * The app's dialogs; the home screen dismisses all of them at once (e.g. on sign-out).
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
