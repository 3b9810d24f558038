/*
 * Defines the gateway's base unchecked exception, whose text is resolved from a resource bundle
 * only when asked for. Every public constructor funnels into one private constructor that stores
 * the bundle name, key, parameters and a class loader. getMessage formats the text in the default
 * locale on each call, and falls back to the key and the raw parameters when no bundle entry is
 * found.
 */
package com.zallador.pg.exceptions;

import com.zallador.pg.logging.PGLoggingResources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Unchecked exception of the gateway. It carries a message key of a resource bundle and the
 * values substituted into that message; the bundle is named directly or found from the class
 * that raised the exception.
 */
public class PGException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String bundleName;
	private final String msgKey;
	private final Object[] params;
	/**
	 * Transient, so after deserialization it is null and format then uses the system class loader.
	 */
	private final transient ClassLoader loader;

	public PGException(Class<?> source, String msgKey, Object... params) {
		this(source, PGLoggingResources.getBundleName(source), msgKey, params, null, null);
	}

	public PGException(Class<?> source, String msgKey, Object[] params, Throwable cause) {
		this(source, PGLoggingResources.getBundleName(source), msgKey, params, cause, null);
	}

	public PGException(Class<?> source, Throwable cause, String msgKey, Object... params) {
		this(source, PGLoggingResources.getBundleName(source), msgKey, params, cause, null);
	}

	public PGException(Class<?> source, String bundleName, String msgKey, Object[] params) {
		this(source, bundleName, msgKey, params, null, null);
	}

	public PGException(Class<?> source, String bundleName, String msgKey, Throwable cause) {
		this(source, bundleName, msgKey, null, cause, null);
	}

	public PGException(String bundleName, String msgKey, Object... params) {
		this(null, bundleName, msgKey, params, null, null);
	}

	public PGException(String bundleName, String msgKey, Throwable cause) {
		this(null, bundleName, msgKey, null, cause, null);
	}

	public PGException(String bundleName, String msgKey, Object[] params, ClassLoader loader) {
		this(null, bundleName, msgKey, params, null, loader);
	}

	public PGException(String bundleName, String msgKey, Object[] params, Throwable cause, ClassLoader loader) {
		this(null, bundleName, msgKey, params, cause, loader);
	}

	private PGException(Class<?> source, String bundleName, String msgKey, Object[] params, Throwable cause,
			ClassLoader loader) {
		// The key is passed up as the raw message, but getMessage is overridden, so callers see
		// the formatted text.
		super(msgKey, cause);
		this.bundleName = bundleName;
		this.msgKey = msgKey;
		this.params = params;
		// An explicit loader wins, then the loader of the source class, then the loader of
		// PGException itself.
		this.loader = loader != null ? loader
				: (source != null ? source.getClassLoader() : PGException.class.getClassLoader());
	}

	public String getBundleName() {
		return bundleName;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String getMessage() {
		return format(Locale.getDefault());
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}

	/**
	 * The bundle text of the key with the values substituted; without a bundle entry, the key
	 * followed by the values.
	 */
	protected String format(Locale locale) {
		String pattern = null;
		if (bundleName != null && msgKey != null) {
			try {
				ResourceBundle rb = ResourceBundle.getBundle(bundleName, locale,
						loader != null ? loader : ClassLoader.getSystemClassLoader());
				pattern = rb.getString(msgKey);
			} catch (MissingResourceException e) {
				// A missing bundle or key is not an error here; it falls through to the plain
				// fallback below.
				pattern = null;
			}
		}
		if (pattern != null) {
			// With no parameters the pattern is returned untouched, so MessageFormat does not
			// process its quotes and braces.
			return (params == null || params.length == 0) ? pattern : new MessageFormat(pattern, locale).format(params);
		}
		StringBuilder sb = new StringBuilder(String.valueOf(msgKey));
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Example: key "0050.0347" with params {q, "java.lang.String"} gives "0050.0347:
				// q, java.lang.String"; nested arrays are expanded with deepToString.
				sb.append(i == 0 ? ": " : ", ").append(params[i] instanceof Object[]
						? java.util.Arrays.deepToString((Object[]) params[i]) : String.valueOf(params[i]));
			}
		}
		return sb.toString();
	}
}
