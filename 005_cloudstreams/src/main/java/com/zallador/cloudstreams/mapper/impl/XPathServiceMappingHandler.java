/*
 * Writes one mapped value into a service pipeline at a slash-separated path. The path is built
 * from the node's signature name, the value's namespace container, an optional REST resource name
 * and the value's content. applyMappingValue picks the input or output signature record by map
 * context, builds the path and hands both to putValue. putValue and insertContainer walk the path
 * one segment at a time, finding or creating each nested IData (or one-element IData array) at the
 * position the signature record gives it. insertValue then places the leaf key in signature order
 * after checking its type against the field's dimensions.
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
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

public class XPathServiceMappingHandler implements MappingHandler {
	CloudstreamServiceNode serviceNode = null;

	IData pipeline = null;

	/**
	 * Selects the side of the signature: "IN" means the input signature, and any other value means
	 * the output signature.
	 */
	String mapContext;
	
	private String providerName;

	XPathServiceMappingHandler(CloudstreamServiceNode serviceNode,
			String context, IData pipeline) {
		this.serviceNode = serviceNode;
		this.mapContext = context;
		this.pipeline = pipeline;
	}

	@Override
	public void applyMappingValue(ValueType valueType, Object value)
			throws MappingException {
		ServiceContext serviceContext = ServiceContext.getContext(serviceNode
				.getServiceNodeModel(), valueType.getDocumentRef(),
				mapContext);

		String prefix = "";
		NSRecord metadata = null;
		// A native signature on the service node model takes precedence and is resolved as a
		// record through the current namespace; otherwise the node's own declared signature is
		// used.
		if ("IN".equals(mapContext)) {
			prefix = serviceNode.getInputSignatureName();
			if (serviceNode.getServiceNodeModel().getNativeInputSignature() != null) {
				metadata = (NSRecord) NSRecord.createRecord(Namespace.current(),
						serviceNode.getServiceNodeModel().getNativeInputSignature());
			} else {
				metadata = serviceNode.getSignature().getInput();
			}
		} else {
			prefix = serviceNode.getOutputSignatureName();
			if (serviceNode.getServiceNodeModel().getNativeOutputSignature() != null) {
				metadata = (NSRecord) NSRecord.createRecord(Namespace.current(),
						serviceNode.getServiceNodeModel().getNativeOutputSignature());
			} else {
				metadata = serviceNode.getSignature().getOutput();
			}
		}

		// A null interaction type, which the lookup returns after a failure, falls to the else
		// branch with an empty resource name.
		InteractionType interactionType = getCurrentInteractionType();
		String fullPath = "";
		String resourceName = "";
		if (interactionType instanceof RESTResourceType) {
			boolean excludeRoot = ((RESTResourceType) interactionType)
					.getRequest().getExcludeRoot();
			// Only a REST request with excludeRoot set adds its request name as a path segment; in
			// every other case resourceName stays empty and the path has no resource part.
			if (excludeRoot) {
				resourceName = ((RESTResourceType) interactionType)
						.getRequest().getName();
			}

			fullPath = resolveXPathToFullPath(valueType, serviceContext,
					prefix, resourceName);
		} else {
			fullPath = resolveXPathToFullPath(valueType, serviceContext,
					prefix, resourceName);
		}

		// The pipeline is the outermost container, so the first path segment (the signature name)
		// must be a field of metadata.
		putValue(metadata, fullPath, value, pipeline);
	}

	/***
	 * Builds the full path of a mapped value in the form
	 * 
	 * [prefix]/[namespaceContainer]/([resourceName]/)[value]
	 * 
	 * where the resource name part is only added when it is not empty.
	 * 
	 * @param valueType
	 * @return
	 */
	private String resolveXPathToFullPath(ValueType valueType,
			ServiceContext serviceContext, String prefix, String resourceName) {
		// Example: prefix "req", container "ns", resource "Acct" and content "id" yield
		// "req/ns/Acct/id"; with an empty resource name the result is "req/ns/id".
		StringBuffer fullPath = new StringBuffer("");
		if (StringUtil.isEmpty(resourceName)) {
			fullPath.append(prefix).append("/").append(
					serviceContext.namespaceContainer()).append("/").append(
					valueType.contentValue());
		} else {
			fullPath.append(prefix).append("/").append(
					serviceContext.namespaceContainer()).append("/").append(
					resourceName).append("/").append(
					valueType.contentValue());
		}

		return fullPath.toString();
	}

	@Override
	public Object fetchMappingValue(ValueType valueType) {
		// Always returns null; this handler only writes values, through applyMappingValue.
		return null;
	}

	// inserts key and value at the right place of the container based on the
	// metadata or nsRecord
	private void insertValue(NSRecord record, IData container, String key,
			Object value) throws MappingException {
		// A key missing from the record is an error, except "*body", which is put into the
		// container with no ordering or type check.
		int fieldIndex = getIndex(record, key);

		if (fieldIndex == -1) {
			if (key.equals("*body")) {
				ValuesEmulator.put(container, key, value);
				return;
			}
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0222", new Object[] { key })
					.getMessage();
			throw new MappingException(msg);
		}

		IDataCursor cursor = container.getCursor();

		// Advances past every key whose field position is lower than the target's. Keys unknown to
		// the record count as -1 and are also passed, so the cursor stops on the first later field
		// or runs out.
		while (cursor.next()
				&& (fieldIndex > getIndex(record, cursor.getKey())))
			;

		NSField[] fields = record.getFields();

		// Null values skip the type check and are inserted as null.
		if (value != null) {
			validateFieldValue(fields[fieldIndex], value);
		}

		// Example: record fields a, b, c and container {a, c}. Inserting b (index 1) stops on c
		// (index 2), so b goes before c, giving {a, b, c}. When the cursor ends on a
		// lower-positioned key or on no key (index -1), the value goes after it. If it stops on
		// the same field, neither branch runs and the container is left as it was.
		int currentKeyIndex = getIndex(record, cursor.getKey());
		if (fieldIndex > currentKeyIndex) {
			cursor.insertAfter(key, value);
		} else if (fieldIndex < currentKeyIndex) {
			cursor.insertBefore(key, value);
		}
		cursor.destroy();
		return;
	}

	// locates the value index of the metadata
	private int getIndex(NSRecord record, String key) {

		// Returns the position of the field named key in the record's field order, or -1 when key
		// is null or no field matches; with duplicate names the first match wins.
		if (key == null) {
			return -1;
		}

		int fieldIndex = -1;
		NSField[] fields = record.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(key)) {
				fieldIndex = i;
				break;
			}
		}
		return fieldIndex;
	}

	/**
	 * puts the value of the nsRecord in the container
	 * 
	 * @param nsRecord
	 * @param xpath
	 * @param value
	 * @param container
	 * @throws MappingException
	 */
	void putValue(NSRecord nsRecord, String xpath, Object value,
			Object container) throws MappingException {

		// Leaf case: the path is down to one field name and the record is a field. The key goes
		// into the container directly, or into every element when the record is an array of
		// documents.
		if (nsRecord instanceof NSField && xpath.indexOf("/") == -1) {
			NSField f = (NSField) nsRecord;
			// single document
			if (f.getDimensions() == 0) {
				insertValue(nsRecord, (IData) container, xpath, value);
			} else { // top level arrays
				for (IData collectionPart : (IData[]) container)
					insertValue(nsRecord, collectionPart, xpath, value);
			}
			return;
		}

		// if child field
		String recordToken = xpath.substring(0, xpath.indexOf("/"));

		if (container instanceof IData) {
			insertContainer(xpath, value, recordToken, nsRecord,
					(IData) container);
		} else if (container instanceof IData[]) {

			// this container over here will be a container part of a collection.
			// This means that we will have to insert this information in all
			// the parts of this collecion
			IData[] containerArray = (IData[]) container;
			for (IData iData : containerArray) {
				insertContainer(xpath, value, recordToken, nsRecord, iData);
			}
		}

		return;
	}

	private void insertContainer(String xpath, Object value,
			String recordToken, NSRecord parentRecord, IData recordContainer)
			throws MappingException {

		// The segment must be a field of the parent record; otherwise a MappingException names it.
		int fieldIndex = getIndex(parentRecord, recordToken);

		if (fieldIndex == -1) {
			String msg = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0222",
					new Object[] { recordToken }).getMessage();
			throw new MappingException(msg);
		}

		String subPath = xpath.substring(xpath.indexOf("/") + 1);
		NSField recordField = parentRecord.getFieldByName(recordToken);

		IDataCursor cursor = recordContainer.getCursor();
		Object part = null;

		// An existing non-null value under this key is reused, so several values mapped under the
		// same document share one container.
		if (cursor.first(recordToken)) {
			part = cursor.getValue();
		}

		if (part == null) {

			// construct new container based on this field type
			part = createContainer(recordField);

			// insert this part into current level
			boolean partInserted = false;

			// Scans forward for the first key whose field comes after recordToken and inserts the
			// new container before it, keeping the container in signature order.
			while (cursor.next()) {
				int currentIndex = getIndex(parentRecord, cursor.getKey());
				if (currentIndex > fieldIndex) {
					cursor.insertBefore(recordToken, part);
					partInserted = true;
					break;
				}
			}

			// Could happen if the document is missing some intermediary
			// values and if we have reached the end of the document and
			// this is not the first value of a subdocument/document.
			if (!partInserted) {
				// No later field was found, so the container goes after the cursor's current
				// position.
				cursor.insertAfter(recordToken, part);
			}
		}

		cursor.destroy();

		// descend into the nested container with the remaining path
		if (part != null) {
			// recordField is treated as the record for the next level; the recursion ends in
			// putValue's leaf case once subPath holds no slash.
			putValue((NSRecord) recordField, subPath, value, part);
		}

	}

	/**
	 * Dimension 0 gives an empty IData, and dimension 1 gives an array holding one empty IData, so
	 * a mapped list starts with a single element. Any other dimension returns null, and
	 * insertContainer then does not descend.
	 */
	private Object createContainer(NSField recordField) {
		Object container = null;
		switch (recordField.getDimensions()) {
		case 0:
			IData idata = IDataFactory.create();
			container = idata;
			break;
		case 1:
			IData[] partObject = new IData[1];
			partObject[0] = IDataFactory.create();
			container = partObject;
			break;
		}

		return container;
	}

	private void validateFieldValue(NSField recordField, Object value)
			throws MappingException {

		// Dimension 0 must be a String, 1 a String[] and 2 a String[][]; fields with more
		// dimensions are not checked.
		int dimensions = recordField.getDimensions();
		String errorMessage = null;

		if (0 == dimensions && !(value instanceof String)) {
			errorMessage = "Invalid value specified for field "
					+ recordField.getName() + ". Expected value "
					+ String.class.getSimpleName() + ", actual value "
					+ value.getClass();
		} else if (1 == dimensions && !(value instanceof String[])) {
			errorMessage = "Invalid mapping value specified for field "
					+ recordField.getName() + ". Expected value "
					+ String[].class.getSimpleName() + ", actual value "
					+ value.getClass();
		} else if (2 == dimensions && !(value instanceof String[][])) {
			errorMessage = "Invalid value specified for field "
					+ recordField.getName() + ". Expected value "
					+ String[][].class.getSimpleName() + ", actual value "
					+ value.getClass();
		}

		if (errorMessage != null) {
			throw new MappingException(errorMessage);
		}
	}
	
	/**
	 * Resolves the provider by the model's connector ID. If there is none, or its name cannot be
	 * read, the name stays null and is still passed to the lookup. Any lookup failure is logged
	 * and null is returned.
	 */
	private InteractionType getCurrentInteractionType() {
		InteractionType interactionType = null;
		ServiceNodeModel serviceNodeModel = serviceNode.getServiceNodeModel();
		String providerName = null;
		CloudStreamsProvider provider = CloudStreamsProviderManager.getInstance()
				.getProviderFromConnectorID(serviceNodeModel.getConnectorID());
		if (provider != null) {
			try {
				providerName = provider.getProviderName();
			} catch (CloudStreamsConnectorException ex) {
			}
		}
		try {
			interactionType = CloudstreamModelAccessor
					.getCurrentInteractionType(providerName, 
							serviceNodeModel.getConnectorID(),
							serviceNode.getServiceName(),
							serviceNode.getInteractionName());
		} catch (Exception e) {
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0217", new String[] {
					serviceNode.getNSName().getFullName(),
					serviceNode.getInteractionName(), e.getLocalizedMessage() });
		}
		return interactionType;
	}
}
