/*
 * Stores and reads a CometD listener's progress in two database tables: one holds a replay ID per
 * listener alias, the other holds the state and message of each event per alias. Each public
 * database method builds its SQL and then loops. It borrows a connection from the shared static
 * pool, rejects a null one and hands the connection to a private helper that binds the parameters
 * and runs the statement. On failure it discards the connection and sleeps for a linearly growing
 * time before the next try. States are strings for callers but integer codes 0 to 4 in the table,
 * and helpers derive event attributes and an event ID from the JSON content.
 */
package com.zallador.cloudstreams.streaming.impl.client.cometd;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.streamingLogger;

import com.zallador.cloudstreams.streaming.api.client.TypedMessage;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.Attribute;
import com.zallador.cloudstreams.streaming.api.config.listener.event.extractor.AttributeExtractor;
import com.zallador.cloudstreams.streaming.api.events.Event;
import com.zallador.cloudstreams.streaming.api.exceptions.EventProcessingException;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.cometd.bayeux.Message;
import org.cometd.common.JettyJSONContextClient;

/**
 * Holds only static members, and every method shares the pool and the retry settings. Those
 * settings are read once when the class is initialised and stay fixed for the life of the loaded
 * class.
 */
public class NotificationPersistenceUtil {
   
   
   /**
    * Stored in place of the event message when a write fails with a character-set error;
    * checkAndUpdate makes that swap.
    */
   private static final String DUMMY_MESSAGE_DUE_TO_UNSUPPORTED_CHARACTER_STRING =
         "DUMMY MESSAGE due to unsupported character string";
   /**
    * Text searched for in a failed write's exception message to recognise a character-set error on
    * the message column.
    */
   private static final String INCORRECT_STRING_VALUE = "Incorrect string value";
   /**
    * Number of retries after the first attempt. With a value of 3 a call makes at most 4 attempts,
    * because the loops stop once failedCount exceeds it.
    */
   private static final int RETRY_COUNT = PGAxisOperationClient.getListenerDBRetryCount();
   /**
    * Base wait in milliseconds, as it is passed on to Thread.sleep. The nth retry waits n times
    * this value.
    */
   private static final long RETRY_WAIT_TIME = PGAxisOperationClient.getListenerDBRetryWaitTime();
   /**
    * One pool shared by every method. Each attempt borrows its own connection, and the loop's
    * finally block hands it back.
    */
   private static IJDBCConnPool connectionPool = ConnectionUtils.getCSConnectionPool();
   /**
    * Returned by getEventProcessingState when no row matches the alias and event ID;
    * isEventAlreadyProcessed compares against it to detect a new event.
    */
   public static final String NO_DATA = "NO_DATA";
   /**
    * Column label read by getState; it names the same column as COLUMN_STATE.
    */
   private static final String PROCESSING_STATE = "state";
   /**
    * Table of replay IDs, read and written by listener alias.
    */
   private static final String REPLAY_ID_DETAILS = "CLS_LISTENER_EVENT_REPLAYID";
   /**
    * Table of per-event rows holding the alias, the event ID, an integer state code and the
    * message.
    */
   private static final String EVENT_PROCESSING_DETAILS = "CLS_LISTENER_EVENT_STATE_DETAILS";
   private static final String NO_CONNECTION_FOR_POOL_ERROR =
         "Colud not retrieve connection for alias: CloudStreams";
   /**
    * These column names serve as SQL text, as ResultSet labels and as the keys of the maps
    * returned by retrieveAllReplayIDEntries.
    */
   private static final String COLUMN_LISTENERALIAS = "listener_alias";
   private static final String COLUMN_EVENTID = "event_id";
   private static final String COLUMN_STATE = "state";
   private static final String COLUMN_MESSAGE = "message";
   private static final String COLUMN_REPLAYID = "replay_id";
   /**
    * State names exposed to callers. persistEventProcessingState accepts only these five values,
    * because it looks each one up in stringToIntStateMapping.
    */
   public static final String PROCESSING_STATE_RECEIVED = "RECEIVED";
   public static final String PROCESSING_STATE_PROCESSED = "PROCESSED";
   public static final String PROCESSING_STATE_HANDED_OVER = "HANDED_OVER_FOR_PROCESSING";
   public static final String PROCESSING_STATE_PROCESSED_WITH_SUCCESS = "PROCESSED_WITH_SUCCESS";
   public static final String PROCESSING_STATE_PROCESSED_WITH_ERROR = "PROCESSED_WITH_ERROR";

