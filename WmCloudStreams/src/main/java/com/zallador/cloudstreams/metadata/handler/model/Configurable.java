package com.zallador.cloudstreams.metadata.handler.model;

import java.util.List;

/**
 * Common view of a named type that carries properties.
 */
public interface Configurable {
	/**
	 * Getters method for name.
	 */
	String getName();
	/**
	 * Getters method for properties.
	 */
	List<PropertyType> getProperties();
 }
