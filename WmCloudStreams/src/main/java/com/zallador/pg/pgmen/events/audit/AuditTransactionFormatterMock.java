/*
 * Leaves AuditTransactionFormatter's init and destroy hooks empty; everything else is inherited.
 */
package com.zallador.pg.pgmen.events.audit;

public class AuditTransactionFormatterMock extends
AuditTransactionFormatter {

    protected void onInit() throws Exception {
    }

    protected void onDestroy() throws Exception {
    }
}
