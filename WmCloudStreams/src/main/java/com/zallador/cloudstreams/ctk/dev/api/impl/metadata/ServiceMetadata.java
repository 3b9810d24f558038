/*
 * Answers a metadata request by putting into the pipeline one description per abstract object type
 * for a given connector type. getMetadata dispatches on the metadata type and only ABSTRACT_OBJ
 * produces output. abstractObjects reads "connectorType" from the pipeline, turns each factory
 * result into IData through getAsIData, and writes the array back under "abstractObject".
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.zallador.cloudstreams.client.common.AbstractObjectTypeEnum;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.lookup.AbstractObject;
import com.zallador.cloudstreams.metadata.lookup.AbstractObjectFactory;
import com.zallador.cloudstreams.metadata.lookup.Lookup;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceMetadata extends MetadataManager {

	@Override
	public void getMetadata (MetadataType metadataType, IData pipeline) throws ServiceException {
		// Any metadata type other than ABSTRACT_OBJ returns without touching the pipeline.
		switch (metadataType) {
			case ABSTRACT_OBJ :  this.abstractObjects(pipeline);
				break;
				default : break;
		}
	}
	public void abstractObjects(IData pipeline) throws ServiceException {
		IDataCursor cursor	= pipeline.getCursor();
		String connectorType = IDataUtil.getString(cursor, "connectorType");
		// The connector type must be REST or SOAP, compared ignoring case; null, empty or any
		// other value ends in a ServiceException whose localized message carries the received
		// value, after the cursor is released.
		if (connectorType == null || connectorType.isEmpty() || (!"REST".equalsIgnoreCase(connectorType) && !"SOAP".equalsIgnoreCase(connectorType))) {
			cursor.destroy();
			throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0102", new Object[] {connectorType}).getMessage());
		}
		List<IData> abstractObjectDataList = new ArrayList<IData>();
		// One entry is added per enum constant, in declaration order, so the output array always
		// has as many elements as AbstractObjectTypeEnum has values.
		for(AbstractObjectTypeEnum objectType : AbstractObjectTypeEnum.values()) {
			abstractObjectDataList.add(getAsIData(AbstractObjectFactory.getAbstractObjectForType(objectType, connectorType)));
		}		
		IDataUtil.put(cursor, "abstractObject", abstractObjectDataList.toArray(new IData[0]));
		cursor.destroy();
	}

	/**
	 * Builds a record with "type" and a "Lookup" array of type/connectorType/spec records; a null
	 * object yields an empty IData rather than null, so the caller's array never holds a null
	 * element.
	 */
	private IData getAsIData(AbstractObject abstractObject) {
		IDataCursor lookupDataCursor = null;
		IData abstractObjectData = IDataFactory.create();
		if (abstractObject != null) {
			IDataCursor abstractObjectDataCursor = abstractObjectData.getCursor();
			IDataUtil.put(abstractObjectDataCursor, "type", abstractObject.getType().toString());
			List<Lookup> supportedLookups	= abstractObject.getSupportedLookups();
			List<IData> lookupDataList = new ArrayList<IData>();
			for(Lookup lookupMeta : supportedLookups) {
				IData lookupData = IDataFactory.create();
				lookupDataCursor = lookupData.getCursor();
				IDataUtil.put(lookupDataCursor, "type", lookupMeta.getType());
				IDataUtil.put(lookupDataCursor, "connectorType", lookupMeta.getConnectorType());
				IDataUtil.put(lookupDataCursor, "spec", lookupMeta.getSpec());
				lookupDataList.add(lookupData);
				// Each lookup's cursor is released once its three keys are written; the IData
				// itself stays in the list.
				lookupDataCursor.destroy();
			}
			IDataUtil.put(abstractObjectDataCursor, "Lookup", lookupDataList.toArray(new IData[0])); 
			abstractObjectDataCursor.destroy();
		}
		return abstractObjectData;
	}
}
