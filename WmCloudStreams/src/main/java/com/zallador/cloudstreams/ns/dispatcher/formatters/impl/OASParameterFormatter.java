/*
 * Turns a pipeline's top-level entries into one query string joined with "&", reading style and
 * explode from the arguments. Each non-null key with a non-null value goes to formatParameter,
 * which handles string arrays itself and hands object values to formatObject. formatObject
 * recurses only for deepObject. Both methods append to one shared list of "name=value" pairs, so
 * the output order follows cursor order. A pipeline that is not IData, or that holds nothing
 * usable, yields an empty string.
 */
package com.zallador.cloudstreams.ns.dispatcher.formatters.impl;

import com.zallador.cloudstreams.ns.dispatcher.formatters.CloudStreamsFormatter;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Formats query parameters as an OpenAPI 3 document describes them, by the arguments "style"
 * (form, spaceDelimited, pipeDelimited or deepObject; form by default) and "explode" (true by
 * default). For a parameter "id" with values a and b: form exploded gives id=a&id=b, form not
 * exploded id=a,b, spaceDelimited id=a%20b, pipeDelimited id=a|b. For an object "filter" with
 * name=x: deepObject gives filter[name]=x, form exploded name=x, form not exploded
 * filter=name,x. Like ParameterFormatter, values are written as given, not encoded.
 */
public class OASParameterFormatter implements CloudStreamsFormatter {

	private static final String STYLE = "style";
	private static final String EXPLODE = "explode";
	private static final String SEPARATOR = "&";

	@Override
	public String format(Object pipeline) {
		return this.format(pipeline, new Properties());
	}

	@Override
	public Collection<String> getValidArguments() {
		Set<String> arguments = new TreeSet<String>();
		arguments.add(STYLE);
		arguments.add(EXPLODE);
		return Collections.unmodifiableCollection(arguments);
	}

	@Override
	public String format(Object pipeline, Properties arguments) {
		// These defaults apply when arguments is null or a key is absent. Boolean.parseBoolean
		// turns any explode value other than "true" (in any case) into false, so "yes" gives
		// false.
		String style = "form";
		boolean explode = true;
		if (arguments != null) {
			if (arguments.getProperty(STYLE) != null) {
				style = arguments.getProperty(STYLE);
			}
			if (arguments.getProperty(EXPLODE) != null) {
				explode = Boolean.parseBoolean(arguments.getProperty(EXPLODE));
			}
		}
		List<String> pairs = new ArrayList<String>();
		if (pipeline instanceof IData) {
			IDataCursor cursor = ((IData) pipeline).getCursor();
			while (cursor.next()) {
				String key = cursor.getKey();
				Object value = cursor.getValue();
				if (key != null && value != null) {
					formatParameter(key, value, style, explode, pairs);
				}
			}
			cursor.destroy();
		}
		return String.join(SEPARATOR, pairs);
	}

	private void formatParameter(String key, Object value, String style, boolean explode, List<String> pairs) {
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			// Only form explodes an array. spaceDelimited or pipeDelimited with explode true still
			// join the values, so pipeDelimited gives id=a|b. An unknown style joins with a comma.
			if (explode && "form".equals(style)) {
				for (String v : values) {
					pairs.add(key + "=" + v);
				}
			} else {
				pairs.add(key + "=" + String.join(delimiter(style), values));
			}
		} else if (value instanceof IData) {
			formatObject(key, (IData) value, style, explode, pairs);
		} else if (value instanceof IData[]) {
			IData[] objects = (IData[]) value;
			for (int i = 0; i < objects.length; i++) {
				// For deepObject each element gets its index, so two objects give
				// filter[0][name]=x and filter[1][name]=y. Other styles reuse the bare key for
				// every element. formatObject skips null elements.
				formatObject("deepObject".equals(style) ? key + "[" + i + "]" : key, objects[i], style, explode, pairs);
			}
		} else {
			pairs.add(key + "=" + value);
		}
	}

	private void formatObject(String key, IData object, String style, boolean explode, List<String> pairs) {
		if (object == null) {
			return;
		}
		List<String> flat = new ArrayList<String>();
		IDataCursor cursor = object.getCursor();
		while (cursor.next()) {
			String property = cursor.getKey();
			Object value = cursor.getValue();
			if (property == null || value == null) {
				continue;
			}
			// deepObject recurses into nested objects and grows the bracket path, for example
			// filter[a][b]=1. Other styles do not recurse and write a nested value by string
			// concatenation.
			if ("deepObject".equals(style)) {
				if (value instanceof IData) {
					formatObject(key + "[" + property + "]", (IData) value, style, explode, pairs);
				} else {
					pairs.add(key + "[" + property + "]=" + value);
				}
			} else if (explode) {
				pairs.add(property + "=" + value);
			} else {
				// Properties and values alternate in one list, so name=x and age=3 under filter
				// give filter=name,x,age,3. An object with no usable entries adds no pair at all.
				flat.add(property);
				flat.add(String.valueOf(value));
			}
		}
		cursor.destroy();
		if (!flat.isEmpty()) {
			pairs.add(key + "=" + String.join(",", flat));
		}
	}

	/**
	 * "%20" is written already encoded because the values themselves are never encoded.
	 */
	private static String delimiter(String style) {
		if ("spaceDelimited".equals(style)) {
			return "%20";
		}
		if ("pipeDelimited".equals(style)) {
			return "|";
		}
		return ",";
	}
}
