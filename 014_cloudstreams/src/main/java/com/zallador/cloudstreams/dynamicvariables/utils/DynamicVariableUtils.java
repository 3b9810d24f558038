package com.zallador.cloudstreams.dynamicvariables.utils;

import com.zallador.is.dynamicvariables.DynamicVariablesEncryptor;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.security.WmSecureString;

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
		return DynamicVariablesEncryptor.instance().encryptData(password.toString());
	}

    public static void storePasswordInPassman(String passManHandle, String data) throws Exception {
        DynamicVariablesEncryptor.instance().updatePasswordInPassMan(passManHandle, data);
    }
}
