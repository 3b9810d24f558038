/* Stand-in for the host integration server's API: naming and message helpers of the deployer. */
package com.wm.app.b2b.server.deployer.utils;

import com.wm.lang.ns.NSName;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class DeployerUtils {
	private static final Map<String, String> MESSAGES = new HashMap<String, String>();
	static {
		MESSAGES.put("deleteAsset", "Asset {0} was deleted.");
		MESSAGES.put("assetDoesNotExist", "Asset {0} does not exist.");
		MESSAGES.put("deployAsset", "Asset {0} was deployed.");
		MESSAGES.put("deploySummary", "Deployed {0} asset(s), {1} failed.");
		MESSAGES.put("extractSummary", "Extracted {0} asset(s), {1} failed.");
	}

	/** Run-time component names are the prefix and the name joined by a dot. */
	public static String formRuntimeComponentName(String prefix, String name) {
		return prefix + "." + name;
	}

	/** Design-time (namespace) components are named by the node's full name. */
	public static String formComponentName(String nsName) {
		return nsName;
	}

	public static String formComponentName(NSName nsName) {
		return nsName == null ? null : nsName.getFullName();
	}

	public static NSName formNSNameFromAssetName(String assetName) {
		return NSName.create(assetName);
	}

	public static String formatMessage(String key, Object[] args) {
		String pattern = MESSAGES.get(key);
		if (pattern == null) {
			StringBuilder sb = new StringBuilder(key);
			if (args != null) for (Object a : args) sb.append(' ').append(a);
			return sb.toString();
		}
		return MessageFormat.format(pattern, args == null ? new Object[0] : args);
	}
}
