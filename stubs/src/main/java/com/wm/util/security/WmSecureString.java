/* Stand-in for the host integration server's API: a secret string. */
package com.wm.util.security;

public class WmSecureString {
    private final char[] value;

    public WmSecureString(String value) {
        this.value = value == null ? null : value.toCharArray();
    }

    public WmSecureString(char[] value) {
        this.value = value == null ? null : value.clone();
    }

    public char[] toCharArray() {
        return value == null ? null : value.clone();
    }

    public String toString() {
        return value == null ? null : new String(value);
    }
}
