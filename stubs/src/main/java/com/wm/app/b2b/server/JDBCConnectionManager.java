/* Stand-in for the host integration server's API: JDBC connection pools by alias, from <package>/config/jdbc.cnf
   ("<alias>.url=", ".user=", ".password=", other "<alias>.<key>=" are driver properties; "function.<name>=<alias>"
   names a JDBC function, and every alias is also a function of its own name). System properties "jdbc.<alias>.<key>"
   override the file. A connection is opened per call through DriverManager and closed when released. */
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCFunctionConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JDBCConnectionManager {

    private static final class Pool implements IJDBCConnPool {
        final String alias;
        Pool(String alias) { this.alias = alias; }

        public Connection getConnection() throws SQLException {
            Properties all = settings(), props = new Properties();
            String prefix = alias + ".";
            for (String k : all.stringPropertyNames())
                if (k.startsWith(prefix)) props.setProperty(k.substring(prefix.length()), all.getProperty(k));
            String url = (String) props.remove("url");
            if (url == null) throw new SQLException("No JDBC URL for connection pool alias " + alias);
            return DriverManager.getConnection(url, props);
        }

        public void releaseConnection(Connection conn) {
            try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException e) { ServerAPI.logError(e); }
        }
    }

    /** The settings: the package's config/jdbc.cnf, overridden by system properties jdbc.<alias>.<key>. */
    static Properties settings() {
        Properties p = new Properties();
        Package home = Server.getHomePackage();
        File dir = home != null ? home.getPackageDir() : Server.findPackageHome();
        File f = new File(dir, "config" + File.separator + "jdbc.cnf");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (IOException e) { ServerAPI.logError(e); }
        }
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("jdbc.")) p.setProperty(k.substring(5), System.getProperty(k));
        return p;
    }

    private static Set<String> aliases(Properties p) {
        Set<String> out = new LinkedHashSet<>();
        for (String k : p.stringPropertyNames()) if (k.endsWith(".url") && !k.startsWith("function.")) out.add(k.substring(0, k.length() - 4));
        return out;
    }

    /** The pool of that alias, or null when no URL is configured for it. */
    public static IJDBCConnPool getConnPool(String alias) {
        return alias != null && aliases(settings()).contains(alias) ? new Pool(alias) : null;
    }

    public static Connection getConnection(String alias) throws SQLException {
        IJDBCConnPool pool = getConnPool(alias);
        if (pool == null) throw new SQLException("No connection pool alias " + alias);
        return pool.getConnection();
    }

    public static void releaseConnection(String alias, Connection conn) throws SQLException { if (conn != null && !conn.isClosed()) conn.close(); }
    public static void removeConnection(String alias, Connection conn) throws SQLException { releaseConnection(alias, conn); }

    /** The JDBC functions: each pool alias under its own name, and "function.<name>=<alias>" entries. */
    public static IJDBCFunctionConfig[] getAllJDBCFunctionConfigFromFile() {
        Properties p = settings();
        Map<String, String> funcs = new LinkedHashMap<>();
        for (String a : aliases(p)) funcs.put(a, a);
        for (String k : p.stringPropertyNames()) if (k.startsWith("function.")) funcs.put(k.substring(9), p.getProperty(k));
        return funcs.entrySet().stream().map(e -> new IJDBCFunctionConfig() {
            public String getName() { return e.getKey(); }
            public String getConnPoolAlias() { return e.getValue(); }
        }).toArray(IJDBCFunctionConfig[]::new);
    }
}
