package com.zallador.cloudstreams.dynamicvariables.utils;

import com.zallador.is.dynamicvariables.DynamicVariablesConfigException;
import com.zallador.is.dynamicvariables.DynamicVariablesEncryptor;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.security.WmSecureString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicVariableUtils {

	/**
	 * Doubles every dot so a name's own dots are not read as the single-dot separators: "a.b"
	 * becomes "a..b".
	 */
	public static String encodeSeperator(String string) {
		if (string.indexOf(".") != -1) {
			string = string.replace(".", "..");
		}
		return string;
	}
	
	/**
	 * Reverses encodeSeperator: "a..b" becomes "a.b".
	 */
	public static String decodeSeperator(String string) {
		if (string.indexOf("..") != -1) {
			string = string.replace("..", ".");
		}
		return string;
	}

	/**
	 * Reads the clear password from the outbound password manager and returns it encrypted by the
	 * dynamic variables encryptor.
	 */
	public static String retrievePasswordAndEncode(String passManHandle) throws Exception {
		WmSecureString password = OutboundPasswordManager.retrievePassword(passManHandle);
		if (password == null) {
			return null;
		}
		return DynamicVariablesEncryptor.instance().encryptData(password.toString());
	}

    public static void storePasswordInPassman(String passManHandle, String data) throws Exception {
        DynamicVariablesEncryptor.instance().updatePasswordInPassMan(passManHandle, data);
    }

    /**
     * The asset alias (a service or node name) from its form in a variable key: "a..b:c" gives
     * "a.b:c".
     */
    public static String generateAssetAlias(String encodedName) {
        return encodedName == null ? null : decodeSeperator(encodedName);
    }

    /**
     * Index of the n-th (1-based) match of the regular expression in the string, or -1 when there
     * are fewer matches. For example ("a.b.c", "[.]", 2) gives 3.
     */
    public static int getNthOccurrenceIndex(String string, String regex, int n) {
        Matcher m = Pattern.compile(regex).matcher(string);
        for (int i = 0; i < n; i++) {
            if (!m.find()) {
                return -1;
            }
        }
        return m.start();
    }

    /**
     * The clear password kept under the handle in the outbound password manager, or null when
     * there is none.
     */
    public static String retrievePassword(String passManHandle) throws DynamicVariablesConfigException {
        try {
            WmSecureString password = OutboundPasswordManager.retrievePassword(passManHandle);
            return password == null ? null : password.toString();
        } catch (Exception e) {
            throw new DynamicVariablesConfigException("Cannot read the password of " + passManHandle, e);
        }
    }
}
