/*
 * Holds one e-mail alert as subject, plain-text body and recipient list, all starting empty rather
 * than null; EmailSender reads them to build the mail and sends nothing when the recipient list is
 * empty.
 */
package com.zallador.pg.pgmen.events.smtp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An e-mail alert: subject, plain-text body and recipients. */
public class EmailMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String _subject = "";
    protected String _messageBody = "";
    protected List<String> _recipients = new ArrayList<String>();

    public String getSubject() { return _subject; }
    public void setSubject(String inSubject) { _subject = inSubject; }
    public String getMessageBody() { return _messageBody; }
    public void setMessageBody(String inBody) { _messageBody = inBody; }
    public List<String> getRecipients() { return _recipients; }
    public void setRecipients(List<String> inRecipients) {
        // The given list is copied, so later changes to the caller's list don't alter this
        // message; null gives an empty list.
        _recipients = (inRecipients == null) ? new ArrayList<String>() : new ArrayList<String>(inRecipients);
    }

    @Override
    public String toString() { return "EmailMessage[" + _subject + " -> " + _recipients + "]"; }
}
