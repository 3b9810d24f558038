/* Stand-in for the host integration server's API: a message looked up by key in a resource bundle and formatted with its arguments. */
package com.webmethods.sc;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessage implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final Object[] args;
    private final String bundleName;
    private transient ClassLoader loader;

    public LocalizedMessage(String key, Object[] args, String bundleName, ClassLoader loader) {
        this.key = key;
        this.args = args;
        this.bundleName = bundleName;
        this.loader = loader;
    }

    public LocalizedMessage(String key, String bundleName, ClassLoader loader) {
        this(key, null, bundleName, loader);
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    public String getBundleName() { return bundleName; }

    public String getMessage() { return getMessage(Locale.getDefault()); }

    public String getMessage(Locale locale) { return format(key, args, bundleName, loader, locale); }

    public String toString() { return getMessage(); }

    /** The bundle's text for the key formatted with the arguments; without bundle or key, the key followed by the arguments. */
    public static String format(String key, Object[] args, String bundleName, ClassLoader loader, Locale locale) {
        String pattern = null;
        if (bundleName != null && key != null) {
            try {
                ClassLoader cl = loader != null ? loader : LocalizedMessage.class.getClassLoader();
                ResourceBundle rb = ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale, cl);
                pattern = rb.getString(key);
            } catch (MissingResourceException e) {
                pattern = null;
            }
        }
        if (pattern != null) {
            try {
                return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
            } catch (IllegalArgumentException e) {
                // not a valid pattern: keep the text and append the arguments below
            }
        }
        StringBuilder sb = new StringBuilder(pattern != null ? pattern : String.valueOf(key));
        if (args != null) {
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return sb.toString();
    }
}
