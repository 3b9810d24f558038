package com.zallador.cloudstreams.ctk.dev.api.impl.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UIUtils {

	/**
	 * Reads until end of stream in chunks of up to 1024 bytes; the stream is left open.
	 */
	public static String streamToString(InputStream inputStream) throws IOException {
		byte[] buff = new byte[1024];
		ByteArrayOutputStream retString = new ByteArrayOutputStream();

		int len;
		while ((len = inputStream.read(buff)) != -1) {
			retString.write(buff, 0, len);
		}

		return new String(retString.toByteArray());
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
