package com.zallador.pg.util;

import com.zallador.pg.axis2.PGAnonymousServiceFactory;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.ProductType;

import java.util.List;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.commons.lang.StringUtils;

/**
 * Class for determining what product is currently being executed.
 *
 */
public class ProductUtils {

	/**
	 * Written once by setProduct. It is null until then, and every check reads null as not
	 * CloudStreams.
	 */
	private static ProductType productType = null;
	
	/**
	 * Static method that returns true if the outgoing transport is local 
	 * and the targeted service is running on CloudStreams.
	 * @param mc
	 * @return
	 */
	public static boolean isLocalCloudStreams(MessageContext mc)
	{
		boolean localCloudStreams = false;
		
		if(mc != null) {
			TransportOutDescription outDesc = mc.getTransportOut();
	
			// Only a transport named exactly "local" qualifies.
			if(outDesc != null && "local".equals(outDesc.getName())) {
				
				AxisService as = mc.getAxisService();
	
				if(as != null) {
					
					String serviceName = as.getName();
					
					if(StringUtils.isNotEmpty(serviceName)) {
						
						
						if(PGAnonymousServiceFactory.isAnonymousService(serviceName))
						{
							// anonymous services are always treated as CloudStreams
							localCloudStreams = true;
						}
						else
						{
							// A service unknown to the deployer, or one of another product, gives
							// false.
							final PGService pgService = lookupService(serviceName);
							if(pgService != null) {
								localCloudStreams = (ProductType.CLS == pgService.getProduct());
							}
						}
					}				
				}
			}
		}
		
		return localCloudStreams;
	}
	
	/**
	 * Determines if the outgoing transport is 'local'
	 * @param mc
	 * @return
	 */
	public static boolean isLocalTransport(MessageContext mc) {
		
		boolean isLocal = false;
		
		if(mc != null) {
			TransportOutDescription outDesc = mc.getTransportOut();
	
			if( outDesc != null && "local".equals(outDesc.getName()) ) {
				isLocal = true;
			}
		}
		
		return isLocal;
	}
	

	/**
	 * Determines if the named service lists the 'local' transport
	 * @param inSvcName
	 * @return
	 */
	public static boolean isLocalTransport(String inSvcName)
	{
		boolean rc = false;
		PGService svc = lookupService(inSvcName);
		
		if(svc != null){
			List transports = svc.getTransports();
			// A null transport list counts as not local.
			rc = (transports == null)? false : transports.contains("local");
		}
		
		return rc;
	}
	
	
	/**
	 * Determines if the current container is CloudStreams
	 * @return
	 */
	public static boolean isExecutingCloudStreams() {
		return ProductType.CLS == getProduct();
	}
	
	/**
	 * Sets the Product type to be cached, only once.
	 * @param product
	 */
	public static final void setProduct(ProductType product) {
		// The first non-null call wins and later calls are ignored. A null argument leaves the
		// field unset for a later call.
		if(productType == null) {
			productType = product;
		}
	}
	
	public static final ProductType getProduct() {
		return productType;
	}
	
	private static PGService lookupService(String inSvcName)
	{
		
		// Resolves the deployer on every call. An unknown service name yields null.
		final IPGServiceDeployer serviceDeployer = (IPGServiceDeployer)ConfigUtil.getInstance().getBean("pgconfiguration");
        return serviceDeployer.getServices().get(inSvcName);
	}
}
