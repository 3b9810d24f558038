/*
 * Replaces AuditRecordSender's behavior without touching the auditing subsystem: init and destroy
 * do nothing, and each sent audit record is appended to a shared list instead of being logged.
 */
package com.zallador.pg.pgmen.events.audit;

import com.webmethods.sc.auditing.api.IWmAuditRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuditRecordSenderMock extends AuditRecordSender {

    /**
     * Static and synchronized, so records from all instances and threads accumulate until a caller
     * clears the list.
     */
    public static List<IWmAuditRecord> _auditRecords =
        Collections.synchronizedList(new ArrayList<IWmAuditRecord>()); 
    
    protected void onInit() throws Exception {
    }

    protected void onDestroy() throws Exception {
    }
    
    protected void onSend(Serializable eventContent) throws Exception {
        if (eventContent instanceof IWmAuditRecord) {
            IWmAuditRecord auditRecord = (IWmAuditRecord) eventContent;
            _auditRecords.add(auditRecord);
        }
        else {
            throw new Exception("Expected IWmAuditRecord, but received: " + 
               eventContent.getClass().getName());
        }
    }  
}
