/* Stand-in for the host integration server's API: a group of users. */
package com.wm.app.b2b.server;

public class Group {
    private final String name;

    public Group(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
