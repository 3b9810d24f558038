/*
 * Transaction event built from one service invocation. It keeps the invocation together with
 * optional request and response payloads and a total data size, and turns status and timestamp
 * into localized log text. All events share a single static date format, which is guarded by
 * synchronization.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.webmethods.sc.LocalizedMessage;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TransactionEvent extends DCEvent {
    protected ServiceInvokeEvent _sie = null;
    protected String _requestPayload = null;
    protected String _responsePayload = null;
    protected int _totalDataSize = 0;
    private static final long serialVersionUID = 2L;
    protected static final DateFormat DATE_FORMAT = DateFormat.getInstance();
    protected static final String UNK_LITERAL = "unknown";
    /**
     * The timestamp is the invocation's request time when that is positive, otherwise the moment
     * of construction.
     */
    public TransactionEvent(ServiceInvokeEvent sie) {
        super(sie);
        _sie = sie;
        _timestamp = Calendar.getInstance();
        if (sie.getRequestInMillis() > 0)
            _timestamp.setTimeInMillis(_sie.getRequestInMillis());
    }
    @Override
    public EventType getEventType() { return EventType.Transactional; }
    public ServiceInvokeEvent getServiceInvokeEvent() { return _sie; }
    public String getRequestPayload() { return _requestPayload; }
    public void setRequestPayload(String payload) { _requestPayload = payload; }
    public void setResponsePayload(String payload) { _responsePayload = payload; }
    public String getResponsePayload() { return _responsePayload; }
    
    public int getTotalDataSize() { return _totalDataSize; }
    public void setTotalDataSize(int totalDataSize) { _totalDataSize = totalDataSize; }
    public String timestampToString() {
        Calendar tm = getTimestamp();
        // A missing timestamp is formatted as the current time instead of failing.
        Date evtDate = tm == null ? new Date() : tm.getTime();
        // DateFormat instances are not thread-safe, and this one is shared by all events, so every
        // format call locks it.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(evtDate);
        }
    }
    public String formattedEventStatus() {
        StringBuilder strBld = new StringBuilder();
        // Either fault kind selects the fault message; its second argument is always an empty
        // string here.
        boolean isError = _sie.isServiceFault() || _sie.isProcessingFault();
        LocalizedMessage lm = null;
        if (isError) {
            String faultReason = _sie.getFaultReason() == null ? "" : _sie.getFaultReason().getLocalizedMessage();
            String faultMsg = "";
            lm = LOG_RES.newMessage("0205.0034", new Object[]{faultReason, faultMsg});
        } else lm = LOG_RES.newMessage("0205.0033");
        strBld.append(lm.getMessage());
        return strBld.toString();
    }
    public String formattedDescription() {
        LocalizedMessage lm = LOG_RES.newMessage("0205.0035", new Object[]{timestampToString()});
        return lm.getMessage();
    }
    
    /**
     * Null or empty input becomes "unknown"; anything else is trimmed, so "  abc " gives "abc",
     * while an all-space string trims to "" rather than "unknown".
     */
    public static String normalizeForLog(String inStr) {
        return nullOrEmpty(inStr) ? UNK_LITERAL : inStr.trim();
    }
    protected static boolean nullOrEmpty(String inStr) { return inStr == null || inStr.length() == 0; }
}
