/*
 * Sends EmailMessage content through an SMTP server with JavaMail. The setters store the
 * connection settings and, except for the password, drop the cached session. onSend rebuilds the
 * session through onLazyInit when it is null, so settings changed between sends take effect at the
 * next send. The session properties ask for authentication when a user name is set and turn on
 * STARTTLS when TLS is enabled. The password is not part of the session; it is handed over only
 * when the message is sent.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import java.io.Serializable;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends e-mail alerts through an SMTP server (JavaMail). With a user name the sender
 * authenticates; with TLS enabled it upgrades the connection with STARTTLS.
 */
public class EmailSender extends EventSender {
    public static final String BEAN_NAME = "EmailSender";

    protected String _smtpHost = "localhost";
    protected int _smtpPort = 25;
    protected String _userName;
    protected String _password;
    protected String _from;
    protected boolean _tlsEnabled = false;
    /** Built from the settings at the first send after any of them changed. */
    protected transient Session _session = null;

    public EmailSender() {
        setDestinationConfigType(DestinationConfigType.SMTP);
    }

    @Override
    protected void onInit() throws Exception {
    }

    @Override
    protected void onDestroy() throws Exception {
        _session = null;
    }

    /** Builds the mail session from the current settings. */
    @Override
    protected void onLazyInit() throws Exception {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", _smtpHost);
        props.put("mail.smtp.port", String.valueOf(_smtpPort));
        // Authentication is requested only for a non-empty user name, the same test onSend uses to
        // choose the credentialed Transport.send.
        props.put("mail.smtp.auth", String.valueOf(_userName != null && !_userName.isEmpty()));
        props.put("mail.smtp.starttls.enable", String.valueOf(_tlsEnabled));
        // Setting required as well as enable makes the send fail when the server doesn't offer
        // STARTTLS, instead of going on without it.
        props.put("mail.smtp.starttls.required", String.valueOf(_tlsEnabled));
        if (_from != null)
            props.put("mail.smtp.from", _from);
        _session = Session.getInstance(props);
    }

    @Override
    protected void onSend(Serializable inContent) throws Exception {
        // Any other content, including null, is logged and thrown as a PgMenException that carries
        // the class name, or "null".
        if (!(inContent instanceof EmailMessage)) {
            Object[] params = {inContent == null ? "null" : inContent.getClass().getName()};
            LOG_RES.logger().error("0205.0019", params);
            throw new PgMenException(BUNDLE_NAME, "0205.0019", params, CLASS_LOADER);
        }
        EmailMessage eMsg = (EmailMessage) inContent;
        // With no recipients the method returns without building a session or sending anything.
        if (eMsg.getRecipients().isEmpty())
            return;
        if (_session == null)
            onLazyInit();
        MimeMessage msg = new MimeMessage(_session);
        if (_from != null && !_from.isEmpty())
            msg.setFrom(new InternetAddress(_from));
        for (String to : eMsg.getRecipients())
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        // Subject and body are encoded as UTF-8 so non-ASCII text survives.
        msg.setSubject(eMsg.getSubject(), "UTF-8");
        msg.setText(eMsg.getMessageBody(), "UTF-8");
        msg.setSentDate(new java.util.Date());
        if (_userName != null && !_userName.isEmpty())
            Transport.send(msg, _userName, _password);
        else
            Transport.send(msg);
    }

    public String getSmtpHost() { return _smtpHost; }
    public void setSmtpHost(String inHost) { _smtpHost = inHost; _session = null; }
    public int getSmtpPort() { return _smtpPort; }
    public void setSmtpPort(int inPort) { _smtpPort = inPort; _session = null; }
    public String getUserName() { return _userName; }
    public void setUserName(String inName) { _userName = inName; _session = null; }
    public String getPassword() { return _password; }
    /**
     * The password is not in the session properties, so changing it keeps the cached session; the
     * new value is used at the next send.
     */
    public void setPassword(String inPassword) { _password = inPassword; }
    public String getFrom() { return _from; }
    public void setFrom(String inFrom) { _from = inFrom; _session = null; }
    public boolean isTLSEnabled() { return _tlsEnabled; }
    public void setTLSEnabled(boolean inFlag) { _tlsEnabled = inFlag; _session = null; }
}
