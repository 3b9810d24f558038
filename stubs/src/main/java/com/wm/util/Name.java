/* Stand-in for the host integration server's API: an interned name. */
package com.wm.util;

public final class Name {
    private final String name;

    private Name(String name) {
        this.name = name;
    }

    public static Name create(String name) {
        return name == null ? null : new Name(name);
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
