package com.zallador.g11n.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles for a locale through a given class loader; a null loader means the
 * loader of this class.
 */
public final class wmResourceBundleLoader {

	private wmResourceBundleLoader() {
	}

	public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) {
		return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale,
				loader == null ? wmResourceBundleLoader.class.getClassLoader() : loader);
	}
}
