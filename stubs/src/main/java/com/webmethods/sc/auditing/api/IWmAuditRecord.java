/* Stand-in for the host integration server's API: an audit record of a type with its fields. */
package com.webmethods.sc.auditing.api;

public interface IWmAuditRecord extends java.io.Serializable {
    String getTypeName();
    IWmAuditField[] getAuditFields();
}
