package com.zallador.cloudstreams.util;

import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Collectors for java.util.stream.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Collects a stream that must hold exactly one element into that element. No element throws an
	 * IllegalArgumentException with the given message; more than one throws an
	 * IllegalStateException.
	 */
	public static <T> Collector<T, ?, T> getOnlyOne(String messageIfNone) {
		return Collectors.collectingAndThen(Collectors.toList(), list -> {
			if (list.isEmpty()) {
				throw new IllegalArgumentException(messageIfNone);
			}
			if (list.size() > 1) {
				throw new IllegalStateException("Expected one element but found " + list.size());
			}
			return list.get(0);
		});
	}
}
