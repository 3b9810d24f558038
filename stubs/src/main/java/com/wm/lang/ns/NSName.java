/* Stand-in for the host integration server's API: a namespace name "folder.sub:node" (interface part and node part). */
package com.wm.lang.ns;

import com.wm.util.Name;
import java.util.regex.Pattern;

public class NSName implements java.io.Serializable {
    private static final Pattern SEGMENT = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*");
    private final String iface;
    private final String node;

    protected NSName(String iface, String node) {
        this.iface = iface == null ? "" : iface;
        this.node = node;
    }

    /** Parses "a.b:c" (interface "a.b", node "c"); a name without ':' names an interface (folder). */
    public static NSName create(String fullName) {
        if (fullName == null) return null;
        String s = fullName.trim();
        int i = s.lastIndexOf(':');
        return i < 0 ? new NSName(s, null) : new NSName(s.substring(0, i), s.substring(i + 1));
    }

    public static NSName create(String iface, String node) {
        return new NSName(iface, node == null || node.isEmpty() ? null : node);
    }

    /** Returns null when the name is valid, else a message saying what is wrong. */
    public static String validateName(String name) {
        if (name == null || name.trim().isEmpty()) return "name is empty";
        if (name.indexOf(':') != name.lastIndexOf(':')) return "name contains more than one ':'";
        NSName n = create(name);
        if (n.iface.isEmpty()) return "name has no folder part";
        for (String seg : n.iface.split("\\.", -1))
            if (!SEGMENT.matcher(seg).matches()) return "invalid folder name '" + seg + "'";
        if (n.node != null && !SEGMENT.matcher(n.node).matches()) return "invalid node name '" + n.node + "'";
        return null;
    }

    public String getFullName() { return node == null ? iface : iface + ":" + node; }
    public String getValue() { return getFullName(); }
    public boolean isInterface() { return node == null; }
    public Name getInterfaceName() { return Name.create(iface); }
    public Name getNodeName() { return Name.create(node == null ? lastSegment() : node); }
    public NSName getInterfaceNSName() { return node == null ? parentFolder() : new NSName(iface, null); }

    public Name[] getInterfacePath() {
        if (iface.isEmpty()) return new Name[0];
        String[] parts = iface.split("\\.");
        Name[] out = new Name[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Name.create(parts[i]);
        return out;
    }

    private String lastSegment() { int i = iface.lastIndexOf('.'); return i < 0 ? iface : iface.substring(i + 1); }
    private NSName parentFolder() { int i = iface.lastIndexOf('.'); return i < 0 ? null : new NSName(iface.substring(0, i), null); }

    public boolean equals(NSName other) { return other != null && getFullName().equals(other.getFullName()); }
    @Override public boolean equals(Object o) { return o instanceof NSName && equals((NSName) o); }
    @Override public int hashCode() { return getFullName().hashCode(); }
    @Override public String toString() { return getFullName(); }
}
