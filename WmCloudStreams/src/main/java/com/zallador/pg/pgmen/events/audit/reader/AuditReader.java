package com.zallador.pg.pgmen.events.audit.reader;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.audit.BaseAuditFormatter;
import com.wm.data.IData;
import java.util.Date;
import java.util.List;

/**
 * Reads back the audit records a formatter's records were stored as. The formatter names the
 * record type and where the records are.
 */
public abstract class AuditReader {
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(AuditReader.class, PGLoggingResources.LoggingFacility.MEN_READERS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    protected final BaseAuditFormatter _auditConfig;

    protected AuditReader(BaseAuditFormatter inFormatter) {
        _auditConfig = inFormatter;
    }

    /** A reader of the records stored in the formatter's database. */
    public static AuditReader forFormatter(BaseAuditFormatter inFormatter) throws Exception {
        return new AuditJdbcReader(inFormatter);
    }

    abstract List<IData> read(int numEntries, boolean reverse, Date startDate, Date endDate) throws PgMenException;

    abstract IData readField(String pkName, String rowId, String colName, int jdbcType, String charset) throws PgMenException;

    abstract void close();

    /** Up to numEntries records between the dates (either may be null), newest first when reverse. */
    public List<IData> readRecords(int numEntries, boolean reverse, Date startDate, Date endDate) throws PgMenException {
        return read(numEntries, reverse, startDate, endDate);
    }

    /** One (large) field of a record, by the record's key. */
    public IData readRecordField(String pkName, String rowId, String colName, int jdbcType, String charset) throws PgMenException {
        return readField(pkName, rowId, colName, jdbcType, charset);
    }

    public void release() { close(); }
}
