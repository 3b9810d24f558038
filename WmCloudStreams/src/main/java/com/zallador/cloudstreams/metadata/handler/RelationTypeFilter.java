/*
 * Base for filters that keep the relations matching stored criteria. Each criterion maps to a list
 * of accepted string values, and filter asks the subclass's matchesCriteria about every relation
 * against every criterion present. createMapFilter builds a MapTypeFilter seeded with one
 * connection-context value.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RelationTypeFilter {

	protected Map<Criteria, List<String>> filterCriteria = new HashMap<>();
	
	public enum Criteria {
		CONNECTION_CONTEXT
	};
	
	public static RelationTypeFilter createMapFilter(String value) {
		RelationTypeFilter relationTypeFilter = new MapTypeFilter();
		relationTypeFilter.addMapFilterCriteria(value);
		return relationTypeFilter;
	}
	
	/**
	 * Values accumulate under their criterion, so repeated calls add to the same list instead of
	 * replacing it.
	 */
	public void addFilterCriteria(Criteria filterCriteria, String value) {
		List<String> criteriaList = this.filterCriteria.get(filterCriteria);
		if(criteriaList == null) {
			criteriaList = new ArrayList<>();
			this.filterCriteria.put(filterCriteria, criteriaList);
		}
		
		criteriaList.add(value);
	}
	
	public void addMapFilterCriteria(String value) {
		addFilterCriteria(Criteria.CONNECTION_CONTEXT, value);
	}
	
	/**
	 * A filter with no criteria returns an empty list; since Criteria has one constant, each
	 * relation is added at most once.
	 */
	public Collection<CloudstreamsRelation> filter(Collection<CloudstreamsRelation> relations) {
		
		List<CloudstreamsRelation> filteredRelations = new ArrayList<>();
		for(CloudstreamsRelation relation : relations) {
			for(Criteria filter : this.filterCriteria.keySet()) {
				
				if(this.matchesCriteria(filter, relation)) {
					filteredRelations.add(relation);
				}
			}
		}
		return filteredRelations;
	}
	
	protected abstract boolean matchesCriteria(Criteria filter, CloudstreamsRelation relation);
	
}
