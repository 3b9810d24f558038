/*
 * Checks whether two lists of mappings hold the same entries regardless of order, returning -1 on
 * any difference and 0 otherwise. Both lists are keyed by mapping name, and the name sets must
 * match. Each pair under the same name is then compared field by field through reflection.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction.diff.rest;

import com.zallador.cloudstreams.metadata.handler.model.CSObjectType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RESTResourceMappingsComparator implements Comparator<List<MapType>> {
	public RESTResourceMappingsComparator() { }
	
	@Override
	public int compare(List<MapType> newRestResourceMappings, List<MapType> oldRestResourceMappings) {
		if(CommonRestResourceComparatorUtil.doBasicCompare(newRestResourceMappings, oldRestResourceMappings) != 0)
			return -1;
		
		// Convert the Lists into Maps keyed by name so the element order does not matter,
		// then compare the elements stored under each key
		if(newRestResourceMappings != null && newRestResourceMappings.size() > 0 && oldRestResourceMappings != null && oldRestResourceMappings.size() > 0) {
			// Only reached with both lists non-empty. The basic check already returned -1 when
			// exactly one is null or empty, and two null or two empty lists skip this block and
			// count as equal. toMap throws IllegalStateException on a repeated name.
			Map<String, MapType> newMappings = newRestResourceMappings.stream().collect(Collectors.toMap(CSObjectType::getName, Function.identity()));
			Map<String, MapType> oldMappings = oldRestResourceMappings.stream().collect(Collectors.toMap(CSObjectType::getName, Function.identity()));
			
			if(newMappings.keySet().size() != oldMappings.keySet().size())
				return -1;
			
			if(!newMappings.keySet().equals(oldMappings.keySet()))
				return -1;
			
			for(String mappingName : newMappings.keySet()) {
				MapType newMapType = newMappings.get(mappingName);
				MapType oldMapType = oldMappings.get(mappingName);
				
				// reflectionEquals compares the whole MapType field by field, so a difference in
				// any field, not just the name, marks the mappings as changed.
				if(!EqualsBuilder.reflectionEquals(newMapType, oldMapType))
					return -1;
			}
		}
		
		return 0;
	}

}
