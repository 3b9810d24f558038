package com.zallador.pg.diag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The JVM's system properties, one "key=value" line each, sorted by key; values of keys that
 * name a password are masked.
 */
public class SystemPropertiesResourceEntry extends ResourceEntry {

	public SystemPropertiesResourceEntry(String name) {
		super(name);
	}

	@Override
	protected InputStream getInputStream() {
		Properties props = System.getProperties();
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(props.stringPropertyNames())) {
			String value = key.toLowerCase().contains("password") ? "********" : props.getProperty(key);
			sb.append(key).append('=').append(value).append(System.lineSeparator());
		}
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
