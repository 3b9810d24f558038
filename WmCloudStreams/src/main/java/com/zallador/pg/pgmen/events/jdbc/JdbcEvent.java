/*
 * Carries one or more SQL statements of a single event type, together with their bind data. For
 * each statement index it keeps a list of JDBC type codes and a parallel list of values, plus
 * optional return-key names. The constructor rejects a null or empty statement array and builds
 * one pair of lists per statement. addColumn appends type and value pairs in call order, and the
 * index-checked getters return those same lists. Overloads without an index use statement 0.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.ArrayList;

public class JdbcEvent implements Serializable {

	/**
	 * {@link PGLoggingResources} for this class
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			JdbcEvent.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	/**
	 * Name of the resource bundle used for logging purposes.
	 */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();

	/**
	 * The ClassLoader used to read the resource bundle.
	 */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	private static final long serialVersionUID = 1L;
	/**
	 * Indexed by statement; entry i here and entry i of columnValues grow together, so the n-th
	 * type describes the n-th value.
	 */
	ArrayList<Integer>[] columnTypes = null;
	ArrayList[] columnValues = null;
	EventType eventType = null;
	String[] sqlClauses = null;
	String[][] sqlReturnKeys = null;

	public JdbcEvent(EventType et, String sql) {
		this(et, new String[] { sql }, null);
	}

	/**
	 * returnKeys may be null; when it is given, row i holds the key names for statement i.
	 */
	public JdbcEvent(EventType et, String[] sql, String[][] returnKeys) {
		sqlClauses = sql;
		sqlReturnKeys = returnKeys;
		int sqlCount = getSqlClauseCount();
		if (sqlCount == 0) {
			LOG_RES.logger().error("0205.0610");
			throw new PgMenException(BUNDLE_NAME, "0205.0610", new Object[0],
					CLASS_LOADER);
		}
		eventType = et;
		// Every slot is filled up front, so addColumn and the getters never see a null list for an
		// accepted index.
		columnTypes = new ArrayList[sqlCount];
		columnValues = new ArrayList[sqlCount];
		for (int idx = 0; idx < sqlCount; idx++) {
			columnTypes[idx] = new ArrayList<Integer>();
			columnValues[idx] = new ArrayList();
		}
	}

	int getSqlClauseCount() {
		return sqlClauses == null ? 0 : sqlClauses.length;
	}

	/**
	 * With two statements, index 1 appends to the second pair of lists, while index 2 is logged
	 * and rejected because 2 + 1 > 2.
	 */
	public void addColumn(int sqlIndex, int jdbcType, Object value) {
		int sqlCount = getSqlClauseCount();
		if (sqlIndex + 1 > sqlCount) {
			LOG_RES.logger().error("0205.0614", sqlCount, sqlIndex);
			throw new PgMenException(BUNDLE_NAME, "0205.0614",
					new Object[] { sqlCount, sqlIndex }, CLASS_LOADER);
		}
		columnTypes[sqlIndex].add(jdbcType);
		columnValues[sqlIndex].add(value);
	}

	public void addColumn(int jdbcType, Object value) {
		addColumn(0, jdbcType, value);
	}

	String[] getSqlClauses() {
		return sqlClauses;
	}

	String getSqlClause() {
		return getSqlClauseCount() > 0 ? sqlClauses[0] : null;
	}

	String[] getSqlReturnKeys(int sqlIndex) {
		int sqlCount = getSqlClauseCount();
		if (sqlIndex + 1 > sqlCount) {
			LOG_RES.logger().error("0205.0614", sqlCount, sqlIndex);
			throw new PgMenException(BUNDLE_NAME, "0205.0614",
					new Object[] { sqlCount, sqlIndex }, CLASS_LOADER);
		}
		// Null when the event was built without return keys, which includes every event built with
		// the single-statement constructor.
		return sqlReturnKeys == null ? null : sqlReturnKeys[sqlIndex];
	}

	String[] getSqlReturnKeys() {
		return getSqlReturnKeys(0);
	}

	ArrayList<Integer> getColumnTypes(int sqlIndex) {
		int sqlCount = getSqlClauseCount();
		if (sqlIndex + 1 > sqlCount) {
			LOG_RES.logger().error("0205.0614", sqlCount, sqlIndex);
			throw new PgMenException(BUNDLE_NAME, "0205.0614",
					new Object[] { sqlCount, sqlIndex }, CLASS_LOADER);
		}
		return columnTypes[sqlIndex];
	}

	ArrayList<Integer> getColumnTypes() {
		return getColumnTypes(0);
	}

	ArrayList getColumnValues(int sqlIndex) {
		int sqlCount = getSqlClauseCount();
		if (sqlIndex + 1 > sqlCount) {
			LOG_RES.logger().error("0205.0614", sqlCount, sqlIndex);
			throw new PgMenException(BUNDLE_NAME, "0205.0614",
					new Object[] { sqlCount, sqlIndex }, CLASS_LOADER);
		}
		return columnValues[sqlIndex];
	}

	ArrayList getColumnValues() {
		return getColumnValues(0);
	}

	public EventType getEventType() {
		return eventType;
	}

}
