package com.zallador.cloudstreams.client.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the messages of the client model by key in the bundle
 * com.zallador.cloudstreams.client.common.messages. A key that the bundle lacks, or a missing
 * bundle, gives the key between exclamation marks, e.g. "!0100.0003!".
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.zallador.cloudstreams.client.common.messages";

	private static volatile ResourceBundle resourceBundle;

	private Messages() {
	}

	private static ResourceBundle bundle() {
		if (resourceBundle == null) {
			resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}
		return resourceBundle;
	}

	public static String getString(String key) {
		try {
			return bundle().getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
