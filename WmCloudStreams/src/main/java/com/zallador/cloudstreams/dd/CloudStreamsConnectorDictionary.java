package com.zallador.cloudstreams.dd;

import com.wm.data.IData;

/**
 * Contains APIs to returns/generate the data based on the business object data dictionary
 */
public interface CloudStreamsConnectorDictionary {
	
	/**
	 * Returns the list of all available Business Objects for the requested interaction
	 * @param pipeline Information of the connector and interaction
	 * @param pipelineRecords listing of the business objects
	 */
	public void businessObjectList(IData pipeline, IData[] pipelineRecords);
	
	/**
	 * Returns the list of fields described in the entities
	 * @param pipeline Information of the connector and interaction
	 * @param records listing of the business object
	 */
	public void businessObjectDescribe(IData pipeline, IData[] records);

}
