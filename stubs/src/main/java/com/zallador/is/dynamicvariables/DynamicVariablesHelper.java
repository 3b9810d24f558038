/* Stand-in for the host integration server's API: groups dotted variable keys by their first segment. */
package com.zallador.is.dynamicvariables;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Keys are dot-separated segments; a dot inside a segment is written doubled (".."). Grouping
 * splits a key at its first single dot: the first segment, with its doubled dots decoded, is the
 * group, and the rest of the key (still encoded) is the key inside the group. "a..b.c.d" gives
 * group "a.b" with key "c.d". Keys without a separator are left out.
 */
public class DynamicVariablesHelper {

	public static Map<String, Properties> groupProperties(Properties properties) {
		Map<String, Properties> groups = new LinkedHashMap<String, Properties>();
		if (properties == null) return groups;
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			int sep = separatorIndex(key);
			if (sep <= 0 || sep == key.length() - 1) continue;
			String group = key.substring(0, sep).replace("..", ".");
			Properties p = groups.get(group);
			if (p == null) groups.put(group, p = new Properties());
			p.put(key.substring(sep + 1), properties.get(key));
		}
		return groups;
	}

	/** Index of the first dot that is not part of a doubled dot, or -1. */
	static int separatorIndex(String key) {
		for (int i = 0; i < key.length(); i++) {
			if (key.charAt(i) != '.') continue;
			if (i + 1 < key.length() && key.charAt(i + 1) == '.') { i++; continue; }
			return i;
		}
		return -1;
	}
}
