/* Stand-in for the host integration server's API: carries a client ServiceException through calls that throw no checked exceptions. */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.ServiceException;

public class NSRuntimeException extends RuntimeException {
    public final ServiceException se;

    public NSRuntimeException(ServiceException se) {
        super(se == null ? null : se.getMessage(), se);
        this.se = se;
    }
}
