/* Stand-in for the host integration server's API: the server's users and groups (Administrator in Administrators, Developers, Everybody). */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps users, groups and passwords in static in-memory maps, seeded with Administrator and
 * Default; checkPassword compares UTF-8 bytes with MessageDigest.isEqual and fails when either
 * password is missing.
 */
public class UserManager {
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Group> GROUPS = new ConcurrentHashMap<>();
    private static final Map<String, char[]> PASSWORDS = new ConcurrentHashMap<>();

    static {
        for (String g : new String[] {"Administrators", "Developers", "Everybody", "Anonymous"}) GROUPS.put(g, new Group(g));
        User admin = new User("Administrator");
        admin.addGroup("Administrators"); admin.addGroup("Developers"); admin.addGroup("Everybody");
        USERS.put(admin.getName(), admin);
        User def = new User("Default");
        def.addGroup("Everybody");
        USERS.put(def.getName(), def);
    }

    public static User getUser(String name) { return name == null ? null : USERS.get(name); }
    public static Group getGroup(String name) { return name == null ? null : GROUPS.get(name); }
    public static void addUser(User user) { if (user != null) USERS.put(user.getName(), user); }

    /** Sets a user's password (kept in memory); a user without one cannot log in. */
    public static void setPassword(String user, char[] password) { if (user != null && password != null) PASSWORDS.put(user, password.clone()); }
    static boolean checkPassword(String user, char[] password) {
        char[] p = PASSWORDS.get(user);
        return p != null && password != null && java.security.MessageDigest.isEqual(new String(p).getBytes(java.nio.charset.StandardCharsets.UTF_8), new String(password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
