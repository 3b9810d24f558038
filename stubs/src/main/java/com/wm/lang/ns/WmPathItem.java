/* Stand-in for the host integration server's API: one step of a path ("name;type;dim" or "name[index]"). */
package com.wm.lang.ns;

public class WmPathItem {
    public static final int UNSPECIFIED = -1;
    private String name;
    private int type = UNSPECIFIED;
    private int dim = UNSPECIFIED;
    private int index = UNSPECIFIED;

    public WmPathItem(String name, int type, int dim, int index) { this.name = name; this.type = type; this.dim = dim; this.index = index; }

    /** Parses "name", "name;type;dim", "name[2]" or "name[]". */
    public static WmPathItem parse(String seg) {
        int type = UNSPECIFIED, dim = UNSPECIFIED, index = UNSPECIFIED;
        String[] parts = seg.split(";");
        String n = parts[0];
        if (parts.length > 1) type = NSField.parseInt(parts[1], UNSPECIFIED);
        if (parts.length > 2) dim = NSField.parseInt(parts[2], UNSPECIFIED);
        int b = n.indexOf('[');
        if (b > 0 && n.endsWith("]")) {
            String ix = n.substring(b + 1, n.length() - 1).trim();
            index = ix.isEmpty() ? UNSPECIFIED : NSField.parseInt(ix, UNSPECIFIED);
            if (dim == UNSPECIFIED && ix.isEmpty()) dim = 1;
            n = n.substring(0, b);
        }
        return new WmPathItem(n, type, dim, index);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public int getDim() { return dim; }
    public int getIndex() { return index; }

    @Override public String toString() {
        String s = "/" + name;
        if (type != UNSPECIFIED) s += ";" + type + ";" + (dim == UNSPECIFIED ? 0 : dim);
        if (index != UNSPECIFIED) s += "[" + index + "]";
        return s;
    }
}
