/* Stand-in for the host integration server's API: a user name and password to log in with. */
package com.wm.app.b2b.server.auth;

public class ISCredentials {
    private final String userName;
    private final char[] password;

    private ISCredentials(String userName, char[] password) { this.userName = userName; this.password = password == null ? null : password.clone(); }

    public static ISCredentials create(String userName, char[] password) { return new ISCredentials(userName, password); }

    public String getUserName() { return userName; }
    public char[] getPassword() { return password == null ? null : password.clone(); }
}
