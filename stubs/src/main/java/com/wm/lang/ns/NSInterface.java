/* Stand-in for the host integration server's API: a folder (interface) node. */
package com.wm.lang.ns;

public class NSInterface extends NSNode {
    public static final NSType TYPE = NSType.create("interface");

    public NSInterface(Namespace ns, NSPackage pkg, NSName name) { super(ns, pkg, name, TYPE); }
}
