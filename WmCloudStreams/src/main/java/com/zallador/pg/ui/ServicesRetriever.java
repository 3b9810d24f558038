/*
 * Looks up services in the gateway configuration and returns their views for display: the VSD, the
 * WSDL escaped as text, or a summary list of all configured services. ServicesUtil does the
 * serialization and URL building, and ConsumerManager supplies the consumer names.
 */
package com.zallador.pg.ui;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.consumers.ConsumerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ServicesRetriever {

	/**
	 * Created eagerly and shared through get(); the protected constructor still allows subclasses.
	 */
	private static final ServicesRetriever _instance = new ServicesRetriever();
	
	protected ServicesRetriever() {
	}
	
	public static ServicesRetriever get() {
	
		return _instance;
	}
	
	public String getVSD(String svcName) {
		
		PGService pgs = PolicyGateway.getPGConfiguration().getPGService(svcName);
		
		return ServicesUtil.getVSD(pgs);
	}
	
	public String getWSDL(String svcName) {


		PGService pgs = PolicyGateway.getPGConfiguration().getPGService(svcName);
		String wsdlXml = ServicesUtil.getWSDL(pgs);
		
		// The check skips escaping when serialization failed and produced an empty string, so that
		// empty string is returned unchanged.
		if (StringUtils.isNotEmpty(wsdlXml)) {
			
		    // Escaping turns the markup into entities, for example < becomes &lt;, so the WSDL
		    // comes back as escaped text rather than raw XML.
		    wsdlXml = ServicesUtil.entitify(wsdlXml);
		}
		
		return wsdlXml;
	}
	

	
	/**
	 * Builds one ServiceInfo per entry in the configuration's service map, in the map's iteration
	 * order. The WSDL URL stays null for services without a SOAP-over-HTTP binding.
	 */
	public List<ServiceInfo> getServicesInfo() {
		
		List<ServiceInfo> servicesInfo = new ArrayList<ServiceInfo>();
		PGConfiguration pgCfg = PolicyGateway.getPGConfiguration();
		Map<String, PGService> services = pgCfg.getServices();
		for (PGService svc : services.values()) {
			ServiceInfo si = new ServiceInfo();
			si.setName(svc.getName());
			si.setDescription(svc.getDescription());
			si.setConsumers(getConsumers(svc));
			si.setOperations(ServicesUtil.getOperations(svc));
			si.setWsdlUrl(ServicesUtil.getServiceWsdlUrl(svc.getAxisService()));
			servicesInfo.add(si);
		}
		
		return servicesInfo;
	}
	
	


	
	protected String[] getConsumers(PGService svc){
		
		// Starts as an empty array, so a null service yields an empty array rather than null.
		String[] cons = new String[0];
		
		if (svc != null) {
			
			Collection<String> consumers = ConsumerManager.getInstance().getAllServiceConsumers(svc.getName());
			cons = consumers.toArray(new String[consumers.size()]);
		}
		
		return cons;
	}
}
