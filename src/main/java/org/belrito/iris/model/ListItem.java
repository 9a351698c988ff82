package org.belrito.iris.model;

/**
 * An entry of a list the app shows (a conversation's messages are list items).
 */
public interface ListItem {
}
