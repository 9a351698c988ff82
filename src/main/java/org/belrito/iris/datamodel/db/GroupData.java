/*
 * Holds a name and a copy of the members list taken at construction. getMembers returns that copy
 * itself, so edits made through it change the group.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of contacts, as the group member screen shows it.
 */
public class GroupData implements Serializable {
    private final String name;
    private final ArrayList<Contact> members;

    public GroupData(String name, List<Contact> members) {
        this.name = name;
        this.members = new ArrayList<>(members);
    }

    public String getName() {
        return name;
    }

    public List<Contact> getMembers() {
        return members;
    }
}
