/* Stand-in for the host integration server's API: an embedded-driver JDBC connection that must be unlocked (no such driver is used here). */
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {
    boolean unlock(String code) throws SQLException;
}
