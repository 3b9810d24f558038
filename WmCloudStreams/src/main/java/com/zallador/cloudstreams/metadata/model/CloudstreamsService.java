package com.zallador.cloudstreams.metadata.model;

import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.PropertyType;
import com.wm.data.IData;

import java.util.Collection;
import java.util.List;

/**
 * Entity class representing a CloudStreams Interface/Service, such as a SOAP Interface or a REST Resource
 */
public interface CloudstreamsService {

	public String getName();

	public List<PropertyType> getProperties();

	/**
	 * This is the only getter here that declares MetadataHandlerException, so callers must handle
	 * it when listing interactions.
	 */
	public Collection<CloudstreamsInteraction> getServiceInteractions() throws MetadataHandlerException;

	/**
	 * Mappings and lookups that apply to the whole service, as opposed to each interaction's local
	 * ones.
	 */
	public Collection<CloudstreamsRelation> getGlobalMappings();

	public Collection<LookupType> getGlobalLookups();

	public IData toIData();
}
