/*
 * Stand-in for the maker's common library: a fragment the host activity tells when the network
 * comes and goes (true = connected), so it can switch between its online and offline views.
 */
package com.belrito.android.common.fragment;

import androidx.fragment.app.Fragment;

public abstract class SwitchableBaseFragment extends Fragment {

    public abstract void onStateChanged(boolean state);
}
