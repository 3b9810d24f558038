/*
 * Provides the shared first check that the REST resource comparators run before comparing
 * contents: a nonzero result means a difference was already found, and zero means the caller must
 * go on.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import java.util.List;

public class CommonRestResourceComparatorUtil {
	/**
	 * Exactly one null side gives -1 whichever side it is, and two Strings give String.compareTo,
	 * which may be positive. Two Lists differ only when exactly one is empty. Two non-empty Lists,
	 * or any other pair of non-null objects, give 0, leaving their contents to the caller.
	 */
	public static int doBasicCompare(Object newResourceComponent, Object oldResourceComponent) {
		if(newResourceComponent == null && oldResourceComponent == null)
			return 0;
		else if(newResourceComponent == null)
			return -1;
		else if(oldResourceComponent == null)
			return -1;
		else if(newResourceComponent instanceof String && oldResourceComponent instanceof String)
			return ((String)newResourceComponent).compareTo((String)oldResourceComponent);
		else if(newResourceComponent instanceof List && oldResourceComponent instanceof List) {
			if(((List<?>)newResourceComponent).size() == 0 && ((List<?>)oldResourceComponent).size() == 0)
				return 0;
			else if(((List<?>)newResourceComponent).size() == 0)
				return -1;
			else if(((List<?>)oldResourceComponent).size() == 0)
				return -1;
		}
		
		return 0;
	}
}
