/*
 * Checks whether two formatter definitions differ, returning -1 at the first difference and 0
 * otherwise. Service and type are compared by reflection. The argument lists are then matched by
 * argument name, so their order does not matter, and the values of each matched pair are compared.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.FormatterType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;

class RESTResourceFormatterTypeComparator implements Comparator<FormatterType> {
	public RESTResourceFormatterTypeComparator() { }

	@Override
	public int compare(FormatterType newFormatter, FormatterType oldFormatter) {
		if(CommonRestResourceComparatorUtil.doBasicCompare(newFormatter, oldFormatter) != 0)
			return -1;

		if(newFormatter != null && oldFormatter != null) {
			// reflectionEquals treats two null values as equal and a single null as unequal.
			if(!EqualsBuilder.reflectionEquals(newFormatter.getService(), oldFormatter.getService()))
				return -1;

			if(!EqualsBuilder.reflectionEquals(newFormatter.getType(), oldFormatter.getType()))
				return -1;

			// Compare the formatter arguments by name
			List<FormatterType.Arg> newArgList = newFormatter.getArg();
			List<FormatterType.Arg> oldArgList = oldFormatter.getArg();

			// Two null argument lists count as equal; since arguments are the last check,
			// returning 0 here ends the comparison.
			if(newArgList == null && oldArgList == null)
				return 0;
			else if(newArgList == null)
				return -1;
			else if(oldArgList == null)
				return -1;
			else {
				// Collectors.toMap throws IllegalStateException if two arguments share a name.
				// Example: [a=1, b=2] and [b=2, a=1] build the same key set and every value
				// matches, so the result is 0.
				Map<String, FormatterType.Arg> newFormatterArgMap = newArgList.stream().collect(Collectors.toMap(FormatterType.Arg::getName, Function.identity()));
				Map<String, FormatterType.Arg> oldFormatterArgMap = oldArgList.stream().collect(Collectors.toMap(FormatterType.Arg::getName, Function.identity()));
				if(newFormatterArgMap.keySet().size() != oldFormatterArgMap.keySet().size())
					return -1;

				if(!newFormatterArgMap.keySet().equals(oldFormatterArgMap.keySet()))
					return -1;

				for(String formatterArgName : newFormatterArgMap.keySet()) {
					FormatterType.Arg newFormatterArg = newFormatterArgMap.get(formatterArgName);
					FormatterType.Arg oldFormatterArg = oldFormatterArgMap.get(formatterArgName);

					if(!EqualsBuilder.reflectionEquals(newFormatterArg.getValue(), oldFormatterArg.getValue()))
						return -1;
				}
			}
		}

		return 0;
	}

}
