package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;

import java.util.List;
import java.util.Map;

/**
 * Common view of connector metadata: name, description, mappings, lookups and conversion back to
 * IData.
 */
public interface Metadata {
	public String getName();

	/**
	 * Returns the description of the metadata.
	 * 
	 * @return
	 *        Metadata description
	 */
	public String getDescription();
	
	/** 
	 * 
	 * @return
	 *        List<MappingsModel>
	 */
	public List<MappingsModel> getMappingModels();
	
	/** 
	 * 
	 * @return
	 *        Map<String, LookupModel>
	 */
	public Map<String, LookupModel> getLookupModelMap();
	
	public LookupModel getLookupModel(String lookupName, LookupModel.TargetType type);

	public LookupModel getLookupModel(String lookupName);

	public IData toIData();
}
