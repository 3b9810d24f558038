/*
 * Checks whether two lists of REST parameters hold the same entries regardless of order, returning
 * -1 on any difference and 0 otherwise. Both lists are keyed by parameter name, and the name sets
 * must match. Each pair is then compared field by field, and its formatter is checked with
 * RESTResourceFormatterTypeComparator. Before the comparison, it rewrites the document reference
 * on the new side's parameter object in place.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.FormatterType;
import com.zallador.cloudstreams.metadata.handler.model.ParameterType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;

class RESTResourceParameterComparator implements Comparator<List<ParameterType>> {
	public RESTResourceParameterComparator() { }

	@Override
	public int compare(List<ParameterType> newRestResourceParameters, List<ParameterType> oldRestResourceParameters) {
		if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceParameters, oldRestResourceParameters) != 0)
			return -1;
		
		// Convert the Lists into Maps keyed by name so the element order does not matter,
		// then compare the elements stored under each key
		if(newRestResourceParameters != null && newRestResourceParameters.size() > 0 && oldRestResourceParameters != null && oldRestResourceParameters.size() > 0) {
			// Same precondition as the mappings comparator: both lists are non-empty here, and a
			// repeated parameter name makes toMap throw IllegalStateException.
			Map<String, ParameterType> newParameterMap = newRestResourceParameters.stream().collect(Collectors.toMap(ParameterType::getName, Function.identity()));
			Map<String, ParameterType> oldParameterMap = oldRestResourceParameters.stream().collect(Collectors.toMap(ParameterType::getName, Function.identity()));
			
			if(newParameterMap.keySet().size() != oldParameterMap.keySet().size())
				return -1;
			
			if(!newParameterMap.keySet().equals(oldParameterMap.keySet()))
				return -1;
			
			for(String parameterName : newParameterMap.keySet()) {
				ParameterType newParameter = newParameterMap.get(parameterName);
				ParameterType oldParameter = oldParameterMap.get(parameterName);
				
				// Removes every "_temp" occurrence from the new parameter's document reference and
				// stores the result back on that object, so the change remains after compare
				// returns. It must run before the documentRef check below so that references
				// differing only by that text match. Example: "orderDoc_temp" becomes "orderDoc".
				String newDocumentRef = newParameter.getDocumentRef();
				if(newDocumentRef != null) {
					newParameter.setDocumentRef(newDocumentRef.replace("_temp", ""));
				}
				
				// Each field is compared with reflectionEquals, where two nulls match and a single
				// null does not.
				if(!EqualsBuilder.reflectionEquals(newParameter.getDataType(), oldParameter.getDataType()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getDefaultValue(), oldParameter.getDefaultValue()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getDescription(), oldParameter.getDescription()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getName(), oldParameter.getName()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getStyle(), oldParameter.getStyle()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getIsRequired(), oldParameter.getIsRequired()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getIsFixed(), oldParameter.getIsFixed()))
					return -1;
				
				if(!EqualsBuilder.reflectionEquals(newParameter.getDocumentRef(), oldParameter.getDocumentRef()))
					return -1;

				FormatterType newFormatter = newParameter.getFormatter();
				FormatterType oldFormatter = oldParameter.getFormatter();
				
				// The formatter comparator keeps no state, and any nonzero result from it is
				// reported as -1.
				int formatterDiffResult = (new RESTResourceFormatterTypeComparator()).compare(newFormatter, oldFormatter);
				
				if(formatterDiffResult != 0)
					return -1;
			}
		}

		return 0;
	}
}
