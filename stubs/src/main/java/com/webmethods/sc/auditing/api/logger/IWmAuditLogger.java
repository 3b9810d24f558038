/* Stand-in for the host integration server's API: writes audit records. */
package com.webmethods.sc.auditing.api.logger;

import com.webmethods.sc.auditing.api.IWmAuditRecord;
import com.webmethods.sc.auditing.api.WmAuditException;
import java.util.UUID;

public interface IWmAuditLogger {
    void setContextStack(UUID[] contextStack);
    void logRecord(IWmAuditRecord record) throws WmAuditException;
}
