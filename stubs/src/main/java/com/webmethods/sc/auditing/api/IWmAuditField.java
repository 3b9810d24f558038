/* Stand-in for the host integration server's API: one field of an audit record. */
package com.webmethods.sc.auditing.api;

public interface IWmAuditField extends java.io.Serializable {
    String getTypeName();
    Object getValue();
}
