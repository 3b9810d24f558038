/* Stand-in for the host integration server's API: base of the processors that apply one type of dynamic variables. */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractDynamicVariablesProcessor {
	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

	public AbstractDynamicVariablesProcessor() { }

	/** The asset type (first key segment) this processor handles. */
	public abstract String getType();

	/** Applies the variables of this type (the type segment already removed from the keys). */
	public abstract void process(Properties properties) throws DynamicVariablesException;

	/** The current values as variables, for a template; none by default. */
	public Properties getTemplateProperties() { return new Properties(); }

	/**
	 * Substitutes ${name} references with the system property, else the environment variable of
	 * that name; an unknown reference stays as written.
	 */
	public DynamicVariable processVar(String value) {
		if (value == null || value.indexOf("${") < 0) return new DynamicVariable(value, value);
		Matcher m = VAR.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String v = System.getProperty(name);
			if (v == null) v = System.getenv(name);
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		m.appendTail(sb);
		return new DynamicVariable(value, sb.toString());
	}
}
