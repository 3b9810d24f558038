/*
 * Reads audit records from a database through a JDBC connection pool named by the formatter's JDBC
 * URI. The constructor resolves the pool once. read queries the configured audit table and turns
 * each row into an IData keyed by column name, replacing non-empty BLOB columns with an HTML size
 * anchor that carries the row's MSGID. readField answers that anchor: it fetches one column of one
 * row and decodes BLOB contents with the given charset. Each call borrows its own connection and
 * returns it in a finally block, so no state is held between calls.
 */
package com.zallador.pg.pgmen.events.audit.reader;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.audit.BaseAuditFormatter;
import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class AuditJdbcReader extends AuditReader
{
  /**
   * Pool alias taken from the text after the last '/' of the JDBC URI; the constructor sets it
   * once.
   */
  private String _funcAlias = null;
  private IJDBCConnPool _connPool = null;
  protected static final String PK_COLUMN = "MSGID";
  protected static final String AUDIT_TS_COLUMN = "audittimestamp";
  protected static final String INSERT_TS_COLUMN = "inserttimestamp";
  protected static final String SERVERID_COLUMN = "serverid";
  /**
   * SimpleDateFormat is not thread-safe, so createSql formats with it only while synchronized on
   * it.
   */
  protected static SimpleDateFormat ISO_DT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /*
   * Constructor
   */
  AuditJdbcReader(BaseAuditFormatter formatter) throws Exception
  {
    super(formatter);
    String jdbcURI = formatter.getJdbcUri();
    // pos stays at most 0 for a null URI, for a URI without '/' (-1) or with '/' only at index 0;
    // all of these take the error branch. For "jdbc:x/AuditPool" the alias is "AuditPool".
    int pos = 0;
    if (jdbcURI != null)
      pos = jdbcURI.lastIndexOf('/');
    if (pos > 0)
    {
      _funcAlias = jdbcURI.substring(pos + 1);
      _connPool = JDBCConnectionManager.getConnPool(_funcAlias);
      if (_connPool == null)
      {
        LOG_RES.logger().error("0205.0507", new Object[] { _funcAlias });
        throw new PgMenException("0205.0507", new Object[] { _funcAlias }, CLASS_LOADER);
      }
    }
    else
    {
      LOG_RES.logger().error("0205.0508", new Object[] { jdbcURI });
      throw new PgMenException("0205.0508", new Object[] { jdbcURI }, CLASS_LOADER);
    }
  }

  /*
   * Reads audit records from the database. Returns a list of IData
   */
  @Override
  List<IData> read(int numEntries, boolean reverse, Date startDate, Date endDate) throws PgMenException
  {
    List<IData> results = new ArrayList<IData>();
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    IDataCursor edc = null;
    try
    {
      IWmAuditFieldType fields[] = _auditConfig.getAuditRecordType().getFieldTypes();
      String sql = createSql(_auditConfig.getAuditRecordType(), startDate, endDate, reverse);
      conn = _connPool.getConnection();
      stmt = conn.createStatement();

      // Caps the row count; zero or a negative value leaves it uncapped. With the order by that
      // createSql adds, reverse plus a cap yields the newest numEntries rows.
      if (numEntries > 0)
        stmt.setMaxRows(numEntries);
      Object objVal = null;
      String strVal = null;
      String fieldName = null;
      String pkValue = null;
      // try to execute the query
      boolean gotResults = stmt.execute(sql);
      if (gotResults)
      {
        rs = stmt.getResultSet();
        while (rs.next())
        {
          IData entry = IDataFactory.create();
          edc = entry.getCursor();
          // The key is read before the fields so each BLOB anchor can point back to this row.
          pkValue = rs.getString(PK_COLUMN);
          for (IWmAuditFieldType field : fields)
          {
            fieldName = field.getColumnName();
            // Whether a column is a BLOB comes from the configured field type, not from the result
            // set metadata.
            if (Types.BLOB == field.getJdbcType())
            {
              long bLen = 0;
              String blobSz = null;
              objVal = rs.getObject(fieldName);
              if (objVal instanceof Blob)
              {
                Blob blob = (Blob) objVal;
                bLen = blob.length();
              }
              else if (objVal instanceof byte[])
              {
                bLen = ((byte[]) objVal).length;
              }
              // bLen stays 0 when the value is null or neither a Blob nor a byte[], so such
              // columns become an empty string.
              if (bLen > 0)
              {
                // Integer division with 1,024,000 as the megabyte: 2,500,000 bytes shows "2 Mb",
                // 5,000 shows "4 Kb", and exactly 1024 shows "1024 Bytes" because the tests use >.
                if (bLen > 1024 * 1000)
                  blobSz = (bLen / (1024 * 1000)) + " Mb";
                else if (bLen > 1024)
                  blobSz = (bLen / 1024) + " Kb";
                else
                  blobSz = bLen + " Bytes";
                // The query parameters match readField's arguments (pkname, rowid, colname,
                // jdbctype, charset), so following the anchor loads the full value.
                strVal = "<a href=\"/WmMediator/auditField.dsp?pkname=" + PK_COLUMN + "&rowid=" + pkValue + "&colname=" + fieldName + "&jdbctype=" + field.getJdbcType() + "&charset=UTF-8\">" +blobSz+ "</a>";
              }
              else
              {
                strVal = "";
              }
            }
            else
            {
              objVal = rs.getObject(fieldName);
              if (objVal == null)
                strVal = "";
              else
                strVal = objVal.toString();
            }
            IDataUtil.put(edc, fieldName, strVal);
          }
          // The timestamp and server columns are added after the configured fields under fixed
          // keys, whatever the field list contains.
          objVal = rs.getObject(AUDIT_TS_COLUMN);
          IDataUtil.put(edc, "AuditTimestamp", objVal.toString());
          objVal = rs.getObject(INSERT_TS_COLUMN);
          IDataUtil.put(edc, "InsertTimestamp", objVal.toString());
          strVal = (String) rs.getObject(SERVERID_COLUMN);
          IDataUtil.put(edc, "ServerId", strVal);
          // The cursor is destroyed per row and nulled so the finally block does not destroy it a
          // second time.
          edc.destroy();
          edc = null;
          results.add(entry);
        }
      }
    }
    catch (Throwable t)
    {
      // Any failure, including getting a connection or building the SQL, is logged and rethrown as
      // a PgMenException after the finally block closes what was opened.
      LOG_RES.logger().error("0205.0509", new Object[] { t.getMessage() }, t);
      throw new PgMenException("0205.0509", new Object[] { t.getMessage() }, t, BUNDLE_NAME, CLASS_LOADER);
    }
    finally
    {
      // Each close sits in its own try so a failing close cannot stop the connection from going
      // back to the pool.
      try
      {
        if (rs != null)
          rs.close();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      try
      {
        if (stmt != null)
          stmt.close();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      try
      {
        if (conn != null)
          _connPool.releaseConnection(conn);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      if (edc != null)
        edc.destroy();
    }
    return results;
  }

  /*
   * Reads a field from audit record. Returns an IData
   */
  @Override
  IData readField(String pkName, String rowId, String colName, int jdbcType, String charset) throws PgMenException
  {
    IData entry = IDataFactory.create();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InputStream isBlob = null;
    IDataCursor edc = null;
    try
    {
      // Column names are concatenated into the SQL, so only names that match a fixed or configured
      // audit column get through; the row id is passed as a bind parameter instead.
      if (!isAuditColumn(colName))
        throw new IllegalArgumentException("Unknown column: " + colName);
      if (!isAuditColumn(pkName))
        throw new IllegalArgumentException("Unknown column: " + pkName);
      String tableName = _auditConfig.getTableOrFilename();
      String sql = "select " + colName + " from " + tableName + " where " + pkName + "=?";
      conn = _connPool.getConnection();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, rowId);
      Object objVal = null;
      String strVal = null;
      // A null or empty charset falls back to UTF-8 for decoding BLOB bytes.
      if (charset == null || charset.length() == 0)
        charset = "UTF-8";
      // try to execute the query
      boolean gotResults = stmt.execute();
      if (gotResults)
      {
        rs = stmt.getResultSet();
        // Only the first matching row is used; with no match the returned IData is empty.
        if (rs.next())
        {
          edc = entry.getCursor();
          objVal = rs.getObject(colName);
          if (Types.BLOB == jdbcType)
          {
            if (objVal instanceof Blob)
            {
              try
              {
                // get a chunked input stream, stream it in read chunks
                StringBuilder sb = new StringBuilder();
                Blob blob = (Blob) objVal;
                isBlob = blob.getBinaryStream();
                // Have a Buffered reader
                BufferedReader br = new BufferedReader(new InputStreamReader(isBlob, charset));
                // Decodes the stream in 4096-character chunks until read returns -1, so large
                // BLOBs need not fit in one buffer.
                char[] buf = new char[4096];
                int n = 0;
                // now read the audit blob
                do
                {
                  n = br.read(buf);
                  if (n > 0)
                    sb.append(buf, 0, n);
                }
                while (n != -1);
                strVal = sb.toString();
              }
              finally
              {
                // The stream is closed even if decoding fails; the outer catch still wraps that
                // failure.
                if (isBlob != null)
                  isBlob.close();
              }
            }
            else if (objVal instanceof byte[])
            {
              // Some drivers return BLOB columns as byte arrays rather than Blob objects; these
              // are decoded in one step.
              strVal = new String((byte[]) objVal, charset);
            }
          }
          else
          {
            // A non-BLOB column value that is not a String raises ClassCastException, which the
            // catch turns into a PgMenException.
            strVal = (String) objVal;
          }
          // strVal stays null when a BLOB column is null or of another type, and that null is what
          // gets stored.
          IDataUtil.put(edc, colName, strVal);
        }
      }
    }
    catch (Throwable t)
    {
      LOG_RES.logger().error("0205.0509", new Object[] { t.getMessage() }, t);
      throw new PgMenException("0205.0509", new Object[] { t.getMessage() }, t, BUNDLE_NAME, CLASS_LOADER);
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      try
      {
        if (stmt != null)
          stmt.close();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      try
      {
        if (conn != null)
          _connPool.releaseConnection(conn);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      if (edc != null)
        edc.destroy();
    }
    return entry;
  }

  /**
   * Nothing to release: connections are borrowed and returned inside each read call.
   */
  @Override
  // No-op method
  void close()
  {
  }

  /*
   * Checks that a name is one of the columns of the audit table.
   */
  private boolean isAuditColumn(String name) throws Exception
  {
    // Matching ignores case, so "msgid" and "MSGID" are both accepted.
    if (name == null)
      return false;
    if (PK_COLUMN.equalsIgnoreCase(name) || AUDIT_TS_COLUMN.equalsIgnoreCase(name)
        || INSERT_TS_COLUMN.equalsIgnoreCase(name) || SERVERID_COLUMN.equalsIgnoreCase(name))
      return true;
    for (IWmAuditFieldType field : _auditConfig.getAuditRecordType().getFieldTypes())
    {
      if (name.equalsIgnoreCase(field.getColumnName()))
        return true;
    }
    return false;
  }

  /*
   * Creates a query.
   */
  private String createSql(IWmAuditRecordType auditRecordType, Date startDt, Date endDt, boolean reverse) throws Exception
  {
    String tableName = _auditConfig.getTableOrFilename();
    // select * keeps the fixed timestamp and server columns available alongside the configured
    // fields.
    StringBuilder sb = new StringBuilder("select * from " + tableName);
    boolean hasEndDt = (endDt != null);
    // Both bounds are exclusive; with both dates the clause reads "audittimestamp > {ts ...} and
    // audittimestamp < {ts ...}" using JDBC timestamp escape syntax.
    if ((startDt != null) || (endDt != null))
    {
      sb.append(" where ");
      if (startDt != null)
      {
        synchronized (ISO_DT)
        {
          sb.append(" " + AUDIT_TS_COLUMN + " > {ts '" + ISO_DT.format(startDt) + "' }");
        }
        if (hasEndDt)
          sb.append(" and ");
      }
      if (endDt != null)
      {
        synchronized (ISO_DT)
        {
          sb.append(" " + AUDIT_TS_COLUMN + " < {ts '" + ISO_DT.format(endDt) + "' }");
        }
      }
    }
    // Ascending by audit timestamp unless reverse is set.
    sb.append(" order by " + AUDIT_TS_COLUMN);
    if (reverse)
      sb.append(" desc");
    return sb.toString();
  }
}
