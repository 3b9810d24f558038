/*
 * Exports a SOAP connector's mapping model by overriding hooks of AbstractMetadataModelExporter:
 * one hook supplies the root key for operations, and the other adds an abstract definition to each
 * operation. For that definition, it reads the service's document type info from the connector
 * type held by the base class. It passes the body element of the input signature and then the
 * output signature to populateAbstractDefinition, and both calls fill one shared list. Failures
 * are logged as warnings and not rethrown.
 */
package com.zallador.cloudstreams.metadata.handler.wsdl11;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.AbstractMetadataModelExporter;
import com.zallador.cloudstreams.metadata.handler.DocumentTypeInfo;
import com.zallador.cloudstreams.metadata.handler.ResourceContextInfo;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.LinkedList;
import java.util.List;

/**
 * Metadata mapping model exporter implementation for the SOAP connector.
 * It provides the capability of export the mapping model of a SOAP connector.
 * Additionally, the exporter provides the ability to include the abstract
 * definition of a SOAP operation. The abstract definition contains both, the
 * input and the output signature of the operation.
 */
public class WsdlModelExporter extends AbstractMetadataModelExporter {

	public WsdlModelExporter(SOAPConnectorImpl resourceType) {
		super(resourceType);
	}

	@Override
	protected String getInteractionRootName() {
		return WsdlConstants.SVC_OPERATIONS;
	}

	@Override
	protected void populateComplexDefinition(String serviceName, InteractionType interaction, IData definitionRoot) {

		// Non-SOAP interactions and services the connector type does not contain are skipped
		// silently, leaving definitionRoot untouched.
		if ( !(interaction instanceof SOAPOperationType) || !connectorType.containsService(serviceName) ) {
			return;
		}

		SOAPOperationType operation = (SOAPOperationType) interaction;
		DocumentTypeInfo wsdlModelInfo = connectorType.getDocumentTypeInfo(serviceName);

		// Without an abstract definition there is nothing to resolve body elements against, so a
		// warning names the service, operation and connector key.
		if ( !wsdlModelInfo.containsAbstractDefinition() ) {
			ICloudStreamsLogger.connectorLogger.warn("0501.0030", new Object[] {serviceName, operation.getName(), connectorType.getKey()});
			return;
		}

		// One accumulator is passed to both populateAbstractDefinition calls, input first and then
		// output.
		List<IData> definitions = new LinkedList<IData>();

		try {

			if ( operation.getInputSignature() != null ) {

				String element = operation.getInputSignature().getBody();

					// A signature without a body element contributes nothing; the other signature
					// is still processed.
					if ( element != null ) {

						populateAbstractDefinition(element,
												   ResourceContextInfo.Context.IN,
												   wsdlModelInfo,
												   definitions);
					}

			}

			if ( operation.getOutputSignature() != null ) {
				String element = operation.getOutputSignature().getBody();

				if ( element != null ) {

					populateAbstractDefinition(element,
											   ResourceContextInfo.Context.OUT,
											   wsdlModelInfo,
											   definitions);
				}

			}

			// The key is written only when at least one definition was produced, so an operation
			// with no body elements gets no abstract-definition entry.
			if ( definitions.size() > 0 ) {
				ValuesEmulator.put(definitionRoot,
								   WsdlConstants.SVC_ABSTRACT_DEFINITION,
								   definitions.toArray(new IData[0]));
			}


		} catch ( Exception e ) {
			// Any exception, even one from the input side, abandons both signatures, and the array
			// is never put into definitionRoot.
			ICloudStreamsLogger.connectorLogger.warn("0501.0031", new Object[] {serviceName, operation.getName(), e.getMessage()}, e);
		}

	}

}
