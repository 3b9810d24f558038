/* Stand-in for the host integration server's API: a pool of JDBC connections. */
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IJDBCConnPool {
    Connection getConnection() throws SQLException;
    void releaseConnection(Connection conn);
}
