/*
 * Writes a value into an IData pipeline, and reads it back, at a slash path made of the service's
 * input or output signature name, the service context's namespace container, an optional REST
 * resource name and the ValueType content. putValue consumes the path one segment at a time:
 * insertContainer finds or creates the child record for each leading segment and insertValue sets
 * the last one. Keys that are added are placed in the order their fields are declared in the
 * governing NSRecord, as ranked by getIndex.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.MappingHandler;
import com.zallador.cloudstreams.metadata.handler.CloudstreamModelAccessor;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.ServiceContext;
import com.zallador.cloudstreams.plm.CloudStreamsProvider;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.exception.CloudStreamsConnectorException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

class XPathServiceMappingHandler implements MappingHandler {

	/**
	 * Supplies signatures, model and interaction type to the two public methods; putValue and the
	 * helpers it calls never read it.
	 */
	CloudstreamServiceNode serviceNode = null;
	IData pipeline = null;
	/**
	 * "IN" picks the input signature and its name; any other value, null included, picks the
	 * output one.
	 */
	String mapContext;
	private String providerName;

	XPathServiceMappingHandler(CloudstreamServiceNode serviceNode, String context, IData pipeline) {
		this.serviceNode = serviceNode;
		this.mapContext = context;
		this.pipeline = pipeline;
	}

	@Override
	public void applyMappingValue(ValueType valueType, Object value) throws MappingException {

		ServiceContext serviceContext = ServiceContext.getContext(serviceNode.getServiceNodeModel(), valueType.getDocumentRef(),
				mapContext);

		String prefix = ""; //$NON-NLS-1$
		NSRecord metadata = null;
		if ("IN".equals(mapContext)) { //$NON-NLS-1$
			prefix = serviceNode.getInputSignatureName();
			// A native signature, when set, is built into a record in the current namespace and
			// preferred over the node's declared signature.
			if (serviceNode.getServiceNodeModel().getNativeInputSignature() != null) {
				metadata = NSRecord.createRecord(Namespace.current(), serviceNode.getServiceNodeModel().getNativeInputSignature());
			} else {
				metadata = serviceNode.getSignature().getInput();
			}
		} else {
			prefix = serviceNode.getOutputSignatureName();
			if (serviceNode.getServiceNodeModel().getNativeOutputSignature() != null) {
				metadata = NSRecord.createRecord(Namespace.current(), serviceNode.getServiceNodeModel().getNativeOutputSignature());
			} else {
				metadata = serviceNode.getSignature().getOutput();
			}
		}

		InteractionType interactionType = getCurrentInteractionType();

		String fullPath = ""; //$NON-NLS-1$
		String resourceName = ""; //$NON-NLS-1$
		// Only a REST resource whose request excludes the root adds its request name as a path
		// segment; in every other case resourceName stays empty and both branches build the same
		// path.
		if (interactionType instanceof RESTResourceType) {
			boolean excludeRoot = ((RESTResourceType) interactionType).getRequest().getExcludeRoot();

			if (excludeRoot) {
				resourceName = ((RESTResourceType) interactionType).getRequest().getName();
			}

			fullPath = resolveXPathToFullPath(valueType, serviceContext, prefix, resourceName);
		} else {
			fullPath = resolveXPathToFullPath(valueType, serviceContext, prefix, resourceName);
		}

		// The pipeline is the root container, so the first segment, the signature name, is looked
		// up among the chosen record's fields and insertContainer throws if it is not declared
		// there.
		putValue(metadata, fullPath, value, pipeline);
	}

	/**
	 * Joins the parts with slashes, e.g. prefix "in", container "ns", content "a/b" give
	 * "in/ns/a/b", and resource name "res" gives "in/ns/res/a/b".
	 */
	private String resolveXPathToFullPath(ValueType valueType, ServiceContext serviceContext, String prefix, String resourceName) {
		StringBuffer fullPath = new StringBuffer(""); //$NON-NLS-1$
		if (StringUtil.isEmpty(resourceName)) {
			fullPath.append(prefix).append("/").append(serviceContext.namespaceContainer()).append("/") //$NON-NLS-1$ //$NON-NLS-2$
					.append(valueType.contentValue());
		} else {
			fullPath.append(prefix).append("/").append(serviceContext.namespaceContainer()).append("/").append(resourceName) //$NON-NLS-1$ //$NON-NLS-2$
					.append("/").append(valueType.contentValue()); //$NON-NLS-1$
		}
		return fullPath.toString();
	}

	/**
	 * Reads the value at the path that applyMappingValue writes to, or null when it is not there.
	 */
	@Override
	public Object fetchMappingValue(ValueType valueType) {
		ServiceContext serviceContext = ServiceContext.getContext(serviceNode.getServiceNodeModel(), valueType.getDocumentRef(),
				mapContext);
		String prefix = "IN".equals(mapContext) ? serviceNode.getInputSignatureName() : serviceNode.getOutputSignatureName(); //$NON-NLS-1$
		InteractionType interactionType = getCurrentInteractionType();
		String resourceName = ""; //$NON-NLS-1$
		if (interactionType instanceof RESTResourceType
				&& ((RESTResourceType) interactionType).getRequest().getExcludeRoot()) {
			resourceName = ((RESTResourceType) interactionType).getRequest().getName();
		}
		// No signature record is built for a read; only the path is needed to look the node up in
		// the pipeline.
		return IDataWmPathProcessor.getNode(pipeline, resolveXPathToFullPath(valueType, serviceContext, prefix, resourceName));
	}

	private void insertValue(NSRecord record, IData container, String key, Object value) throws MappingException {

		int fieldIndex = getIndex(record, key);

		if (fieldIndex == -1) {
			/* If no field with this name is declared in the record and the name is *body,
			 * the value is set directly.
			 */
			if (key.equals("*body")) { //$NON-NLS-1$
				ValuesEmulator.put(container, key, value);
				return;
			}
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0222", new Object[] { key }).getMessage(); //$NON-NLS-1$
			throw new MappingException(msg);
		} else {

			IDataCursor cursor = container.getCursor();
			// Skips keys declared before this field, and undeclared keys, whose index is -1; the
			// cursor stops on the first key declared at or after the field, or when next fails at
			// the end.
			while (cursor.next() && fieldIndex > getIndex(record, cursor.getKey())) {
			}

			NSField[] fields = record.getFields();

			// do value validation before inserting into the data
			if (value != null) {
				validateFieldValue(fields[fieldIndex], value);
			}

			// Example: fields [a,b,c], container {a,c}, key b (index 1): the loop stops on c
			// (index 2), so b goes before c; if b is already present both indices match and
			// nothing is inserted.
			int currentKeyIndex = getIndex(record, cursor.getKey());
			if (fieldIndex > currentKeyIndex) {
				cursor.insertAfter(key, value);
			} else if (fieldIndex < currentKeyIndex) {
				cursor.insertBefore(key, value);
			}
			cursor.destroy();
		}
	}

	/**
	 * Get the index of a NSField from the record
	 * 
	 * @param record
	 * @param key
	 * @return -1 if can't find the NSField
	 */
	private int getIndex(NSRecord record, String key) {
		if (key == null) {
			return -1;
		}

		int fieldIndex = -1;
		NSField fields[] = record.getFields();

		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(key)) {
				fieldIndex = i;
				break;
			}
		}

		return fieldIndex;
	}

	/**
	 * nsRecord is the record owning the first segment of xpath. When only one segment is left, its
	 * dimensions say whether container is one IData or an IData[], and with an array the value is
	 * set in every element. Example: xpath "a/b" recurses on a's container with "b".
	 */
	void putValue(NSRecord nsRecord, String xpath, Object value, Object container) throws MappingException {

		if (nsRecord instanceof NSField && xpath.indexOf("/") == -1) { //$NON-NLS-1$
			NSField field = (NSField) nsRecord;
			if (field.getDimensions() == 0) {
				insertValue(nsRecord, (IData) container, xpath, value);
			} else {
				IData[] collection = (IData[]) container;
				for (IData collectionPart : collection) {
					insertValue(nsRecord, collectionPart, xpath, value);
				}
			}
			return;
		}

		String recordToken = xpath.substring(0, xpath.indexOf("/")); //$NON-NLS-1$

		// Any other container type, null included, is passed over without writing.
		if (container instanceof IData) {
			insertContainer(xpath, value, recordToken, nsRecord, (IData) container);
		} else if (container instanceof IData[]) {
			IData[] containerArray = (IData[]) container;
			for (IData iData : containerArray) {
				insertContainer(xpath, value, recordToken, nsRecord, iData);
			}
		}
	}

	private void insertContainer(String xpath, Object value, String recordToken, NSRecord parentRecord, IData recordContainer)
			throws MappingException {

		// Each leading segment must be a declared field of parentRecord, otherwise a
		// MappingException names it.
		int fieldIndex = getIndex(parentRecord, recordToken);

		if (fieldIndex == -1) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0222", new Object[] { recordToken }).getMessage(); //$NON-NLS-1$
			throw new MappingException(msg);
		}
		// chew the xpath, by taking the xpath ahead
		String subPath = xpath.substring(xpath.indexOf("/") + 1, xpath.length()); //$NON-NLS-1$

		NSField recordField = parentRecord.getFieldByName(recordToken);

		IDataCursor cursor = recordContainer.getCursor();
		Object part = null;

		if (cursor.first(recordToken)) {
			part = cursor.getValue();
		}

		// A missing or null child gets a new container, inserted before the first following key
		// declared later in parentRecord, or appended when none is.
		if (part == null) {
			part = createContainer(recordField);
			boolean partInserted = false;
			while (cursor.next()) {
				int currentIndex = getIndex(parentRecord, cursor.getKey());
				if (currentIndex > fieldIndex) {
					cursor.insertBefore(recordToken, part);
					partInserted = true;
					break;
				}
			}
			if (!partInserted) {
				cursor.insertAfter(recordToken, part);
			}
		}

		cursor.destroy();
		// createContainer yields null for dimensions other than 0 and 1, so then the rest of the
		// path is not written.
		if (part != null) {
			putValue((NSRecord) recordField, subPath, value, part);
		}
	}

	private Object createContainer(NSField recordField) {
		Object container = null;
		switch (recordField.getDimensions()) {
		case 0:
			IData idata = IDataFactory.create();
			container = idata;
			break;
		case 1:
			// A one-element array, so the recursion writes into that single new IData.
			IData[] partObject = new IData[1];
			partObject[0] = IDataFactory.create();
			container = partObject;
			break;
		}
		return container;
	}

	private void validateFieldValue(NSField recordField, Object value) throws MappingException {
		int dimensions = recordField.getDimensions();
		String errorMessage = null;

		// Checks only dimensions 0, 1 and 2, expecting String, String[] and String[][]; other
		// dimensions pass. value must be non-null, which insertValue ensures.
		switch (dimensions) {
		case 0:
			if (!(value instanceof String)) {
				errorMessage = "Invalid value specified for field " + recordField.getName() //$NON-NLS-1$
						+ ". Expected value String, actual value " + value.getClass(); //$NON-NLS-1$
			}
			break;

		case 1:
			if (!(value instanceof String[])) {
				errorMessage = "Invalid mapping value specified for field " + recordField.getName() //$NON-NLS-1$
						+ ". Expected value String[], actual value " + value.getClass(); //$NON-NLS-1$
			}
			break;
		case 2:
			if (!(value instanceof String[][])) {
				errorMessage = "Invalid value specified for field " + recordField.getName() //$NON-NLS-1$
						+ ". Expected value String[][], actual value " + value.getClass(); //$NON-NLS-1$
			}
			break;
		}

		if (errorMessage != null) {
			throw new MappingException(errorMessage);
		}
	}

	private InteractionType getCurrentInteractionType() {
		InteractionType interactionType = null;
		ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
		String providerName = null;
		CloudStreamsProvider provider = null;
		// providerName stays null when no provider matches the connector ID or getProviderName
		// throws; the lookup below is still tried with it.
		provider = CloudStreamsProviderManager.getInstance().getProviderFromConnectorID(serviceNodeModel.getConnectorID());
		if(provider != null) {
			try {
				providerName = provider.getProviderName();
			} catch (CloudStreamsConnectorException e) {
			}
		}		
	
		try {
			interactionType = CloudstreamModelAccessor.getCurrentInteractionType(providerName, serviceNodeModel.getConnectorID(),
					serviceNode.getServiceName(), serviceNode.getInteractionName());
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0217", new String[] { serviceNode.getNSName().getFullName(), //$NON-NLS-1$
					serviceNode.getInteractionName(), e.getLocalizedMessage() });
		}

		return interactionType;
	}
}
