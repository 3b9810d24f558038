/* Stand-in for the host integration server's API: global variables; a value with its secure flag. */
package com.wm.util;

public class GlobalVariables {
    public static class GlobalVariableValue {
        private final String value;
        private final boolean secure;

        public GlobalVariableValue(String value, boolean secure) {
            this.value = value;
            this.secure = secure;
        }

        public String getValue() {
            return value;
        }

        public boolean isSecure() {
            return secure;
        }
    }
}
