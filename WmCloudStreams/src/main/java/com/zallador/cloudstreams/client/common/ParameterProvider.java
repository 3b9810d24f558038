package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.ext.ParameterIntrospector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the models whose fields annotated with ParameterType are offered as parameters: their
 * names, current values and descriptions, all of the type the subclass reports.
 */
public abstract class ParameterProvider {

	// One introspector per concrete class; introspection only reads the class.
	private static final Map<Class<?>, ParameterIntrospector> INTROSPECTORS = new ConcurrentHashMap<Class<?>, ParameterIntrospector>();

	protected ParameterProvider() {
	}

	/**
	 * The type of every parameter this provider offers.
	 */
	public abstract ParameterValue.Type getParameterType();

	private ParameterIntrospector introspector() {
		return INTROSPECTORS.computeIfAbsent(getClass(), ParameterIntrospector::new);
	}

	/**
	 * The names of the parameters, in discovery order.
	 */
	public Collection<ParameterName> getParameterNames() {
		Collection<ParameterName> names = new ArrayList<ParameterName>();
		for (String name : introspector().parameterNames()) {
			names.add(new ParameterName(name, getParameterType()));
		}
		return names;
	}

	/**
	 * A new, modifiable list of the parameters with their current values, in discovery order; a
	 * parameter whose value cannot be read has a null value.
	 */
	public Collection<ParameterValue> getParameterValues() {
		ParameterIntrospector introspector = introspector();
		Collection<ParameterValue> values = new ArrayList<ParameterValue>();
		for (String name : introspector.parameterNames()) {
			Serializable value = introspector.getValue(name, this);
			values.add(new ParameterValue(name, value, getParameterType()));
		}
		return values;
	}

	/**
	 * Describes each parameter: name, display name (the name), type and declared data type.
	 */
	public Collection<SystemParameter> getSystemParameters() {
		ParameterIntrospector introspector = introspector();
		Collection<SystemParameter> parameters = new ArrayList<SystemParameter>();
		for (String name : introspector.parameterNames()) {
			parameters.add(new SystemParameter(name, name, getParameterType().name(),
					introspector.getParameterDataType(name)));
		}
		return parameters;
	}

	/**
	 * The description of one parameter. Equal when name and type are equal.
	 */
	public static class SystemParameter {
		private final String name;
		private final String displayName;
		private final String type;
		private final String dataType;

		public SystemParameter(String name, String displayName, String type, String dataType) {
			this.name = name;
			this.displayName = displayName;
			this.type = type;
			this.dataType = dataType;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getType() {
			return type;
		}

		public String getDataType() {
			return dataType;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SystemParameter))
				return false;
			SystemParameter other = (SystemParameter) o;
			return Objects.equals(name, other.name) && Objects.equals(type, other.type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, type);
		}
	}
}
