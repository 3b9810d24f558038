/* Stand-in for the host integration server's API: the package a namespace node belongs to. */
package com.wm.lang.ns;

public class NSPackage {
    protected String name;

    public NSPackage() { }
    public NSPackage(String name) { this.name = name; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