   /**
    * Maps a state name to the integer stored in the state column, for example
    * HANDED_OVER_FOR_PROCESSING to 1. intToStringStateMapping must stay its exact inverse, or a
    * state read back would differ from the one written.
    */
   private static Map<String, Integer> stringToIntStateMapping = new HashMap<String, Integer>();
      static {
         stringToIntStateMapping.put(PROCESSING_STATE_RECEIVED, 0);
         stringToIntStateMapping.put(PROCESSING_STATE_HANDED_OVER, 1);
         stringToIntStateMapping.put(PROCESSING_STATE_PROCESSED, 2);
         stringToIntStateMapping.put(PROCESSING_STATE_PROCESSED_WITH_SUCCESS, 3);
         stringToIntStateMapping.put(PROCESSING_STATE_PROCESSED_WITH_ERROR, 4);
      };

      /**
       * Inverse of stringToIntStateMapping, used by getState. A stored code outside 0 to 4 maps to
       * null.
       */
      private static Map<Integer, String> intToStringStateMapping = new HashMap<Integer, String>();
      static {
         intToStringStateMapping.put(0, PROCESSING_STATE_RECEIVED);
         intToStringStateMapping.put(1, PROCESSING_STATE_HANDED_OVER);
         intToStringStateMapping.put(2, PROCESSING_STATE_PROCESSED);
         intToStringStateMapping.put(3, PROCESSING_STATE_PROCESSED_WITH_SUCCESS);
         intToStringStateMapping.put(4, PROCESSING_STATE_PROCESSED_WITH_ERROR);
      };

