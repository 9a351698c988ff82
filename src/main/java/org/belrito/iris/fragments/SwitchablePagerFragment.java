package org.belrito.iris.fragments;

/**
 * A screen made of pages (child screens) that is told when the network comes and goes.
 */
public abstract class SwitchablePagerFragment extends SwitchableFragment {
}
