/*
 * Builds the input and output signature of a SOAP cloud connector service node and, after a save,
 * passes the node's settings to a server-side handler service. update() copies the SOAP node model
 * into a fresh UserOptions and hands it, with the interaction metadata, to the inherited update.
 * populateInput and populateOutput add headers, a body taken from the metadata's body document
 * type, and on output status fields and faults. addBody is shared by both of these and by
 * createSignature. postSave packs node and option values into an IData and invokes the handler
 * only after a node-existence check succeeds.
 */
package com.zallador.cloudstreams.client.controller;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.CustomDocType;
import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.ns.CloudStreamsServiceNode;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.client.Query;
import com.wm.app.b2b.client.ns.ContextWrapper;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.List;

/**
 * Relies on the fields userOptions, metadata, serviceNode and context, which come from
 * ServiceManager rather than being declared here.
 */
class SOAPServiceManager extends ServiceManager {

	SOAPServiceManager(ContextWrapper context, Query query, CloudStreamsServiceNode serviceNode,
			InteractionMetadata metadata) {
		super(context, query, metadata);
		// The super constructor takes no node, so the node is attached separately before any other
		// method reads serviceNode.
		setServiceNode(serviceNode);
	}

	/**
	 * Steps run in this order: requestHeaders, then requestBody, then the signature update on that
	 * body, then $parameters.
	 */
	protected void populateInput(NSRecord inputRoot) {
		addHeader(inputRoot, userOptions.getInputHeaders(), "requestHeaders",
				metadata.getHeaderMappingModels(MappingsModel.CONTEXT.IN));

		List<IData> definitions = this.metadata.getAbstractDefinitions();
		// Input Body
		String nsName = this.metadata.getInputBodyDocType();
		NSRecord body = addBody(inputRoot, nsName, "requestBody", userOptions.getInputTypes());

		// Update signature from the context
		try {
			// Any exception from the input signature update is swallowed, so requestBody keeps the
			// fields addBody gave it and $parameters is still added.
			SignatureHelper.updateSignature(nsName, body, userOptions.getBusinessObject(), definitions, "IN",
					this.metadata.getXPathMappingModels(MappingsModel.CONTEXT.IN), this.metadata);
		} catch (Exception e) {
		}
		addParameters(inputRoot, "$parameters", userOptions.getParameters());
	}

	protected void populateOutput(NSRecord outputRoot) {
		NSField status = outputRoot.getFieldByName("status");
		// The status and statusMessage fields are added only when absent, so calling this again on
		// the same record does not duplicate them.
		if (status == null) {
			// string field, scalar
			outputRoot.addField("status", NSField.FIELD_STRING, 0);
		}
		NSField message = outputRoot.getFieldByName("statusMessage");
		if (message == null) {
			outputRoot.addField("statusMessage", NSField.FIELD_STRING, 0);
		}

		NSRecord output = addHeader(outputRoot, userOptions.getOutputHeaders(), "responseHeaders",
				this.metadata.getHeaderMappingModels(MappingsModel.CONTEXT.OUT));
		// addHeader may return null, so the null check guards before the header record is marked
		// optional.
		if (output != null) {
			output.setOptional(true);
		}

		List<IData> definitions = this.metadata.getAbstractDefinitions();
		// Output Body
		String nsName = this.metadata.getOutputBodyDocType();
		NSRecord body = addBody(outputRoot, nsName, "responseBody", userOptions.getOutputTypes());
		if (body != null) {
			body.setOptional(true);
		}
		// Update signature from the context
		try {
			SignatureHelper.updateSignature(nsName, body, userOptions.getBusinessObject(), definitions, "OUT",
					this.metadata.getXPathMappingModels(MappingsModel.CONTEXT.OUT), this.metadata);
		} catch (Exception e) {
			// Unlike the input side, a failure here aborts the method with a RuntimeException, so
			// fault fields are not added.
			throw new RuntimeException("Unable to update the output signature", e);
		}
		List<String> faults = this.metadata.getFaultDocTypes();
		addFault(outputRoot, faults, "fault");
	}

	/**
	 * Does nothing unless both metadata and serviceNode are set; the cast below requires the node
	 * model to be a SOAPServiceNodeModel, otherwise a ClassCastException is thrown.
	 */
	public void update() {

		if (this.metadata != null && this.serviceNode != null) {
			ServiceNodeModel model = this.serviceNode.getServiceNodeModel();
			UserOptions options = new UserOptions();

			options.setInputHeaders(model.getCustomInputHeaders());
			options.setOutputHeaders(model.getCustomOutputHeaders());
			options.setParameters(model.getCustomParameters());
			options.setConnectionGroups(model.getConnectionGroups());
			SOAPServiceNodeModel soapModel = (SOAPServiceNodeModel) model;
			options.setBusinessObjectNavigation(soapModel.getBusinessObjectNavigation());
			options.setBusinessObject(soapModel.getBusinessObject());
			options.setMultiInteraction(soapModel.getMultiInteraction());
			options.setMultiBusinessObject(soapModel.getMultiBusinessObject());
			options.setInteractionStyle(soapModel.getInteractionStyle());

			update(this.metadata, options);
		} else {
			return;
		}
	}

