/* Stand-in for the host integration server's API: a folder node of the server namespace. */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;

public class Interface extends NSInterface {
    public Interface(NSName name) { super(Namespace.current(), null, name); }
}
