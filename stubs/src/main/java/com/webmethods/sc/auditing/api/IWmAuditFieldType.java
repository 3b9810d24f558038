/* Stand-in for the host integration server's API: the type of an audit field and its database column. */
package com.webmethods.sc.auditing.api;

public interface IWmAuditFieldType {
    String getName();
    String getColumnName();
    int getJdbcType();
}
