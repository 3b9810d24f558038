/* Stand-in for the host integration server's API: a user of the server and the groups it is in. */
package com.wm.app.b2b.server;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class User {
    private final String name;
    private final Set<String> groups = new CopyOnWriteArraySet<>();

    public User(String name) { this.name = name; }

    public String getName() { return name; }
    public void addGroup(String group) { if (group != null) groups.add(group); }
    public boolean hasMember(Group group) { return group != null && groups.contains(group.getName()); }
    @Override public String toString() { return name; }
}
