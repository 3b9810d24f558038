/* Stand-in for the host integration server's API: base of the processors whose assets are .properties files. */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public abstract class PropertiesDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	public PropertiesDynamicVariablesProcessor() { }

	/**
	 * Writes the variables into the file: keys have their doubled dots decoded and values their
	 * variable references substituted; a key already in the file gets its line replaced, a new key
	 * is appended. Comments and the order of the other lines are kept.
	 */
	protected void processProperties(File file, Properties properties) throws DynamicVariablesException {
		if (properties == null || properties.isEmpty()) return;
		Map<String, String> updates = new LinkedHashMap<String, String>();
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			Object v = processVar(properties.getProperty(key)).getValue();
			updates.put(key.replace("..", "."), v == null ? "" : v.toString());
		}
		try {
			List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
			List<String> out = new ArrayList<String>();
			for (String line : lines) {
				String key = keyOf(line);
				if (key != null && updates.containsKey(key)) out.add(format(key, updates.remove(key)));
				else out.add(line);
			}
			for (Map.Entry<String, String> e : updates.entrySet()) out.add(format(e.getKey(), e.getValue()));
			Files.write(file.toPath(), out, StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new DynamicVariablesException(e);
		}
	}

	private static String keyOf(String line) {
		String t = line.trim();
		if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) return null;
		try {
			Properties p = new Properties();
			p.load(new java.io.StringReader(t));
			return p.isEmpty() ? null : p.stringPropertyNames().iterator().next();
		} catch (IOException e) {
			return null;
		}
	}

	private static String format(String key, String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : key.toCharArray()) { if (c == '=' || c == ':' || c == ' ' || c == '\\') sb.append('\\'); sb.append(c); }
		sb.append('=');
		for (char c : value.toCharArray()) { if (c == '\\') sb.append('\\'); sb.append(c); }
		return sb.toString();
	}
}
