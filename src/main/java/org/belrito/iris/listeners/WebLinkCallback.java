/*
 * Receives the link of a closed web link screen, which may be null.
 */
package org.belrito.iris.listeners;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * Told when a web link screen closes.
 */
public interface WebLinkCallback {

    void onWebLinkClosed(LinkBean.Link link);
}
