package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/** Common Abstract for objects that direct the handling of pieces of work to a database. */
abstract class StatementProcessor {
  /** Database connection. */
  protected Connection conn = null;
  /** PreparedStatement array. */
  protected PreparedStatement[] pStmts = null;
  /** Logging threshold for SQL statements, mostly for debugging. */
  protected int jdbcLogThreshold = 0;
  /** The event type for this StatementProcessor */
  protected EventType eventType = null;
  /** Internal Logging */
  protected static final PGLoggingResources LOG_RES =
      new PGLoggingResources(StatementProcessor.class,
              PGLoggingResources.LoggingFacility.MEN_EVENTS);
  /**
   * Resolved once per instance from LOG_RES, so subclasses can build PgMenException without
   * repeating the lookup.
   */
  protected final String BUNDLE_NAME = LOG_RES.bundleName();
  protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

  /**
   * Create a stored procedure invoker
   * 
   * @param conn database connection
   * @param eventType the event type for this StatementProcessor
   * @param jdbcLoggerThreshold for debugging
   */
  StatementProcessor(Connection conn, EventType eventType, int jdbcLoggerThreshold) {
    // The caller still owns the connection; close() releases only the prepared statements.
    this.conn = conn;
    this.jdbcLogThreshold = jdbcLoggerThreshold;
    this.eventType = eventType;
  }

  /**
   * Common SP processing for one or more events
   * 
   * @param jdbcEvents PGEvents to store in the database
   * @exception PgMenException Represents a change in event state requiring appropriate action by the
   *          calling routine
   * @exception SQLException Represents an unrecoverable problem with the DB
   */
  void process(ArrayList<JdbcEvent> jdbcEvents) throws SQLException, PgMenException {
    // Every call goes straight to the subclass; nothing is shared across calls here.
    onProcess(jdbcEvents);
  }

  /**
   * Common closing of prepared statements
   */
  void close() {
    // Null until a subclass prepares statements, so close() before any processing does nothing.
    if (pStmts != null) {
      int sz = pStmts.length;
      for (int idx = 0; idx < sz; idx++) {
        try {
          // Each close is attempted on its own. A failure, including a null slot, is logged at
          // trace level and the loop carries on, so one bad statement never leaves the rest open.
          pStmts[idx].close();
        } catch (Throwable t) {
          LOG_RES.logger().trace("0205.0607", new Object[] { eventType, t.getMessage() }, t);
        }
      }
    }
  }

  /**
   * Chained objects should prepare SP statements
   * 
   * @param jdbcEvents PGEvents to store in the database
   * @exception PgMenException Represents a change in event state requiring appropriate action by the
   *          calling routine
   * @exception SQLException Represents an unrecoverable problem with the DB
   */
  abstract void onProcess(ArrayList<JdbcEvent> jdbcEvents) throws SQLException, PgMenException;

  /**
   * Chained objects should clean up after themselves prior to new connection setup
   * 
   * @exception SQLException Represents an unrecoverable problem with the DB
   */
  abstract void onReset() throws SQLException;
}
