/* Stand-in for the host's database: an Oracle server, which can't be had here, for the pool "CloudStreams". */
package com.wm.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * URLs "jdbc:standin-oracle:<H2 database>" ("mem:<name>", or a file "./target/analytics"; H2 settings such as
 * ";INIT=RUNSCRIPT FROM '<schema file>'" may follow) open that H2 database (Maven Central) in H2's Oracle compatibility
 * mode; its metadata names the product "Oracle", the name by which the analytics code picks its query templates.
 * Registered with DriverManager through META-INF/services/java.sql.Driver.
 */
public class OracleStandInDriver implements Driver {
    public static final String PREFIX = "jdbc:standin-oracle:";

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection c = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (p, m, args) -> {
            if (m.getName().equals("getMetaData")) {
                DatabaseMetaData md = c.getMetaData();
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
                        (p2, m2, a2) -> m2.getName().equals("getDatabaseProductName") ? "Oracle" : call(md, m2, a2));
            }
            return call(c, m, args);
        });
    }

    private static Object call(Object target, java.lang.reflect.Method m, Object[] args) throws Throwable {
        try { return m.invoke(target, args); } catch (InvocationTargetException e) { throw e.getCause(); }
    }

    public boolean acceptsURL(String url) { return url != null && url.startsWith(PREFIX); }
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    public int getMajorVersion() { return 1; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() { return Logger.getGlobal(); }
}
