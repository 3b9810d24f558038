/*
 * Builds and holds the configurations for a service's interactions. When it is bound to a
 * ServiceType, onBind walks the service's interactions and creates a SOAP or REST interaction
 * configuration for each SOAP operation or REST resource. It registers each one under its name and
 * then binds it to its interaction. getInteractionConfiguration then looks configurations up by
 * interaction name.
 */
package com.zallador.cloudstreams.metadata.handler.config;

import com.zallador.cloudstreams.metadata.handler.model.Configurable;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionsType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.handler.rest.RESTInteractionConfiguration;
import com.zallador.cloudstreams.metadata.handler.wsdl11.SOAPInteractionConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

public abstract class ServiceConfiguration extends Configuration {

	/**
	 * Keyed by interaction name; HashMap.put overwrites, so a later interaction with the same name
	 * replaces the earlier entry.
	 */
	private Map<String, InteractionConfiguration> interactionConfiguration = new HashMap<String, InteractionConfiguration>();
	
	public ServiceConfiguration(String name) {
		super(name);
	}

	// operations/resources of the service
	public InteractionConfiguration getInteractionConfiguration(String name) {
		// Returns null when no interaction of that name was registered.
		return interactionConfiguration.get(name);
	}

	@Override
	protected void onBind(Configurable configurable) {
		// Any other Configurable is ignored and leaves the map unchanged.
		if (configurable instanceof ServiceType) {
			ServiceType serviceType = (ServiceType) configurable;
			JAXBElement<? extends InteractionsType> interactions = serviceType.getInteractions();
			if (interactions != null) {
				List<JAXBElement<? extends InteractionType>> interactionTypes = 
						interactions.getValue().getInteraction();
				for (JAXBElement<? extends InteractionType> jaxbInteraction : interactionTypes) {					
					InteractionType interactionType = jaxbInteraction.getValue();
					InteractionConfiguration config = createConfiguration(interactionType);
					// createConfiguration returns null for interaction types that are neither SOAP
					// operations nor REST resources, so those interactions are skipped.
					if (config != null) {
						// The entry is stored before config.bind runs, so it is already in the map
						// if bind throws.
						this.addInteractionConfiguration(config);
						config.bind(interactionType);
					}
				}
			}
		}
	}

	private void addInteractionConfiguration(InteractionConfiguration config) {
		this.interactionConfiguration.put(config.getName(), config);
	}
	
	// create a configuration based on the type of the interaction
	private InteractionConfiguration createConfiguration(InteractionType interactionType) {
		InteractionConfiguration configuration = null;
		if (interactionType instanceof SOAPOperationType) {
			configuration = new SOAPInteractionConfiguration(interactionType.getName());
		} else if (interactionType instanceof RESTResourceType) {
			configuration = new RESTInteractionConfiguration(interactionType.getName());
		}
		return configuration;
	}
}