	/**
	 * Returns null when the parent record is null. Otherwise it reuses or creates a scalar record
	 * field called name and copies into it the fields of the nsName document. When types are given
	 * and fillSchemaObjectFields reports a change, the concrete record built from it is copied
	 * instead. A null nsName leaves the body empty.
	 */
	private NSRecord addBody(final NSRecord input, final String nsName, final String name,
			final CustomDocType[] types) {
		if (input == null) {
			return null;
		}
		NSRecord body = (NSRecord) input.getFieldByName(name);

		if (body == null) {
			// record field, scalar
			body = (NSRecord) input.addField(name, NSField.FIELD_RECORD, 0);
		} else {
			// Clearing an existing body makes a repeated call replace its fields rather than
			// append to them. For example, calling this twice with a three-field document leaves
			// three fields, not six.
			body.removeAllFields();
		}

		if (nsName != null) {
			NSRecord record = getRecord(NSName.create(nsName));
			if (types != null) {
				boolean modified = fillSchemaObjectFields(record, types);
				if (modified) {
					record = constructConcreteRecord(record);
				}
			}

			if (record != null) {
				NSField[] fields = record.getFields();
				if (fields != null) {
					for (NSField nsField : fields) {
						body.addField(nsField);
					}
				}
			}
		}
		return body;
	}

	/**
	 * Copies each field of the named record straight into headersRoot, with no nested record. Each
	 * field is optional unless the header is mandatory. The loaded record is returned, or null
	 * when it could not be found.
	 */
	protected NSField prepareHeaderField(final NSRecord headersRoot, final CustomHeader header, final String name) {
		NSField headerRecord = null;
		final NSRecord record = getRecord(NSName.create(name));
		if (record != null) {
			final NSField[] fields = record.getFields();
			for (final NSField field : fields) {
				headersRoot.addField(field);
				field.setOptional(!header.isMandatory());
			}
		}
		headerRecord = record;

		return headerRecord;
	}

	@Override
	public void postSave() {

		// Skips the whole hand-off when options, node or metadata are missing.
		if ((this.userOptions == null) || (this.serviceNode == null) || (this.metadata == null)) {
			return;
		}
		final IData inputIData = IDataFactory.create();
		final IDataMap input = new IDataMap(inputIData);
		final ServiceNodeModel serviceNodeModel = this.serviceNode.getServiceNodeModel();
		input.put("cloudConnectorServiceName", this.serviceNode.getNSName().getFullName());
		input.put("serviceName", serviceNodeModel.getServiceName());
		input.put("interactionName", serviceNodeModel.getInteractionName());
		input.put("virtualServiceName", serviceNodeModel.getVirtualServiceName());
		input.put("connectorID", serviceNodeModel.getConnectorID());
		input.put("defaultConnectionName", serviceNodeModel.getDefaultConnectionName());
		// The inline connection is sent only when the node's input signature has a $connection
		// field.
		if (this.serviceNode.getSignature().getInput().getFieldByName("$connection") != null) {
			input.put("inlineConnection",
					this.serviceNode.getSignature().getInput().getFieldByName("$connection").getAsData());
		}
		if (this.userOptions.getBusinessObjectNavigation() != null) {
			input.put("businessObjectNavigation", this.userOptions.getBusinessObjectNavigation().getIData());
		}

		if (this.userOptions.getInteractionStyle() != null) {
			input.put("interactionStyle", this.userOptions.getInteractionStyle().toString());
		}
		if (this.userOptions.getBusinessObject() != null) {
			input.put("businessObject", this.userOptions.getBusinessObject().getIData());
		}
		if (this.userOptions.getMultiBusinessObject() != null) {
			input.put("multiBusinessObject", this.userOptions.getMultiBusinessObject().getIData());
		}
		if (this.userOptions.getMultiInteraction() != null) {
			input.put("multiInteraction", this.userOptions.getMultiInteraction().getIData());
		}

		if (this.userOptions.getInputTypes() != null) {
			input.put("inputTypes", this.userOptions.getInputTypes());
		}
		if (this.userOptions.getOutputTypes() != null) {
			input.put("outputTypes", this.userOptions.getOutputTypes());
		}
		input.put("metadata", this.metadata.toIData());
		try {
			IData rec = IDataFactory.create();
			ValuesEmulator.put(rec, "service",
					"pub.cloudstreams.ext.service.soap.handler:handleConnectorInteraction");
			IData output = null;
			// A set context sends the call through the client connection; without one, the call
			// runs in-process through Service.doInvoke.
			if (this.context != null) {
				output = this.context.invoke(NSName.create("wm.server.ns:nodeExists"), rec);
			} else {
				output = Service.doInvoke(NSName.create("wm.server.ns:nodeExists"), rec);
			}
			String status = ValuesEmulator.getString(output, "status");
			// The handler is invoked only when nodeExists reports status "true", compared ignoring
			// case; any other value skips it silently.
			if ("true".equalsIgnoreCase(status)) {
				if (this.context != null) {
					this.context.invoke(
							NSName.create("pub.cloudstreams.ext.service.soap.handler:handleConnectorInteraction"),
							input.getIData());
				} else {
					Service.doInvoke(NSName.create("pub.cloudstreams.ext.service.soap.handler:handleConnectorInteraction"),
							input.getIData());
				}
			}
		} catch (Throwable th) {
		}
	}

	/**
	 * Returns at once without metadata. Otherwise it rebuilds only requestBody and responseBody
	 * from the metadata document types; headers, parameters and faults are left as they are. Only
	 * the response body is marked optional.
	 */
	public void createSignature(final NSRecord input, final NSRecord output, final CustomDocType[] inputTypes,
			final CustomDocType[] outputTypes, final BusinessObject businessObject) {

		if (this.metadata == null) {
			return;
		}

		String nsName = null;
		NSRecord body = null;
		NSRecord body4Output = null;

		nsName = this.metadata.getInputBodyDocType();
		body = addBody(input, nsName, "requestBody", inputTypes);

		nsName = this.metadata.getOutputBodyDocType();
		body4Output = addBody(output, nsName, "responseBody", outputTypes);

		if (body4Output != null) {
			body4Output.setOptional(true);
		}
	}

}
