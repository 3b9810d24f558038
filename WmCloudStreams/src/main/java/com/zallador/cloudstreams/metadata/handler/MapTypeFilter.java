/*
 * Decides whether a map-type relation passes a relation filter by comparing the filter's
 * connection-context values with the relation's comma-separated connection context; a null, blank
 * or "*" context matches any filter.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;

import java.util.List;

public class MapTypeFilter extends RelationTypeFilter {

	@Override
	protected boolean matchesCriteria(RelationTypeFilter.Criteria filter, CloudstreamsRelation relation) {
		switch (filter) {
		case CONNECTION_CONTEXT:
			// Relations that are not MapType fall out of the switch and are rejected.
			if (relation instanceof MapType) {
				MapType map = (MapType) relation;
				List<String> values = filterCriteria.get(filter);
				return isMapValidPerConnectionContext(values, map.getConnectionContext());
			}
		}
		return false;
	}

	private boolean isMapValidPerConnectionContext(List<String> values, String connectionContext) {
		if(connectionContext == null || connectionContext.trim().length() == 0 || connectionContext.trim().equals("*")) {
			return true;
		}
		else {
			// A context of "a, b" with filter values ["b"] splits into "a" and " b", and " b"
			// matches once trimmed.
			String[] conns = connectionContext.split(",");
			
			// The match needs a filter value to equal one trimmed comma-separated part of
			// the context.
			for(String conn : conns) {
				if(values != null && values.contains(conn.trim())) {
					return true;
				}				
			}
		}
		return false;
	}

}
