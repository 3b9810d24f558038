package com.zallador.cloudstreams.metadata.model;

import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.wm.data.IData;

import java.util.Collection;
import java.util.List;

/**
 * Entity class representing a CloudStreams Interaction such as a SOAP Operation or a REST call
 */
public interface CloudstreamsInteraction {

	public String getName();
	public List<PropertyType> getProperties();
	public String getType();
	public boolean isHidden();

	/**
	 * Mappings and lookups scoped to this interaction, next to the service's global ones.
	 */
	public Collection<CloudstreamsRelation> getLocalMappings();
	public Collection<LookupType> getLocalLookups();
	/**
	 * Context of the connection this interaction runs under.
	 */
	public String getConnectionContext();

	public IData toIData();
}