   /**
    * Writes the replay ID for the alias with an upsert, so repeated calls change the row for that
    * alias instead of adding rows. The string must parse as an int: Integer.valueOf throws
    * NumberFormatException for null or non-numeric input before any database work and outside the
    * retry loop.
    */
   public static void persistReplayIDEntry(String listenerAlias, String replayID) throws Exception {
      
      String msg = "Going to persist replay entry: " + replayID + " for listener alias: " + listenerAlias;
      streamingLogger.debug("0103.0054", msg);
      Integer replayIDInt = Integer.valueOf(replayID);
      String table = REPLAY_ID_DETAILS;
      // MySQL-style upsert: an insert that hits an existing key becomes an update of the same two
      // columns. This is why insertReplayID binds each value twice.
      String upsertReplayIDQuery =
            "INSERT INTO " + table + " (listener_alias, replay_id)" + " VALUES (?, ?)" + " ON DUPLICATE KEY UPDATE "
                  + "listener_alias = ?" + ", replay_id = ?";

      streamingLogger.debug("0103.0054", "TRACE QUERY: " + upsertReplayIDQuery);

      Connection connection = null;
      int failedCount = 0;
      boolean executionCompleted = false;
      // Each pass makes one attempt with a freshly borrowed connection. executionCompleted becomes
      // true only after insertReplayID returns, so any failure, including a null connection, leads
      // to another pass.
      do {
         streamingLogger.debug("0103.0054", "TRY insert replayID count: " + failedCount + " for listener alias: "
               + listenerAlias + " for replayID = " + replayID);
         try {
            connection = connectionPool.getConnection();
            handleNullConnection(connection);
            debugSchemaInfo(listenerAlias, connection);
            insertReplayID(connection, upsertReplayIDQuery, listenerAlias, replayIDInt);
            executionCompleted = true;
         }
         catch (Throwable e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            if (failedCount > RETRY_COUNT) {
               // The original failure is kept as the cause of the new Exception.
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
                  + " while persisting replay ID entry into DB for listener alias: " + listenerAlias
                  + " for replayID = " + replayID + " before waiting to retry ");
            logStackTrace(e);
            // Linear backoff: with a 500 ms base, the first retry waits 500 ms, the second 1000 ms
            // and the third 1500 ms.
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
            streamingLogger.warn("0103.0054", "Retrying insertion of replayID into DB for listener alias: "
                  + listenerAlias + " with retryCount = " + failedCount + " for replayID = " + replayID);
         }
         finally {
            // Runs after every attempt, successful or not, so each borrowed connection goes back
            // to the pool. When the borrow itself failed, the connection passed here is null.
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "Releasing DB connection during persisting replayid details for listener: "
                  + listenerAlias + " for replayID = " + replayID);
            // Ends the loop once the retries are used up, after logging the final failure.
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "Insert replayID failed for replay entry: " + replayID
                     + " for listener alias: " + listenerAlias + " after " + failedCount + " retry");
               break;
            }
         }
      }
      while (!executionCompleted);

   }

   /**
    * Binds alias and replay ID at positions 1 and 2 for the VALUES list and again at 3 and 4 for
    * the update clause, then runs the upsert and only logs the affected-row count. Exceptions are
    * logged here and rethrown so that the caller's retry loop sees them.
    */
   private static void insertReplayID(Connection connection, String upsertReplayIDQuery, String listenerAlias,
         Integer replayIDInt) throws Exception {
      streamingLogger.debug("0103.0054",
            new String[] { "For listener alias: " + listenerAlias + " inserting this replay ID:" + replayIDInt
                  + " into the database", });

      try (PreparedStatement psStatement = connection.prepareStatement(upsertReplayIDQuery);) {
         // Forces auto-commit on the pooled connection, so the write is committed when
         // executeUpdate returns, whatever mode an earlier user left the connection in.
         connection.setAutoCommit(true);

         psStatement.setString(1, listenerAlias);
         psStatement.setInt(2, replayIDInt);
         psStatement.setString(3, listenerAlias);
         psStatement.setInt(4, replayIDInt);
         int result = psStatement.executeUpdate();
         streamingLogger.debug(
               "0103.0054",
               new String[] {
                     "For listener alias: " + listenerAlias + " while inserting this replay ID:" + replayIDInt
                           + " into the database, number of rows affected is " + result,
                     });
      }
      catch (Exception e) {
         streamingLogger.error("9999.9999",
               "For listener alias: " + listenerAlias + "exception while inserting replay ID :" + replayIDInt
                     + "  into the database", e);
         throw e;
      }
   }

   /**
    * Returns the stored replay ID for the alias, or -1 when no row exists. Once the retry count is
    * exceeded, the failure wrapped in a new Exception reaches the caller, because this loop's
    * finally block only logs.
    */
   public static Integer retrieveReplayIDEntry(String listenerAlias) throws SQLException, Exception {
      
      String msg = "Retrieving replayID for listener alias: " + listenerAlias;
      streamingLogger.debug("0103.0054", msg);
      String table = REPLAY_ID_DETAILS;
      Integer replayID = -1;
      // Selects whole rows by alias, but retrieveReplayID reads only the replay_id column of the
      // first row.
      String getReplayIDQuery = "SELECT * FROM " + table + " WHERE listener_alias = ?";
      streamingLogger.trace("0103.0054", "TRACE QUERY: " + getReplayIDQuery);

      Connection connection = null;
      int failedCount = 0;
      boolean executionCompleted = false;
      do {
         streamingLogger.trace("0103.0054", "TRY retrieve replayID count: " + failedCount);
         try {
            connection = connectionPool.getConnection();
            handleNullConnection(connection);
            debugSchemaInfo(listenerAlias, connection);
            replayID = retrieveReplayID(connection, getReplayIDQuery, listenerAlias);
            executionCompleted = true;
         }
         catch (Throwable e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            if (failedCount > RETRY_COUNT) {
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
                  + " while retrieving replay ID entry from DB for listener alias: " + listenerAlias
                  + " before waiting to retry ");
            logStackTrace(e);
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
            streamingLogger.warn("0103.0054", "Retrying retrieval of replayID from DB for listener alias: "
                  + listenerAlias + " with retryCount = " + failedCount);
         }
         finally {
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "Releasing DB connection during get replayID for listener alias: "
                  + listenerAlias);
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "Get replayID failed for listener alias: " + listenerAlias
                     + " after " + failedCount + " retry");
            }
         }
      }
      while (!executionCompleted);
      streamingLogger.debug("0103.0054", new String[] { "For listener alias: " + listenerAlias
            + " got this replay ID:" + replayID, });
      return replayID;
   }

   /**
    * Reads replay_id from the first matching row, and with no row the value stays -1. getInt
    * returns 0 when the column holds SQL NULL.
    */
   private static Integer retrieveReplayID(Connection connection, String getReplayIDQuery, String listenerAlias)
         throws Exception {
      streamingLogger.debug("0103.0054",
            new String[] { "For listener alias: " + listenerAlias + " retrieving replay ID from the database" });
      int replayID = -1;
      try (PreparedStatement psStatement = connection.prepareStatement(getReplayIDQuery);) {

         psStatement.setString(1, listenerAlias);
         ResultSet resultSet = psStatement.executeQuery();
         if (resultSet.next()) {

            replayID = resultSet.getInt(COLUMN_REPLAYID);
            streamingLogger.info("0103.0054", new String[] { "For listener alias: " + listenerAlias
                  + " got this replay ID:" + replayID + " from the database", });
         }
      }
      catch (Exception e) {
         streamingLogger.error("9999.9999",
               "For listener alias: " + listenerAlias + "exception while retrieving replay ID from database", e);

         throw e;
      }
      //this is added just as an extra observability to make sure we are using the schema the way we think we are
      if (replayID == -1) {
         String schema = connection.getSchema();
         String catalog = connection.getCatalog();
         streamingLogger.warn("0103.0054", "*** schema getting used is this: " + schema
               + " and catalog getting used is this: " + catalog + " for listenerAlias:" + listenerAlias);
         streamingLogger.warn("0103.0054", new String[] { "For listener alias: " + listenerAlias
               + " didn't retrieve replayID from the database, hence returning -1 as replayID", });
      }
      return replayID;
   }

   /**
    * Persists the processing state and message of an event for the given listener alias.
    * 
    * @param listenerAlias
    * @param eventID
    * @param status
    * @param message
    * @throws SQLException
    * @throws Exception
    */
   public static void persistEventProcessingState(String listenerAlias, String eventID, String status, String message)
         throws SQLException, Exception {
      
      // The message text is logged in full at debug level.
      String msg =
            "Going to persist '" + status + "' notification entry for listner alias: " + listenerAlias
                  + " with eventID as: " + eventID + ", notification data as: " + message;
      streamingLogger.debug("0103.0054", new Object[] { msg });
      String table = EVENT_PROCESSING_DETAILS;
      // status must be one of the five state names. Any other value, including null, makes get
      // return null, and unboxing that into an int throws NullPointerException before the retry
      // loop starts.
      int eventProcesssingState = stringToIntStateMapping.get(status);
      // Upsert of all four columns: when the insert clashes with an existing key, the clashing row
      // takes the new state and message, so a later state overwrites an earlier one.
      String upsertProcessingStateQuery =
            "INSERT INTO " + table + " (listener_alias, event_id, state, message)" + " VALUES (?, ?, ?, ?)"
                  + " ON DUPLICATE KEY UPDATE " + COLUMN_LISTENERALIAS + " = ?, " + COLUMN_EVENTID + " = ?, "
                  + COLUMN_STATE + " = ?, " + COLUMN_MESSAGE + " = ?";

      streamingLogger.trace("0103.0054", "TRACE QUERY: " + upsertProcessingStateQuery);

      Connection connection = null;
      int failedCount = 0;
      boolean executionCompleted = false;
      do {
         streamingLogger.trace("0103.0054", "TRY saving event processing state for listenerAlias:" + listenerAlias
               + " in DB count: " + failedCount);
         try {
            connection = connectionPool.getConnection();
            handleNullConnection(connection);
            debugSchemaInfo(listenerAlias, connection);
            
            saveEventProcessingState(connection, upsertProcessingStateQuery, listenerAlias, eventID,
                  eventProcesssingState, message);
            executionCompleted = true;
         }
         catch (Exception e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            if (failedCount > RETRY_COUNT) {
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
                  + " while persisting event processing state entry into DB for listener alias: "
                  + listenerAlias);
            logStackTrace(e);
            // If the failure came from a character-set error, the next attempt stores the
            // placeholder text instead of the original message. Other failures retry with the
            // message unchanged.
            message = checkAndUpdate(message, e);
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
         }
         finally {
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "Releasing DB connection during persisting event state for listener alias: "
                  + listenerAlias);
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "Persisting event state failed for listener alias: " + listenerAlias
                     + " after " + failedCount + " retry");
               break;
            }
         }
      }
      while (!executionCompleted);

   }


   /**
    * Returns the placeholder when the exception text contains the character-set marker, and
    * otherwise the message it was given. An exception with a null message leaves the message as it
    * was.
    */
   private static String checkAndUpdate(String message, Exception e) {
      if ((Objects.nonNull(e.getMessage()) && e.getMessage().contains(INCORRECT_STRING_VALUE))) {
         streamingLogger
               .warn("0103.0054",
                     "Looks like insert of event message failed due to character set incompatibility issue. Will store a placeholder message instead.");
         message = DUMMY_MESSAGE_DUE_TO_UNSUPPORTED_CHARACTER_STRING;
      }
      return message;
   }


   /**
    * Binds alias, event ID, state code and message at positions 1 to 4 for the insert and again at
    * 5 to 8 for the update clause, in the order of the column lists in the query.
    */
   private static void saveEventProcessingState(Connection connection, String upsertProcessingStateQuery,
         String listenerAlias, String eventID, int eventProcesssingState, String message) throws Exception {
      try (
            PreparedStatement psStatement = connection.prepareStatement(upsertProcessingStateQuery);) {
         connection.setAutoCommit(true);
         psStatement.setString(1, listenerAlias);
         psStatement.setString(2, eventID);
         psStatement.setInt(3, eventProcesssingState);
         psStatement.setString(4, message);
         psStatement.setString(5, listenerAlias);
         psStatement.setString(6, eventID);
         psStatement.setInt(7, eventProcesssingState);
         psStatement.setString(8, message);
         int result = psStatement.executeUpdate();
         String resultMsg = "The result that we got is :" + result;
         streamingLogger.debug("0103.0054", resultMsg);
      }
      catch (Exception e) {
         throw e;
      }
   }

   /**
    * Gets event state for given combination of in listener alias and event ID from the database. If
    * there is no entry for the event, NO_DATA is returned.
    * 
    * @param listenerAlias
    * @param eventID
    * @return the processing state of the event, or NO_DATA
    */
   public static String getEventProcessingState(String listenerAlias, String eventID) throws SQLException, Exception {

      // Stays NO_DATA only when no row matches; a completed attempt replaces it with getState's
      // result.
      String processingState = NO_DATA;
     
      String msg = "Retrieving Processing state for listener alias: " + listenerAlias + " and eventID: " + eventID;
      streamingLogger.debug("0103.0054", msg);
      String table = EVENT_PROCESSING_DETAILS;
      // Selects by alias and event ID together, so the same event ID under two aliases keeps two
      // separate states.
      String getProcessingStateQuery =
            "SELECT " + PROCESSING_STATE + " FROM " + table + " WHERE " + COLUMN_LISTENERALIAS
                  + " = ? AND " + COLUMN_EVENTID + " = ?";

      streamingLogger.trace("0103.0054", "TRACE QUERY: " + getProcessingStateQuery);

      Connection connection = null;
      int failedCount = 0;
      boolean executionCompleted = false;
      do {
         streamingLogger.trace("0103.0054", "TRY getting event processing state for listenerAlias:" + listenerAlias
               + " in DB count: " + failedCount);
         try {
            connection = connectionPool.getConnection();
            debugSchemaInfo(listenerAlias, connection);
            handleNullConnection(connection);
            processingState = getState(connection, getProcessingStateQuery, listenerAlias, eventID);
            executionCompleted = true;
         }
         catch (Throwable e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            // Once the retry count is exceeded, this wrapped exception reaches the caller; the
            // finally block only logs the failure.
            if (failedCount > RETRY_COUNT) {
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
                  + " while retrieving event processing state from DB for listener alias: " + listenerAlias
                  + " and eventID: " + eventID
            );
            logStackTrace(e);
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
         }
         finally {
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "releasing DB connection during getEventProcessing state for listener alias: "
                  + listenerAlias);
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "get event state failed for listener alias: " + listenerAlias
                     + " after " + failedCount + " retry");
            }
         }
      }
      while (!executionCompleted);
      streamingLogger.debug("0103.0054", "Processing state for listener alias: " + listenerAlias + " and eventID: "
            + eventID + " is: " + processingState);

      return processingState;
   }


   /**
    * Logs the connection's schema and catalog at debug level. An SQLException from either call
    * counts as a failed attempt in the calling loop.
    */
   private static void debugSchemaInfo(String listenerAlias, Connection connection) throws SQLException {
      //this is added just as an extra observability to make sure we are using the schema the way we think we are
      String schema = connection.getSchema();
      String catalog = connection.getCatalog();
      streamingLogger.debug("0103.0054", "*** schema getting used is this: " + schema
            + " and catalog getting used is this: " + catalog + " for listenerAlias:" + listenerAlias);
   }

   /**
    * Maps the integer code of the first matching row back to a state name. With no row the result
    * is NO_DATA, and a code with no entry in intToStringStateMapping yields null.
    */
   private static String getState(Connection connection, String getProcessingStateQuery, String listenerAlias,
         String eventID) throws Exception {
      int state = 0; // initial state
      String processingState = NO_DATA;

      try (PreparedStatement psStatement = connection.prepareStatement(getProcessingStateQuery);) {
         psStatement.setString(1, listenerAlias);
         psStatement.setString(2, eventID);
         ResultSet resultSet = psStatement.executeQuery();
         if (resultSet.next()) {
            state = resultSet.getInt(PROCESSING_STATE);
            processingState = intToStringStateMapping.get(state);
         }
      }
      catch (Exception e) {
         throw e;
      }
      return processingState;
   }

   /**
    * Returns whether an Event is already processed or not..
    * 
    * @param listenerAlias
    * @param eventID
    * @return boolean
    * @throws Exception
    * @throws SQLException
    */
   public static boolean isEventAlreadyProcessed(String listenerAlias, String eventID) throws SQLException, Exception {

      // A database failure that outlasts the retries is thrown from here rather than being treated
      // as a new event.
      String eventProcessingState = getEventProcessingState(listenerAlias, eventID);

      if (NO_DATA.equals(eventProcessingState)) {
         streamingLogger.debug("0103.0054", "Got no processing entry for event with eventID: " + eventID);
         return false; // new event
      }
      if (PROCESSING_STATE_HANDED_OVER.equals(eventProcessingState)) {
         streamingLogger.debug("0103.0054", "The event for listener: " + listenerAlias + " with eventID: "
               + eventID + " is in " + eventProcessingState + " state");

         return true; // already handed over for processing
      }
      if (PROCESSING_STATE_RECEIVED.equals(eventProcessingState)) {
         streamingLogger.debug("0103.0054", "The event for listener: " + listenerAlias + " with eventID: "
               + eventID + " is in " + eventProcessingState + " state");

         return false; // received but not yet handed over; process it again
      }
      if (PROCESSING_STATE_PROCESSED.equals(eventProcessingState)
            || PROCESSING_STATE_PROCESSED_WITH_SUCCESS.equals(eventProcessingState)
            || PROCESSING_STATE_PROCESSED_WITH_ERROR.equals(eventProcessingState)) {
         return true; // already processed
      }

      // getEventProcessingState yields only the five names, NO_DATA or null, so this line is
      // reached only for null. Such an event, whose stored code is unknown, counts as not
      // processed.
      return false;
   }


   /**
    * Reads every row of the replay table into a list of two-entry maps, one per row, with the
    * replay ID as a string, e.g. {listener_alias=orders, replay_id=17}. An empty table gives an
    * empty list.
    */
   public static List<Map<String, String>> retrieveAllReplayIDEntries() throws SQLException, Exception {
      String msg = "Retrieving all replayID entries";
      streamingLogger.debug("0103.0054", msg);
      String table = REPLAY_ID_DETAILS;
      String getAllReplayIDQuery = "SELECT * FROM " + table;
      streamingLogger.trace("0103.0054", "TRACE QUERY: " + getAllReplayIDQuery);

      Connection connection = null;
      // Starts empty and is replaced only when an attempt completes.
      List<Map<String, String>> replayIDEntries = new ArrayList<>();
      int failedCount = 0;
      boolean executionCompleted = false;
      do {
         streamingLogger.trace("0103.0054", "TRY retrieve All replayID entry count: " + failedCount);
         try {
            connection = connectionPool.getConnection();
            handleNullConnection(connection);
            replayIDEntries = getAllReplayIDEntries(getAllReplayIDQuery, connection);
            executionCompleted = true;
         }
         catch (Throwable e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            if (failedCount > RETRY_COUNT) {
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
                  + " while retrieving All replay ID entries from DB");
            logStackTrace(e);
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
         }
         finally {
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "Releasing DB connection during getting all replayID entries ");
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "Getting all replayID entries failed after " + failedCount
                     + " retry");
               break;
            }
         }
      }
      while (!executionCompleted);
      // Runs after the loop, logging one debug line per alias.
      for (Map<String, String> entry : replayIDEntries) {
         String alias = entry.get(COLUMN_LISTENERALIAS);
         String replayid = entry.get(COLUMN_REPLAYID);
         streamingLogger.debug("0103.0054", new String[] { " listener alias: " + alias + " replay ID:" + replayid, });

      }

      return replayIDEntries;
   }

   /**
    * getInt turns a SQL NULL replay_id into 0, so such a row shows "0", while getString leaves a
    * NULL alias as null.
    */
   private static List<Map<String, String>> getAllReplayIDEntries(String getAllReplayIDQuery, Connection connection)
         throws Exception {
      List<Map<String, String>> finalList = new ArrayList<>();
      try (PreparedStatement psStatement = connection.prepareStatement(getAllReplayIDQuery);) {
         ResultSet resultSet = psStatement.executeQuery();
         while (resultSet.next()) {

            String listener_Alias = resultSet.getString(COLUMN_LISTENERALIAS);
            Integer replayID = resultSet.getInt(COLUMN_REPLAYID);
            Map<String, String> aliasToReplayIDmap = new HashMap<>();
            aliasToReplayIDmap.put(COLUMN_LISTENERALIAS, listener_Alias);
            aliasToReplayIDmap.put(COLUMN_REPLAYID, replayID.toString());
            finalList.add(aliasToReplayIDmap);
         }
      }
      catch (Exception e) {
         throw e;
      }
      return finalList;
   }

   /**
    * Deletes the replay row for the alias and returns the number of rows deleted, which is 0 when
    * no row existed.
    */
   public static Integer removeReplayIDEntry(String listenerAlias) throws SQLException, Exception {
      String msg = "Removing replayID for listener alias: " + listenerAlias;
      streamingLogger.debug("0103.0054", msg);
      String table = REPLAY_ID_DETAILS;
      Integer rowsDeleted = 0;
      String removeReplayEntryQuery = "DELETE FROM " + table + " WHERE listener_alias = ?";
      streamingLogger.trace("0103.0054", "TRACE QUERY: " + removeReplayEntryQuery);

      Connection connection = null;
      int failedCount = 0;
      boolean executionCompleted = false;
      do {
         streamingLogger.trace("0103.0054", "TRY removing replayID entry for listenerAlias: " + listenerAlias
               + " count: " + failedCount);
         try {
            connection = connectionPool.getConnection();
            handleNullConnection(connection);
            rowsDeleted = removeReplayID(connection, removeReplayEntryQuery, listenerAlias);
            executionCompleted = true;
         }
         catch (Throwable e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            if (failedCount > RETRY_COUNT) {
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054", "Got this error: " + e.getLocalizedMessage()
                  + " while removing replay ID entry from DB for listener alias: " + listenerAlias);
            logStackTrace(e);
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
         }
         finally {
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "Releasing DB connection during remove replayID for listener alias: "
                  + listenerAlias);
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "Remove replayID failed for listener alias: " + listenerAlias
                     + " after " + failedCount + " retry");
               break;
            }
         }
      }
      while (!executionCompleted);
      streamingLogger.debug("0103.0054", new String[] { "While removing replayID entryFor listener alias: "
            + listenerAlias + "affeceted rows are:" + rowsDeleted, });
      return rowsDeleted;
   }

   /**
    * Only changes an existing row: unlike persistReplayIDEntry it inserts nothing, so the returned
    * count is 0 when the alias has no row.
    */
   public static Integer updateReplayIDEntry(String listenerAlias, int replayID) throws SQLException, Exception {
      String msg = "Updating replayID " + replayID + " for listener alias: " + listenerAlias;
      streamingLogger.debug("0103.0054", msg);
      String table = REPLAY_ID_DETAILS;
      Integer rowsUpdated = 0;
      String updateReplayEntryQuery = "UPDATE " + table + " SET replay_id = ? WHERE listener_alias = ?";
      streamingLogger.trace("0103.0054", "TRACE QUERY: " + updateReplayEntryQuery);

      Connection connection = null;
      int failedCount = 0;
      boolean executionCompleted = false;
      do {
         streamingLogger.trace("0103.0054", "TRY updating replayID entry with replayID as: " + replayID
               + " for listenerAlias: " + listenerAlias + " count: " + failedCount);
         try {
            connection = connectionPool.getConnection();
            handleNullConnection(connection);
            rowsUpdated = updateReplayID(connection, updateReplayEntryQuery, replayID, listenerAlias);
            executionCompleted = true;
         }
         catch (Throwable e) {
            failedCount++;
            ConnectionUtils.removeConnection(connection);
            if (failedCount > RETRY_COUNT) {
               throw new Exception(e);
            }
            streamingLogger.error("0103.0054",
                  "Got this error: " + e.getLocalizedMessage() + " while updating replay ID entry :" + replayID
                        + " in DB for listener alias: " + listenerAlias);
            logStackTrace(e);
            Thread.currentThread().sleep(getCalculatedWaitTime(failedCount));
         }
         finally {
            ConnectionUtils.releaseConnection(connection);
            streamingLogger.trace("0103.0054", "Releasing DB connection during update replayID: " + replayID
                  + " for listener alias: " + listenerAlias);
            if (failedCount > RETRY_COUNT) {
               streamingLogger.error("0103.0054", "Update replayID :" + replayID + "failed for listener alias: "
                     + listenerAlias + " after " + failedCount + " retry");
               break;
            }
         }

      }
      while (!executionCompleted);
      streamingLogger.debug("0103.0054", new String[] { "While updating replayID entryFor listener alias: "
            + listenerAlias + "affeceted rows are:" + rowsUpdated, });
      return rowsUpdated;
   }

   /**
    * Binds the new replay ID at position 1 and the alias at 2, matching the SET and WHERE order in
    * the query, and returns the row count from executeUpdate.
    */
   private static Integer updateReplayID(Connection connection, String updateQuery, int replayID, String listenerAlias)
         throws Exception {
      int row = 0;
      try (PreparedStatement psStatement = connection.prepareStatement(updateQuery);) {
         connection.setAutoCommit(true);
         psStatement.setInt(1, replayID);
         psStatement.setString(2, listenerAlias);
         row = psStatement.executeUpdate();

      }
      catch (Exception e) {
         throw e;
      }
      return row;
   }


   /**
    * Binds the alias into the DELETE and returns how many rows it removed.
    */
   private static int removeReplayID(Connection connection, String removeReplayEntryQuery, String listenerAlias)
         throws Exception {
      int row = 0;
      try (PreparedStatement psStatement = connection.prepareStatement(removeReplayEntryQuery);) {
         connection.setAutoCommit(true);

         psStatement.setString(1, listenerAlias);

         row = psStatement.executeUpdate();

      }
      catch (Exception e) {
         throw e;
      }
      return row;
   }


   /**
    * Returns the message attributes.
    * 
    * @param event {@link Event}
    * @return Message attributes. <code>null</code> if there are no attributes.
    */
   public static Map<String, Attribute> extractAttributes(Event event) throws EventProcessingException {
      // Without an attribute extractor the result is null; getEventId takes that as no ID attributes.
      AttributeExtractor attributeExtractor = event.getAttributeExtractor();
      Map<String, Attribute> attributes = null;
      if (attributeExtractor != null) {
         // The content is first rendered as JSON text, and that string is what the extractor
         // receives.
         String messageContent = getMessageContent(event);
         attributes = attributeExtractor.extract(messageContent);
      }
      streamingLogger.debug("9999.9999", "[" + event.getSubscriber() + "]- Extracted event attributes \""
            + attributes);
      return attributes;
   }
   

   /**
    * Expects event.getMessage() to be a TypedMessage whose content is a CometD Message; other
    * types fail with ClassCastException. A new Jetty JSON generator renders the message on each
    * call.
    */
   public static String getMessageContent(Event event) {
      Message messageContent =
            (Message) ((TypedMessage) event.getMessage()).getContent();
      return new JettyJSONContextClient().getGenerator().generate(messageContent);
   }

   /**
    * Joins the value of each attribute flagged as an ID, each preceded by a dot. ID attributes
    * with values A and 42 give ".A.42", in the map's iteration order, and a map with no ID
    * attributes also gives an empty string.
    */
   public static String getEventId(Map<String, Attribute> attributes) {
      StringBuilder messageIdBuilder = new StringBuilder("");
      if (attributes == null) return ""; // no extractor: such events are still processed
      for (String name : attributes.keySet()) {
         Attribute attribute = attributes.get(name);
         // Attributes not flagged as IDs add nothing to the result.
         if (attribute.isId()) {
            messageIdBuilder.append(".").append(attribute.getValue());
         }
      }
      return messageIdBuilder.toString();
   }

   /**
    * Turns a null connection from the pool into a RuntimeException, so the caller's retry loop
    * counts it as a failed attempt.
    */
   private static void handleNullConnection(Connection connection) {
      if (connection == null) {
         streamingLogger.error("0103.0054", NO_CONNECTION_FOR_POOL_ERROR);
         throw new RuntimeException(NO_CONNECTION_FOR_POOL_ERROR);
      }
   }

   /**
    * Logs the full stack trace, including nested causes, as one error entry.
    */
   public static void logStackTrace(Throwable e) {
      String fullStackTrace = ExceptionUtils.getFullStackTrace(e);
      streamingLogger.error("0103.0054", fullStackTrace);
   }

   /**
    * The wait is failedCount times RETRY_WAIT_TIME, computed as a long. With a base of 2000 this
    * gives 2000, 4000 and 6000 ms for failures 1 to 3.
    */
   private static long getCalculatedWaitTime(int failedCount) {
      long calculatedWaitTime = failedCount * RETRY_WAIT_TIME;
      streamingLogger.trace("0103.0054", "Wait time going to be: " + calculatedWaitTime);
      return calculatedWaitTime;
   }

   /**
    * Checks that the pool yields a connection and that both tables answer a one-row SELECT on the
    * queried columns, with no retry. Returns true on success; any failure removes the connection
    * and is thrown wrapped in a new Exception.
    */
   public static boolean validateDBConnection() throws Exception {
      Connection connection = connectionPool.getConnection();
      if (connection == null) {
         streamingLogger.error("0103.0054", NO_CONNECTION_FOR_POOL_ERROR);
         throw new Exception(NO_CONNECTION_FOR_POOL_ERROR);
      }
      // limit 1 keeps the check small whatever the table size, and the query also succeeds on an
      // empty table.
      String getReplayIDDetailsAll = "SELECT " + COLUMN_LISTENERALIAS + " FROM " + REPLAY_ID_DETAILS + " limit 1";
      String getEventStatesAll =
            "SELECT " + COLUMN_LISTENERALIAS + "," + " " + COLUMN_EVENTID + " " + "FROM " + EVENT_PROCESSING_DETAILS
                  + " limit 1";

      try {

         executeDummyQuery(connection, getReplayIDDetailsAll);
         executeDummyQuery(connection, getEventStatesAll);
      }
      catch (Throwable e) {
         ConnectionUtils.removeConnection(connection);
         logStackTrace(e);
         streamingLogger.error("0103.0054",
               "Got this exception while validating DB connection: " + e.getLocalizedMessage());
         throw new Exception(e);

      }
      finally {
         ConnectionUtils.releaseConnection(connection);
      }
      return true;
   }

   /**
    * Running the query is enough for a missing table or column to raise an SQLException. The fetch
    * size it returns is a driver hint, not a row count.
    */
   private static int executeDummyQuery(Connection connection, String dummyQuery) throws Exception {
      int fetchSize = 0;
      try (PreparedStatement psStatement = connection.prepareStatement(dummyQuery);) {
         ResultSet resultSet = psStatement.executeQuery();
         fetchSize = resultSet.getFetchSize();

      }
      catch (Exception e) {
         throw e;
      }
      return fetchSize;
   }

}
