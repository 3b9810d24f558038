/* Stand-in for the host integration server's API: the body stream of an HTTP request. */
package com.wm.net;

import java.io.FilterInputStream;
import java.io.InputStream;

public class HttpInputStream extends FilterInputStream {
    public HttpInputStream(InputStream in) { super(in); }
}
