/*
 * Compares a new and an old auth string, either of which may be null, and returns 0 when both are
 * null and a nonzero result when only one is present.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import java.util.Comparator;

class RESTResourceAuthComparator implements Comparator<String> {

	@Override
	public int compare(String newRestResourceAuth, String oldRestResourceAuth) {

		if (newRestResourceAuth == null && oldRestResourceAuth == null) {
			return 0;

		} else if (newRestResourceAuth != null && oldRestResourceAuth != null) {
			// This uses natural String order, so equal values give 0.
			return newRestResourceAuth.compareTo(oldRestResourceAuth);

		// a value present on only one side counts as a difference
		} else if (newRestResourceAuth != null && oldRestResourceAuth == null) {
			return -1;

		} else if (oldRestResourceAuth != null && newRestResourceAuth == null) {
			return -1;

		} else {
			return 0;
		}
	}
}
