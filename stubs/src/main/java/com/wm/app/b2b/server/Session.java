/* Stand-in for the host integration server's API: a client session (id, name, timeout, user, locale). */
package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.UUID;
import javax.security.auth.Subject;

/**
 * Holds a client session; the name-only constructor gives a random hyphen-free UUID id and timeout
 * 0.
 */
public class Session {
    private final String sessionID;
    private final long timeout;
    private final String name;
    private User user;
    private Locale locale = Locale.getDefault();
    private final Subject subject = new Subject();

    public Session(String name) { this(UUID.randomUUID().toString().replace("-", ""), 0L, name); }

    public Session(String sessionID, long timeout, String name) {
        this.sessionID = sessionID; this.timeout = timeout; this.name = name;
    }

    public String getSessionID() { return sessionID; }
    public String getName() { return name; }
    public long getTimeout() { return timeout; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Locale getLocale() { return locale; }
    public void setLocale(Locale locale) { this.locale = locale; }
    public Subject getJaasSubject() { return subject; }
    @Override public String toString() { return name; }
}
