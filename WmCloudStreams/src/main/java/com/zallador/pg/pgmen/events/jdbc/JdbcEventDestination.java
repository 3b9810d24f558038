/*
 * Buffers JdbcEvent objects per event type and writes them to a DataSource in batches. onSend
 * passes each event to sendIt, which appends it to its type's list under the object lock. When
 * that type's counter reaches a multiple of batchSize, sendIt detaches the list and saves it
 * outside the lock. A timer task scheduled in onInit and the onDestroy hook both call sendEvents,
 * which detaches and saves whatever is buffered for every type. saveBatch opens one connection per
 * batch, runs the events through a new statement processor, and commits when auto-commit is off.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.readers.DCIntervalPool;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class JdbcEventDestination extends EventSender {

	private static final String MERANT_OEM = "webMethods";

	/**
	 * The Spring bean name for this class
	 */
	public static final String BEAN_NAME = "JdbcEventSender";

	/**
	 * The Spring bean name for the event sender thread pool
	 */
	private static final String EVENT_SENDER_POOL_BEAN_NAME = "JdbcEventSenderPool";

	/**
	 * Counts events per type since the last size-triggered flush. It is pre-filled with 0 for each
	 * EventType, so the unboxing in sendIt never meets a null.
	 */
	Map<EventType, Integer> batchCountMap = null;
	/**
	 * A flushed list is removed rather than cleared; sendIt creates a fresh list on the next event
	 * of that type.
	 */
	Map<EventType, ArrayList<JdbcEvent>> jdbcEventsMap = null;
	private DataSource dataSource = null;
	private int batchSize = 100;
	/**
	 * Timer period in milliseconds; it is read only in onInit, so a later change does not
	 * reschedule the task.
	 */
	private int flushInterval = 3000;
	private int jdbcLogThreshold = 1;
	private int executeLogThreshold = 100;
	private boolean forUnitTest = false;

	public JdbcEventDestination() {
		super();
		setDestinationConfigType(DestinationConfigType.JDBC);
		jdbcEventsMap = new HashMap<EventType, ArrayList<JdbcEvent>>();
		batchCountMap = new HashMap<EventType, Integer>();
		for (EventType eventType : EventType.values()) {
			batchCountMap.put(eventType, 0);
			jdbcEventsMap.put(eventType, new ArrayList<JdbcEvent>());
		}
	}

	/**
	 * If the pool bean is missing, only an error is logged. Buffered events then leave only when a
	 * batch fills or onDestroy flushes them.
	 */
	@Override
	protected void onInit() throws Exception {
		DCIntervalPool pool = (DCIntervalPool) ConfigUtil.getInstance()
				.getBean(EVENT_SENDER_POOL_BEAN_NAME);
		if (pool == null) {
			LOG_RES.logger().error("0205.0602",
					new Object[] { EVENT_SENDER_POOL_BEAN_NAME });
		} else {
			JdbcEventSender task = new JdbcEventSender();
			Schedule sched = new Schedule();
			sched.setFrequency(flushInterval);
			sched.setUnit(TimeUnit.Milliseconds);
			pool.schedule(task, sched);
		}
		LOG_RES.logger().debug("0205.0600");
	}

	@Override
	protected void onDestroy() throws Exception {
		sendEvents();
		LOG_RES.logger().debug("0205.0601");
	}

	@Override
	protected void onSend(Serializable eventContent) throws Exception {
		if (eventContent instanceof JdbcEvent) {
			sendIt((JdbcEvent) eventContent);
		} else {
			LOG_RES.logger().error("0205.0603", new Object[] { eventContent });
		}
	}

	private void sendIt(JdbcEvent jdbcEvent) throws SQLException {
		EventType eventType = jdbcEvent.getEventType();
		ArrayList<JdbcEvent> jdbcEvents = null;
		boolean readyToExecute = false;
		synchronized (this) {
			jdbcEvents = jdbcEventsMap.get(eventType);
			if (jdbcEvents == null) {
				jdbcEvents = new ArrayList<JdbcEvent>();
				jdbcEventsMap.put(eventType, jdbcEvents);
			}
			jdbcEvents.add(jdbcEvent);
			// With batchSize 100, the 100th event gives a count of 100, and 100 % 100 == 0. The
			// list of 100 events is detached and the counter restarts at 0.
			int count = batchCountMap.get(eventType).intValue() + 1;
			readyToExecute = (count % batchSize == 0);
			if (readyToExecute) {
				count = 0;
				jdbcEventsMap.remove(eventType);
			}
			batchCountMap.put(eventType, count);
		}
		// Database work runs after the lock is released, so other threads keep buffering into a
		// new list meanwhile. Each chained SQLException is logged, and none is rethrown.
		if (readyToExecute) {
			try {
				saveBatch(jdbcEvents);
			} catch (SQLException e) {
				SQLException sqlE = e;
				do {
					LOG_RES.logger().error("0205.0604",
							new Object[] { eventType, "" + sqlE.getErrorCode(),
									sqlE.getMessage() }, sqlE);
					sqlE = sqlE.getNextException();
				} while (sqlE != null);
			}
		}
	}

	private void sendEvents() throws SQLException {
		ArrayList<JdbcEvent> jdbcEvents = null;
		for (EventType eventType : EventType.values()) {
			synchronized (this) {
				// Detaching under the lock gives this thread sole use of the list. A type with
				// nothing buffered yields null, which saveBatch ignores.
				jdbcEvents = jdbcEventsMap.remove(eventType);
			}
			try {
				saveBatch(jdbcEvents);
			} catch (SQLException e) {
				SQLException sqlE = e;
				SQLException origE = sqlE;
				do {
					LOG_RES.logger().error("0205.0604",
							new Object[] { eventType, "" + sqlE.getErrorCode(),
									sqlE.getMessage() }, sqlE);
					sqlE = sqlE.getNextException();
				} while (sqlE != null);
				// Outside unit-test mode the failure is only logged, so the remaining types are
				// still flushed.
				if (isForUnitTest())
					throw origE;
			}
		}
	}

	private void saveBatch(ArrayList<JdbcEvent> jdbcEvents) throws SQLException {
		int batchCount = (jdbcEvents == null ? 0 : jdbcEvents.size());
		if (batchCount == 0)
			return;
		StatementProcessor processor = null;
		Connection conn = null;
		EventType eventType = null;
		long start = 0;
		long stop = 0;
		long duration = 0;
		int txnIsolation = -1;
		boolean isAutoCommit = false;
		try {
			start = System.currentTimeMillis();
			conn = getDataSource().getConnection();
			if (isForUnitTest()) {
				if (conn instanceof ExtEmbeddedConnection)
					((ExtEmbeddedConnection) conn).unlock(MERANT_OEM);
			}
			// A read-only connection aborts the batch; its events were already detached and are
			// not put back. The finally block still closes the connection.
			if (conn.isReadOnly()) {
				LOG_RES.logger().error("0205.0612");
				return;
			}
			txnIsolation = conn.getTransactionIsolation();
			isAutoCommit = conn.getAutoCommit();
			// Discards anything left pending on the connection, so the commit below covers only
			// this batch.
			if (!isAutoCommit)
				conn.rollback();
			stop = System.currentTimeMillis();
			duration = (stop - start);
			if (duration > getJdbcLogThreshold()) {
				LOG_RES.logger().debug("0205.0605", duration);
			}
			// Every event in a batch comes from one per-type buffer, so the first event's type
			// applies to all of them.
			if (eventType == null) {
				eventType = jdbcEvents.get(0).getEventType();
			}
			processor = getStatementProcessor(conn, eventType);
			start = System.currentTimeMillis();
			processor.process(jdbcEvents);
			if (!isAutoCommit)
				conn.commit();
		} finally {
			// On the normal path, the duration measured here covers processing and is compared
			// with executeLogThreshold. Connection acquisition and close are each compared with
			// jdbcLogThreshold.
			if (processor != null)
				processor.onReset();
			stop = System.currentTimeMillis();
			duration = (stop - start);
			if (duration > getExecuteLogThreshold()) {
				LOG_RES.logger().debug("0205.0611", duration, batchCount,
						eventType, isAutoCommit, txnIsolation);
			}
			start = System.currentTimeMillis();
			if (processor != null)
				processor.close();
			// Close errors are traced and swallowed, so they never replace an exception from
			// processing.
			try {
				if (conn != null)
					conn.close();
			} catch (Throwable t) {
				LOG_RES.logger().trace("0205.0608",
						new Object[] { eventType, t.getMessage() }, t);
			} finally {
				stop = System.currentTimeMillis();
				duration = (stop - start);
				if (duration > getJdbcLogThreshold()) {
					LOG_RES.logger().debug("0205.0609", duration);
				}
			}
		}
	}

	public boolean isForUnitTest() {
		return forUnitTest;
	}

	public void setForUnitTest(boolean forUnitTest) {
		this.forUnitTest = forUnitTest;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getFlushInterval() {
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public int getJdbcLogThreshold() {
		return jdbcLogThreshold;
	}

	public void setJdbcLogThreshold(int jdbcLogThreshold) {
		this.jdbcLogThreshold = jdbcLogThreshold;
	}

	public int getExecuteLogThreshold() {
		return executeLogThreshold;
	}

	public void setExecuteLogThreshold(int executeLogThreshold) {
		this.executeLogThreshold = executeLogThreshold;
	}

	/**
	 * Builds a new processor for each batch, bound to that batch's connection and event type.
	 */
	private StatementProcessor getStatementProcessor(Connection conn,
			EventType et) {
		return new BatchStatementProcessor(conn, et, getJdbcLogThreshold());
	}

	private class JdbcEventSender extends DCProcessor {

		@Override
		protected void exec() throws Exception {
			JdbcEventDestination.this.sendEvents();
		}

	}

}
