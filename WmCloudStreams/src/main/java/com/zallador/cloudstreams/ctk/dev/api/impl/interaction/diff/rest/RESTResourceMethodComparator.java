/*
 * Compares a new and an old method string, either of which may be null, so that a caller sees 0
 * only for two nulls or two equal strings.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import java.util.Comparator;

class RESTResourceMethodComparator implements Comparator<String> {

	@Override
	public int compare(String newRestResourceMethod, String oldRestResourceMethod) {

		if (newRestResourceMethod == null && oldRestResourceMethod == null) {
			return 0;

		} else if (newRestResourceMethod != null && oldRestResourceMethod != null) {
			// For example, "GET" against "POST" gives 71 minus 80, which is -9.
			return newRestResourceMethod.compareTo(oldRestResourceMethod);

		// a value present on only one side counts as a difference
		} else if (newRestResourceMethod != null && oldRestResourceMethod == null) {
			return -1;

		} else if (oldRestResourceMethod != null && newRestResourceMethod == null) {
			return -1;

		} else {
			return 0;
		}
	}
}
