/*
 * Writes batches of JDBC events through prepared statements, one statement per SQL clause of an
 * event. The first call prepares the statements from the first event's clauses and keeps them in
 * the inherited pStmts array; later calls reuse them. Each event's column values are added to
 * every statement's batch, after which each batch is executed. onReset clears parameters and
 * batches so the same statements can take the next round.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

class BatchStatementProcessor extends StatementProcessor {
    BatchStatementProcessor(Connection conn, EventType eventType, int jdbcLoggerThreshold) {
        super(conn, eventType, jdbcLoggerThreshold);
    }
    @Override
    void onProcess(ArrayList<JdbcEvent> jdbcEvents) throws SQLException {
        // A null or empty list returns before any statement is prepared or executed.
        if(jdbcEvents == null || jdbcEvents.size() == 0 )
            return;
        long start = 0;
        long stop = 0;
        long duration = 0;
        // The clause count comes from the first event and is used for every event; an event with
        // fewer clauses makes addEventToStatementBatch throw.
        int sqlClauseCounts = jdbcEvents.get(0).getSqlClauseCount();
        for (JdbcEvent event : jdbcEvents) {
            // Preparation happens only while pStmts is null, so statements built on an earlier
            // call are kept and the SQL of later events is not re-read.
            if(pStmts == null) {
                start = System.currentTimeMillis();
                String[] sqls = event.getSqlClauses();
                pStmts = new PreparedStatement[sqlClauseCounts];
                for(int idx = 0; idx < sqlClauseCounts ; idx ++) {
                    pStmts[idx] = conn.prepareStatement(sqls[idx]);
                    pStmts[idx].clearBatch();
                }
                stop = System.currentTimeMillis();
                duration = stop - start;
                // Preparation time above the configured threshold is logged at debug level
                // together with the SQL text.
                if(duration > jdbcLogThreshold)
                    LOG_RES.logger().debug("0205.0606", new Object[]{Long.valueOf(duration), Arrays.toString(sqls)});
            }
            for(int idx = 0; idx < sqlClauseCounts ; idx ++) {
                addEventToStatementBatch(event , idx , pStmts[idx]);
            }
        }
        // Batches are executed only after every event has been added, so each clause runs one
        // batch per call.
        for(int idx = 0; idx < sqlClauseCounts ; idx ++) {
            pStmts[idx].executeBatch();
        }
    }
    @Override
    void onReset() throws SQLException {
        if(pStmts != null) {
            int sz = pStmts.length ;
            for(int idx = 0; idx < sz ; idx ++ ) {
                if(pStmts[idx] == null)
                    continue;
                pStmts[idx].clearParameters();
                pStmts[idx].clearBatch();
            }
        }
    }
    void addEventToStatementBatch(JdbcEvent jdbcEvent, int sqlIndex, PreparedStatement pStmt) throws SQLException {
        int sqlCount = jdbcEvent.getSqlClauseCount();
        // Rejects an index past the event's clauses, for example sqlCount 2 with sqlIndex 2 gives
        // 3 > 2 and throws.
        if(sqlIndex + 1 > sqlCount) {
            LOG_RES.logger().error("0205.0614", new Object[]{Integer.valueOf(sqlCount), Integer.valueOf(sqlIndex)});
            throw new PgMenException(BUNDLE_NAME, "0205.0614",
                    new Object[]{Integer.valueOf(sqlCount), Integer.valueOf(sqlIndex)}, CLASS_LOADER);
        }
        int sz = jdbcEvent.getColumnTypes(sqlIndex).size();
        // Every column type needs a matching value, otherwise the event cannot be bound and an
        // exception is thrown.
        if(sz != jdbcEvent.getColumnValues(sqlIndex).size()) {
            LOG_RES.logger().error("0205.0618", new Object[0]);
            throw new PgMenException(BUNDLE_NAME, "0205.0618",
                    new Object[]{Integer.valueOf(jdbcEvent.getColumnTypes(sqlIndex).size()),
                    Integer.valueOf(jdbcEvent.getColumnValues(sqlIndex).size())}, CLASS_LOADER);
        }
        for (int idx = 0; idx < sz; idx++) {
            int type = jdbcEvent.getColumnTypes(sqlIndex).get(idx);
            // JDBC parameters are 1-based, so list position 0 binds to parameter 1, using the
            // stored SQL type.
            pStmt.setObject(idx + 1, jdbcEvent.getColumnValues(sqlIndex).get(idx), type);
        }
        pStmt.addBatch();
    }
}
