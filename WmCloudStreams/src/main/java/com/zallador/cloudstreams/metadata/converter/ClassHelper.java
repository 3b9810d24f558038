/*
 * Maps each Java primitive type, void included, to its wrapper class and back. Both lookup tables
 * are filled pair by pair in one static block, so every entry exists in both directions. The wrap
 * and unwrap methods look a class up and return it unchanged when it has no counterpart.
 */
package com.zallador.cloudstreams.metadata.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to get the wrapped and unwrapped counterpart of a Class.
 * 
 */
public class ClassHelper {

	private static final Map<Class<?>, Class<?>> PRIMITIVES_TO_WRAPPERS;

	private static final Map<Class<?>, Class<?>> WRAPPERS_TO_PRIMITIVE;

	static {
		// Both maps are filled while mutable and then published only through unmodifiable views,
		// so the key sets handed out by the two accessors cannot be changed by callers.
		final Map<Class<?>, Class<?>> p2w = new HashMap<Class<?>, Class<?>>();
		final Map<Class<?>, Class<?>> w2p = new HashMap<Class<?>, Class<?>>();

		put(boolean.class, Boolean.class, p2w, w2p);
		put(byte.class, Byte.class, p2w, w2p);
		put(char.class, Character.class, p2w, w2p);
		put(double.class, Double.class, p2w, w2p);
		put(float.class, Float.class, p2w, w2p);
		put(int.class, Integer.class, p2w, w2p);
		put(long.class, Long.class, p2w, w2p);
		put(short.class, Short.class, p2w, w2p);
		put(void.class, Void.class, p2w, w2p);

		PRIMITIVES_TO_WRAPPERS = Collections.unmodifiableMap(p2w);
		WRAPPERS_TO_PRIMITIVE = Collections.unmodifiableMap(w2p);
	}

	/**
	 * Writes one pair into both maps at once, which keeps the two tables exact inverses of each
	 * other.
	 */
	private static void put(Class<?> pType, Class<?> wType, Map<Class<?>, Class<?>> p2w, Map<Class<?>, Class<?>> w2p) {
		p2w.put(pType, wType);
		w2p.put(wType, pType);
	}

	public static Collection<Class<?>> allPrimitiveTypes() {
		return PRIMITIVES_TO_WRAPPERS.keySet();
	}

	public static Collection<Class<?>> allWrapperTypes() {
		return WRAPPERS_TO_PRIMITIVE.keySet();
	}

	public static <T> Class<T> unwrap(final Class<T> clazz) {
		if (clazz == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		final Class<T> unwrap = (Class<T>) WRAPPERS_TO_PRIMITIVE.get(clazz);
		// A miss falls back to the input, so unwrap(Integer.class) gives int.class while
		// unwrap(String.class) gives String.class.
		return (unwrap == null ? clazz : unwrap);
	}

	public static <T> Class<T> wrap(final Class<T> clazz) {
		if (clazz == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		final Class<T> wrap = (Class<T>) PRIMITIVES_TO_WRAPPERS.get(clazz);
		// For example, wrap(int.class) gives Integer.class, and a class that is already a wrapper,
		// or not a primitive at all, comes back unchanged.
		return (wrap == null ? clazz : wrap);
	}

	/**
	 * This is an instance method, unlike the other lookups, so it needs a ClassHelper object; a
	 * null argument finds no key and yields false.
	 */
	public boolean isWrapperType(final Class<?> clazz) {
		return WRAPPERS_TO_PRIMITIVE.containsKey(clazz);
	}

}
