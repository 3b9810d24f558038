/* Stand-in for the host integration server's API: whether a package loaded, with its warnings and errors. */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

public class PackageState {
    private boolean loaded = true, hidden;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /** Marks the package as not loaded because of what went wrong in the given service or module. */
    public synchronized void setNotLoaded(String where, Object reason) {
        loaded = false;
        errors.add(where + ": " + text(reason));
    }

    public synchronized void setLoadedWithWarning(String where, Object reason) { warnings.add(where + ": " + text(reason)); }

    private static String text(Object reason) {
        if (reason instanceof Throwable) {
            Throwable t = (Throwable) reason;
            return t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString();
        }
        return String.valueOf(reason);
    }

    public synchronized boolean isLoaded() { return loaded; }
    public synchronized void setLoaded() { loaded = true; errors.clear(); warnings.clear(); }
    public synchronized List<String> getErrors() { return new ArrayList<>(errors); }
    public synchronized List<String> getWarnings() { return new ArrayList<>(warnings); }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
