/*
 * Flattens a nested IData pipeline into a key=value string such as a query string. format reads
 * the optional startIndex, format and separator arguments into fields. formatElement then walks
 * the document recursively, building dotted key paths, and formatString appends each leaf as
 * name=value to a shared StringBuilder. Values are appended without any encoding. Argument values
 * stay in the fields, so a later call without arguments reuses the settings of the previous call.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters.impl;

import com.zallador.cloudstreams.ns.dispatcher.formatters.CloudStreamsFormatter;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ParameterFormatter implements CloudStreamsFormatter {

	private int startIndex = 0;
	private String SEPARATOR = "&";
	private String FORMAT = ".";
	private final String[] args = { "startIndex", "format", "separator" };

	private StringBuilder queryStringOutput = null;

	@Override
	public String format(final Object pipeline) {
		return format(pipeline, new Properties());
	}

	@Override
	public Collection<String> getValidArguments() {
		final Set<String> arguments = new TreeSet<String>();
		arguments.add(args[0]);
		arguments.add(args[1]);
		arguments.add(args[2]);
		return Collections.unmodifiableCollection(arguments);
	}

	@Override
	public String format(final Object pipeline, final Properties arguments) {
		queryStringOutput = new StringBuilder();

		if (arguments != null && !arguments.isEmpty()) {
			if (arguments.getProperty(args[0]) != null) {
				// Integer.valueOf throws NumberFormatException for a non-numeric startIndex; the
				// value offsets every array index, so startIndex 1 makes the first element of
				// array c use the key c.1.
				startIndex = Integer.valueOf(arguments.getProperty(args[0]));
			}

			if (arguments.getProperty(args[1]) != null) {
				FORMAT = arguments.getProperty(args[1]);
			}

			if (arguments.getProperty(args[2]) != null) {
				SEPARATOR = arguments.getProperty(args[2]);
			}
		}

		// Input that is not an IData yields an empty string.
		if (pipeline instanceof IData) {
			formatElement("", (IData) pipeline);
		}
		return queryStringOutput.toString();
	}

	private void formatElement(final String prefixElement, final IData idata) {

		final IDataCursor cursor = idata.getCursor();
		while (cursor.next()) {

			final String key = cursor.getKey();
			final Object value = cursor.getValue();

			// An entry with a null key or value is skipped; later entries at this level are
			// still emitted.
			if (key == null || value == null) {
				continue;
			}

			// With the defaults, {a:{b:"x"}, c:["p","q"]} yields a.b=x&c.0=p&c.1=q, and an IData[]
			// under items recurses with the prefixes items.0, items.1.
			final String thisPrefix = prefixElement.length() == 0 ? key : prefixElement + FORMAT + key;

			if (value instanceof IData) {
				formatElement(thisPrefix, (IData) value);
				continue;
			}

			if (value instanceof IData[]) {
				final IData[] values = (IData[]) value;
				for (int i = 0; i < values.length; i++) {
					formatElement(thisPrefix + FORMAT + (startIndex + i), values[i]);
				}
				continue;
			}

			if (value instanceof String[]) {
				final String[] values = (String[]) value;
				for (int i = 0; i < values.length; i++) {
					formatString(prefixElement, key + FORMAT + (startIndex + i), values[i]);
				}
				continue;
			}

			// Values of any other type, such as numbers, emit nothing.
			if (value instanceof String) {
				formatString(prefixElement, key, (String) value);
			}
		}
		cursor.destroy();
	}

	private void formatString(final String elementName, final String key, final String value) {
		// The separator goes before every pair except the first in the output.
		if (queryStringOutput.length() > 0) {
			queryStringOutput.append(SEPARATOR);
		}

		if (elementName.length() != 0) {
			queryStringOutput.append(elementName + FORMAT + key);
		} else {
			queryStringOutput.append(key);
		}

		queryStringOutput.append("=");
		queryStringOutput.append(value);
	}

}
