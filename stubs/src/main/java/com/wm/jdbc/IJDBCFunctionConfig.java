/* Stand-in for the host integration server's API: a JDBC function (a named use of a connection pool). */
package com.wm.jdbc;

public interface IJDBCFunctionConfig {
    String getName();
    String getConnPoolAlias();
}
