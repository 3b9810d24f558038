/*
 * Decides which interactions to expose and trims their mappings. accept runs its checks in a fixed
 * order: connection type, mapping filtering, hidden state, the connector-extension name lists,
 * then the include type list. When a connection type is set, accept replaces any relation filter
 * added through addRelationFilter with a map filter for that type, and filterMappings then
 * rewrites the interaction's mapping list in place with the relations that filter keeps. The same
 * relation filter also serves filterRelations.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class InteractionTypeFilter{
	/**
	 * Null means no type restriction; set only from a non-null array.
	 */
	private Collection<String> includeTypes;
	private Collection<String> interactionsExposedByConnectorExt;
	private boolean includeConnectorInteractionsForExt;
	private Collection<String> supportingInteractionsForExt;	
	/**
	 * Hidden interactions are rejected unless this is set.
	 */
	private boolean includeHidden = false;
	private RelationTypeFilter relationFilter;
	private String connectionType;
	
	public InteractionTypeFilter(String[] includeTypes) {
		setIncludeTypes(includeTypes);
	}

	public InteractionTypeFilter() {
		this(null);
	}

	/**
	 * A null array leaves any earlier list unchanged rather than clearing it.
	 */
	public void setIncludeTypes(String[] includeTypes) {
		if (includeTypes != null) {
			this.includeTypes = Arrays.asList(includeTypes);
		}
	}

	public Collection<String> getInteractionsExposedByConnectorExt() {
		return interactionsExposedByConnectorExt;
	}

	public void setInteractionsExposedByConnectorExt(Collection<String> operationsWithSimpliedSignature) {
		this.interactionsExposedByConnectorExt = operationsWithSimpliedSignature;
	}

	public boolean isIncludeHidden() {
		return includeHidden;
	}

	public void setIncludeHidden(boolean includeHidden) {
		this.includeHidden = includeHidden;
	}

	public void addRelationFilter(RelationTypeFilter relationFilter) {
		this.relationFilter = relationFilter;
	}

	/**
	 * Returns false as soon as the connection context rules the interaction out, before its
	 * mappings are touched. An accepted interaction has already had its mappings replaced, and
	 * interactions that get past the connection check but fail a later check are modified as well.
	 */
	public boolean accept(CloudstreamsInteraction interaction) {
		boolean isValid = true;
		if (connectionType != null) {
			String connectionContext = interaction.getConnectionContext();
			isValid= isValidConnectionType(connectionType, connectionContext);
			relationFilter = RelationTypeFilter.createMapFilter(connectionType);
			if (!isValid)
				return false;
		}
		filterMappings(interaction);
		if (interaction == null || (interaction.isHidden() && !includeHidden)) {
			return false;
		}
		// With the extension list present, the extension rules alone decide and the include type
		// list is not consulted; when includeConnectorInteractionsForExt is set, the supporting
		// list is checked instead, so it must be set too.
		if (interactionsExposedByConnectorExt != null) {
			if (includeConnectorInteractionsForExt) {
				return !supportingInteractionsForExt.contains(interaction.getName());
			}
			return interactionsExposedByConnectorExt.contains(interaction.getName());
		}
		// An interaction with no type passes even when types are restricted.
		if (includeTypes != null && interaction.getType() != null) {
			return includeTypes.contains(interaction.getType());
		}

		return true;
	}

	/**
	 * Only interactions that are also InteractionType model objects can take the new list, and
	 * relations that are not MapType are dropped.
	 */
	private void filterMappings(CloudstreamsInteraction interaction) {

		if (this.relationFilter != null && interaction instanceof InteractionType) {
			InteractionType interactionType = (InteractionType) interaction;
			
			Collection<CloudstreamsRelation> filteredRelations = relationFilter.filter(interaction.getLocalMappings());
			List<MapType> filteredMaps = new ArrayList<MapType>();
			for(CloudstreamsRelation relation : filteredRelations){
				if(relation instanceof MapType){
					MapType map = (MapType)relation;
					filteredMaps.add(map);
				}
			}

			interactionType.setMappings(filteredMaps);
			
		}
	}

	public Collection<CloudstreamsRelation> filterRelations(Collection<CloudstreamsRelation> relations){
		if(this.relationFilter != null){
			return relationFilter.filter(relations);
		}
		
		return relations;
	}
	
	/**
	 * Returns the lookups unchanged; no lookup filtering is applied.
	 */
	public Collection<LookupType> filterLookups(Collection<LookupType> globalLookups){
		
		return globalLookups;
	}

	public void setConnectionType(String connectionType) {

		this.connectionType = connectionType;

	}

	/**
	 * A blank, null or "*" context allows every connection type; otherwise the context is a
	 * comma-separated list. For example, context "basic, oauth" with type oauth splits into
	 * "basic" and " oauth", and the trimmed second entry matches, so the result is true.
	 */
	private boolean isValidConnectionType(String connectionType, String connectionContext) {

		if ((connectionContext == null) || (connectionContext.trim().length() == 0)
				|| (connectionContext.trim().equals("*")))
			return true;

		String[] conns = connectionContext.split(",");
		for (String conn : conns) {
			if (connectionType != null && connectionType.equals(conn.trim()))
				return true;
		}

		return false;
	}

	public boolean getIncludeConnectorInteractionsForExt() {
		return includeConnectorInteractionsForExt;
	}

	public void setIncludeConnectorInteractionsForExt(boolean includeConnectorInteractionsForExt) {
		this.includeConnectorInteractionsForExt = includeConnectorInteractionsForExt;
	}

	public Collection<String> getSupportingInteractionsForExt() {
		return supportingInteractionsForExt;
	}

	public void setSupportingInteractionsForExt(Collection<String> supportingInteractionsForExt) {
		this.supportingInteractionsForExt = supportingInteractionsForExt;
	}
}
