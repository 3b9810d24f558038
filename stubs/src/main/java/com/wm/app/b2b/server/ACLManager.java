/* Stand-in for the host integration server's API: which group may list, read, write and run the nodes under a namespace name. */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager {
    private static final Map<String, String[]> ACLS = new ConcurrentHashMap<>();
    private static final int EXECUTE = 0, BROWSE = 1, READ = 2, WRITE = 3;

    private static void set(String target, int kind, String group) {
        if (target != null) ACLS.computeIfAbsent(target, t -> new String[4])[kind] = group;
    }

    /** The group of that kind for the name: its own, else that of the nearest folder above that has one. */
    private static String get(String target, int kind) {
        for (String t = target; t != null && !t.isEmpty(); ) {
            String[] a = ACLS.get(t);
            if (a != null && a[kind] != null) return a[kind];
            int i = Math.max(t.lastIndexOf(':'), t.lastIndexOf('.'));
            t = i < 0 ? null : t.substring(0, i);
        }
        return null;
    }

    public static void setAclGroup(String target, String group) { set(target, EXECUTE, group); }
    public static void setBrowseAclGroup(String target, String group) { set(target, BROWSE, group); }
    public static void setReadAclGroup(String target, String group) { set(target, READ, group); }
    public static void setWriteAclGroup(String target, String group) { set(target, WRITE, group); }
    public static String getAclGroup(String target) { return get(target, EXECUTE); }

    /** Whether the current user may write the node: no write group set, or the user is in it. */
    public static boolean writeAcl(String target) {
        String g = get(target, WRITE);
        if (g == null) return true;
        User u = InvokeState.getCurrentUser();
        return u != null && u.hasMember(UserManager.getGroup(g));
    }
}
