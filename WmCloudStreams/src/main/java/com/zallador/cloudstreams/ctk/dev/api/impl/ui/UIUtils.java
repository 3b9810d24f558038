package com.zallador.cloudstreams.ctk.dev.api.impl.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class UIUtils {

	/**
	 * Reads until end of stream and decodes with the platform charset; the stream is left open.
	 */
	public static String streamToString(InputStream inputStream) throws IOException {
		return IOUtils.toString(inputStream, Charset.defaultCharset());
	}

	/**
	 * Removes the white spaces in a string; returns an empty string for null.
	 */
	public static String removeWhiteSpaces(String input) {
		// Every run of whitespace is dropped, so " a b\t" gives "ab".
		if (input != null) {
			input = input.replaceAll("\\s+", "");
			return input;
		} else {
			return "";
		}
	}

}
