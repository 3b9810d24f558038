package com.zallador.pg.util;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Helpers for printing settings.
 */
public final class PropertyUtils {

	public static final String NL = System.getProperty("line.separator");

	private PropertyUtils() {
	}

	/**
	 * One "key=value" line per property, sorted by key; the value of a key containing one of the
	 * filter's strings (ignoring case) is masked.
	 */
	public static String toString(Properties props, IFilter filter) {
		StringBuilder sb = new StringBuilder();
		if (props != null) {
			String[] hidden = (filter == null) ? new String[0] : filter.filterStrings();
			for (String key : new TreeSet<String>(props.stringPropertyNames())) {
				String value = props.getProperty(key);
				String lower = key.toLowerCase();
				for (String h : hidden) {
					if (h != null && lower.contains(h.toLowerCase())) {
						value = "********";
						break;
					}
				}
				sb.append(key).append('=').append(value).append(NL);
			}
		}
		return sb.toString();
	}
}
