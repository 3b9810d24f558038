/*
 * Holds the JDBC connection pool registered under the alias "CloudStreams" and offers
 * null-tolerant helpers to close result sets and statements and to release or remove pooled
 * connections. The pool is looked up once, when the class is initialised. If the lookup throws or
 * returns null, the IllegalStateException makes class initialisation fail, so later uses of the
 * class fail as well.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class for Database related activities across CloudStreams. 
 */
public class ConnectionUtils {
	
	static final String CS_CONNECTION_ALIAS = "CloudStreams";

	private static IJDBCConnPool connectionPool;
	
	static {
		
		try {
			connectionPool = JDBCConnectionManager.getConnPool(CS_CONNECTION_ALIAS);
		} catch (Exception e) {			
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Error: " +e.getLocalizedMessage() +" occurred during getting connection from pool: "+connectionPool);
			throw new IllegalStateException("Error while fetching the connection pool alias named " + CS_CONNECTION_ALIAS, e);
		}

		
		if(connectionPool == null){
			ICloudStreamsLogger.streamingLogger.error("0103.0054", "Got no or null pool during getting connection from pool: "+connectionPool);
			throw new IllegalStateException("Error while fetching the connection pool alias named " + CS_CONNECTION_ALIAS);
		}
	}
	
	public static IJDBCConnPool getCSConnectionPool() {			
		return connectionPool;
	}
	
	/**
	 * Null is ignored, and an SQLException on close is swallowed so cleanup does not interrupt the
	 * caller's processing.
	 */
	public static void closeResultSet(ResultSet rs) {
		if (rs == null)
			return;
		
		try {
			rs.close();
		} catch (SQLException ex) {
			//ignore error since we don't want it to impact processing
		}
	}
	
	public static void closeStatement(Statement stmt) {
		if (stmt == null)
			return;

		try {
			if (!stmt.isClosed())
				stmt.close();
		} catch (SQLException ex) {
			//ignore error
		}

	}
	
	/**
	 * Hands the connection back to the pool manager under the CloudStreams alias; a failure is
	 * logged to the server log and the streaming log and not rethrown.
	 */
	public static void releaseConnection(Connection conn) {
		if (conn != null) {
			try {
				JDBCConnectionManager.releaseConnection(CS_CONNECTION_ALIAS, conn);
			} catch (SQLException e) {
				//cannot do much
				Server.logError(e, "Error occurred during connection release: "+conn);
				ICloudStreamsLogger.streamingLogger.error("0103.0054", "Error occurred during connection release: "+conn);
			}
		}
	}
	
	/**
	 * Same null and error handling as releaseConnection, but calls removeConnection on the pool
	 * manager.
	 */
	public static void removeConnection(Connection conn) {
		if (conn != null) {
			try {
				JDBCConnectionManager.removeConnection(CS_CONNECTION_ALIAS, conn);
			} catch (SQLException e) {
				//cannot do much
				Server.logError(e, "Error occurred during removing connection" + conn);
				ICloudStreamsLogger.streamingLogger.error("0103.0054", "Error occurred during removing connection" + conn);
			}
		}	
	}
	
}
