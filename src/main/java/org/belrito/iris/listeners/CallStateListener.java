package org.belrito.iris.listeners;

/**
 * Something that follows the state of calls. The home screen only holds one.
 */
public interface CallStateListener {
}
