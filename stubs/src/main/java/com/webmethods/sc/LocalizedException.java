/* Stand-in for the host integration server's API: an unchecked exception whose message comes from a resource bundle by key. */
package com.webmethods.sc;

import java.util.Locale;

public class LocalizedException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String msgKey;
    private Object[] substitutions;
    private String bundleName;
    private transient ClassLoader loader;
    private transient Object thrower;

    public LocalizedException() { super(); }

    public LocalizedException(String key, Object substitution, String bundleName, ClassLoader loader) {
        this(key, new Object[] { substitution }, null, bundleName, loader);
    }

    public LocalizedException(String key, Object thrower, Throwable cause) { this(key, null, cause, thrower); }

    public LocalizedException(String key, Object thrower) { this(key, null, null, thrower); }

    public LocalizedException(String key, Object[] substitutions, Object thrower) { this(key, substitutions, null, thrower); }

    public LocalizedException(String key, Object[] substitutions, String bundleName, ClassLoader loader) {
        this(key, substitutions, null, bundleName, loader);
    }

    public LocalizedException(String key, Object[] substitutions, Throwable cause, Object thrower) {
        super(key, cause);
        this.msgKey = key;
        this.substitutions = substitutions;
        this.thrower = thrower;
    }

    public LocalizedException(String key, Object[] substitutions, Throwable cause, String bundleName, ClassLoader loader) {
        super(key, cause);
        this.msgKey = key;
        this.substitutions = substitutions;
        this.bundleName = bundleName;
        this.loader = loader;
    }

    public LocalizedException(String key, String bundleName, ClassLoader loader) { this(key, null, null, bundleName, loader); }

    public LocalizedException(String key, Throwable cause, Object thrower) { this(key, null, cause, thrower); }

    public LocalizedException(String key, Throwable cause) { this(key, null, cause, (Object) null); }

    public String getMsgKey() { return msgKey; }
    public Object[] getSubstitutions() { return substitutions; }
    public Object getThrower() { return thrower; }

    public String getMessage() { return getMessage(Locale.getDefault()); }

    public String getMessage(Locale locale) {
        if (msgKey == null) return super.getMessage();
        return LocalizedMessage.format(msgKey, substitutions, bundleName, loader, locale);
    }

    public String getLocalizedMessage() { return getMessage(); }
}
