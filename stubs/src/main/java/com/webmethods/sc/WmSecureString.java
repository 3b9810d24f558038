/* Stand-in for the host integration server's API: a secret kept as characters. */
package com.webmethods.sc;

import java.util.Arrays;

public class WmSecureString implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final char[] value;

    public WmSecureString(String s) { value = s == null ? new char[0] : s.toCharArray(); }
    public WmSecureString(char[] c) { value = c == null ? new char[0] : c.clone(); }
    public WmSecureString(WmSecureString s) { value = s == null ? new char[0] : s.value.clone(); }

    public char[] getChars() { return value.clone(); }
    public int length() { return value.length; }
    public void clear() { Arrays.fill(value, '\0'); }
    public boolean equals(Object o) { return o instanceof WmSecureString && Arrays.equals(value, ((WmSecureString) o).value); }
    public int hashCode() { return Arrays.hashCode(value); }
    public String toString() { return new String(value); }
}
