/*
 * Compares a new and an old description that may be null. Two nulls give 0, two strings use
 * lexicographic String order, and a single null gives -1 whichever side holds it.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import java.util.Comparator;

class RESTResourceDescriptionComparator implements Comparator<String> {
	
	@Override
	public int compare(String newRestResourceDescription, String oldRestResourceDescription) {
		
		if (newRestResourceDescription == null && oldRestResourceDescription == null) {
			return 0;
			
		} else if (newRestResourceDescription != null && oldRestResourceDescription != null) {
			// For example, "abc" against "abd" gives 'c' minus 'd', which is -1.
			return newRestResourceDescription.compareTo(oldRestResourceDescription);
			
		// a value present on only one side counts as a difference
		} else if (newRestResourceDescription != null && oldRestResourceDescription == null) {
			return -1;
			
			
		} else if (oldRestResourceDescription != null && newRestResourceDescription == null) {
			return -1;
			
		} else {
			return 0;
		}
	}
}
