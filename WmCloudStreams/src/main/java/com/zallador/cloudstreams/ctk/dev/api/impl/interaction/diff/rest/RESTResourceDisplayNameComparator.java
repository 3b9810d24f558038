/*
 * Compares a new and an old display name that may be null, and yields 0 only when both are null or
 * the strings are equal.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import java.util.Comparator;

class RESTResourceDisplayNameComparator implements Comparator<String> {
	
	@Override
	public int compare(String newRestResourceDisplayName, String oldRestResourceDisplayName) {
		
		if (newRestResourceDisplayName == null && oldRestResourceDisplayName == null) {
			return 0;
			
		} else if (newRestResourceDisplayName != null && oldRestResourceDisplayName != null) {
			// The comparison is case-sensitive, so "Order" against "order" gives 79 minus 111,
			// which is -32.
			return newRestResourceDisplayName.compareTo(oldRestResourceDisplayName);
			
		// a value present on only one side counts as a difference
		} else if (newRestResourceDisplayName != null && oldRestResourceDisplayName == null) {
			return -1;
			
			
		} else if (oldRestResourceDisplayName != null && newRestResourceDisplayName == null) {
			// This returns the same -1 as a missing old value, so the sign does not tell which
			// side is absent.
			return -1;
			
		} else {
			return 0;
		}
	}
}
