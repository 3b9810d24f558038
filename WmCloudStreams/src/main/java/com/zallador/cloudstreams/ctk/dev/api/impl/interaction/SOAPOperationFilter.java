/*
 * Lists the SOAP operations of one service inside a connector. The constructor resolves the
 * service from the given resolver and fails with not-found when it does not exist, and only then
 * builds the Connector from the resolver's context. list() loads the service model through
 * ModelReaderWriter and retrieves one SOAPOperation per service interaction.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceFilter;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.Service;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SOAPOperationFilter implements ResourceFilter {
	private Connector connector;
	private Service service;

	/**
	 * The service check comes first, so a missing service fails before any Connector is created.
	 */
	public SOAPOperationFilter(ResourceResolver contextResolver) throws ResourceException {
		this.service = new Service(contextResolver);
		if(!this.service.exists())
        {
            throw ResourceException.createResourceNotFoundException(this.service.getType(), this.service.getId());
        }
		this.connector = new Connector(contextResolver.getContext());
	}

	public ResourceType getResourceType() {
		return ResourceType.SOAP_OPERATION;
	}

	@Override
	public List<ResourceData> list() throws ResourceException {
		List<ResourceData> soapOperationDataList = null;
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0206");
			String providerName = this.connector.getProviderName();
			String connectorId = this.connector.getId();
			ModelReaderWriter modelReader = new ModelReaderWriter(providerName, connectorId, this.connector.getProject());
			String serviceName = this.service.getId();
			ServiceType serviceModel = modelReader.getServiceByName(serviceName);
			Collection<CloudstreamsInteraction> serviceInteractions = serviceModel.getServiceInteractions();
			if (serviceInteractions != null && !serviceInteractions.isEmpty()) {
				soapOperationDataList = new ArrayList<ResourceData>();
				for (CloudstreamsInteraction interaction : serviceInteractions) {
					SOAPOperation soapOperation = new SOAPOperation(new SOAPOperationResolver(providerName,
							connectorId, serviceName, interaction.getName(), this.connector.getProject()));
					soapOperationDataList.add(soapOperation.retrieve());
				}
			}
			return soapOperationDataList;
		} catch (MetadataHandlerException | IOException e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0207", e);
			throw ResourceException.createResourceListInternalErrorException(this.getResourceType());
		}
	}

}
