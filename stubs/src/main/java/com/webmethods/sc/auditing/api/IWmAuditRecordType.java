/* Stand-in for the host integration server's API: the type of an audit record with its field types. */
package com.webmethods.sc.auditing.api;

public interface IWmAuditRecordType {
    String getName();
    IWmAuditFieldType[] getFieldTypes();
}
