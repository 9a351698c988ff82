/*
 * Subclasses implement updateView to refresh the passed view from their own state; nothing in this
 * class calls it.
 */
package org.belrito.iris.fragments;

import android.view.View;

/**
 * A dialog screen whose view the home activity asks to show the current state again.
 */
public abstract class ToggleableFragment extends BaseDialogFragment {

    public abstract void updateView(View view);
}
