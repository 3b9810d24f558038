/*
 * Compares a new and an old resource path, either of which may be null, using String ordering when
 * both are present.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import java.util.Comparator;

class RESTResourcePathComparator implements Comparator<String> {

	@Override
	public int compare(String newRestResourcePath, String oldRestResourcePath) {

		if (newRestResourcePath == null && oldRestResourcePath == null) {
			return 0;

		} else if (newRestResourcePath != null && oldRestResourcePath != null) {
			// When one path is a prefix of the other, the length difference is returned, so
			// "/users" against "/users/{id}" gives 6 minus 11, which is -5.
			return newRestResourcePath.compareTo(oldRestResourcePath);

		// a value present on only one side counts as a difference
		} else if (newRestResourcePath != null && oldRestResourcePath == null) {
			return -1;

		} else if (oldRestResourcePath != null && newRestResourcePath == null) {
			return -1;

		} else {
			return 0;
		}
	}
}
