package com.zallador.pg.pgmen.events.uddi;

import com.centrasite.uddiv3.client.BusinessService;
import com.centrasite.uddiv3.client.CategoryBag;
import com.centrasite.uddiv3.client.Description;
import com.centrasite.uddiv3.client.DispositionReport;
import com.centrasite.uddiv3.client.DispositionReportFaultMessage;
import com.centrasite.uddiv3.client.ErrInfo;
import com.centrasite.uddiv3.client.GetServiceDetail;
import com.centrasite.uddiv3.client.KeyedReference;
import com.centrasite.uddiv3.client.Name;
import com.centrasite.uddiv3.client.Result;
import com.centrasite.uddiv3.client.SaveService;
import com.centrasite.uddiv3.client.SaveTModel;
import com.centrasite.uddiv3.client.ServiceDetail;
import com.centrasite.uddiv3.client.TModel;
import com.centrasite.uddiv3.client.TModelDetail;
import com.centrasite.uddiv3.client.UDDI_Inquiry_SoapService;
import com.centrasite.uddiv3.client.UDDI_Publication_SoapService;
import com.centrasite.uddiv3.client.commons.api.RegistryService;
import com.centrasite.uddiv3.client.exception.UDDIClientException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.MetricsInfoWrapper;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Transforms performance metrics into UDDI compliant data objects and stores them
 * as UDDI definitions in UDDI.
 * The metrics are stored in a "tModel" type element, uniquely identified by its tModelKey,
 * which contains the list of metrics using
 * KeyedReferenceTypes like (MinResponseTime, MaxResponseTime, ...etc)
 */
public class UddiPerformanceMetricsSender extends EventSender
{
	/** Bean name of this implementation */
	public final static String BEAN_NAME = "MetricsSender";


	/** Adapter providing access to the UDDI client */
	protected UddiClientAdapter uddiClientAdapter = null;
	
	/** Map to hold refs to service's metricsdata in uddi : indexed by serviceKey - one-one mapping */
	protected Map<String,String> metricsRefTModelMap = null;


	/**
	 * Constructor.
	 */
	public UddiPerformanceMetricsSender()
	{
		setDestinationConfigType(DestinationConfigType.METRICS);
		// Cache keyed by serviceKey, holding the metrics tModelKey that serviceKey's metrics are
		// saved under. It is only ever added to, never cleared.
		metricsRefTModelMap = new HashMap<String,String>();
	}

	/**
	 * Get the UddiClientAdapter specified for this EventSender.
	 * @return UDDI Client access adapter
	 */
	public UddiClientAdapter getUddiClientAdapter() {		
		return this.uddiClientAdapter;
	}
	
	/**
	 * Specify the UddiClientAdapter for this EventSender.
	 * @param uddiAdapter uddi adapter
	 */
	public void setUddiClientAdapter(UddiClientAdapter uddiAdapter) {
		this.uddiClientAdapter = uddiAdapter;
	}

	BusinessService getBusinessServiceDetails( final String serviceKey)  throws Exception {
		BusinessService busService = null;
		ServiceDetail serviceDetail = null;
		RegistryService registryService = this.uddiClientAdapter.getRegistryService();
		int serviceCount = 0;
		final UDDI_Inquiry_SoapService inqService =
			registryService.getInquirySoapService(); 
		
        final GetServiceDetail serviceGet = new GetServiceDetail();
        serviceGet.setServiceKey(new String[] {serviceKey});
        serviceGet.setAuthInfo( registryService.getAuthToken());
        serviceDetail = inqService.get_serviceDetail(serviceGet);
        if (serviceDetail != null) {
        	BusinessService services[] = serviceDetail.getBusinessService();
        	serviceCount = services == null? 0 : services.length;
            if(serviceCount > 0) {
                // Only the first returned service is used. A count of zero or more than one is
                // logged at debug level.
                busService = services[0];
            } else {
                LOG_RES.logger().debug("0205.0068", new Object[]{Integer.valueOf(serviceCount), serviceKey});
            }
			if( serviceCount > 1 ) {
                LOG_RES.logger().debug("0205.0068", new Object[]{Integer.valueOf(serviceCount), serviceKey});
            }
        }
        return( busService ); 
	}
	
	
	String findKeyedReferenceValue( final KeyedReferenceTypes type, final CategoryBag catBag) {
		// A null category bag or null keyed reference array gives null. If several references
		// share the type's key, the first match wins, and null means no match.
		final KeyedReference[] keyRefs = catBag == null ? null : catBag.getKeyedReference();
        String value = null;
		if (keyRefs == null) {
			return( value);
		}
		for(final KeyedReference k: keyRefs ){
            if( type.getKey().equals(k.getTModelKey())) {
               value = k.getKeyValue(); break;
            }
		 }
		return( value);
	}
	
	BusinessService saveServiceMetricsTModel( final BusinessService busService)  throws Exception {
		BusinessService updatedBusService = null;
		RegistryService registryService = this.uddiClientAdapter.getRegistryService();
		int serviceCount = 0;
		ServiceDetail serviceDetail = null;
		final UDDI_Publication_SoapService pubService = 
			registryService.getPublishSoapService();
        final SaveService saveService = new SaveService();
        saveService.setAuthInfo( registryService.getAuthToken());
        saveService.setBusinessService(  new BusinessService[] {busService});
		serviceDetail = pubService.save_service(saveService);
        if (serviceDetail != null) {
            BusinessService services[] = serviceDetail.getBusinessService();
            serviceCount = services == null? 0 : services.length;
			// Returns null when the registry echoes back no service, and the first service when it
			// returns several.
			if(serviceCount == 0 ) {
                LOG_RES.logger().debug("0205.0068", new Object[]{Integer.valueOf(serviceCount), busService.getBusinessKey()});
            } else {
            	updatedBusService = services[0];
				if (serviceCount > 1) {
					// print warning message
					LOG_RES.logger().debug("0205.0068", new Object[]{Integer.valueOf(serviceCount), busService.getBusinessKey()});
				}
			}
		}
		return( updatedBusService ); 
	}
	
	/**
	 * This will take a performance metrics and 
	 * convert them to a uddi tModel.
	 * Ref: metricsTModelKey (if exists) is used for saving into a metricsTModel, else a new one
	 * 
	 * @param serviceName
	 * @param serviceKey
	 * @param metrics
	 * @return the metrics tModel
	 * @throws Exception
	 */
	TModel createPerformanceMetric(String serviceName, String serviceKey, MetricsInfoWrapper metrics) throws Exception {
		
		TModel tModel = new TModel();
		
		Map<KeyedReferenceTypes, String> metricsData  = new HashMap<KeyedReferenceTypes, String>();

		// Set values into metricsData Map
		metricsData.put(KeyedReferenceTypes.AVG_RESP_TIME, metrics.getAvgResponseTime());
		// The "" + prefix turns a null value into the text "null", so these entries are always
		// present. Entries taken directly from metrics may be null and are then left out of the
		// category bag.
		metricsData.put(KeyedReferenceTypes.FAULT_COUNT, "" + metrics.getFailedServiceCalls());
		metricsData.put(KeyedReferenceTypes.INCLUDE_FAULTS, "" + metrics.getIncludeFaults());
		metricsData.put(KeyedReferenceTypes.INTERVAL_START, toSchemaTimestamp(metrics.getTimeInterval().getStart()));
		metricsData.put(KeyedReferenceTypes.INTERVAL_STOP, toSchemaTimestamp(metrics.getTimeInterval().getStop()));
		metricsData.put(KeyedReferenceTypes.MAX_RESP_TIME, metrics.getMaxResponseTime());
		metricsData.put(KeyedReferenceTypes.MIN_RESP_TIME, metrics.getMinResponseTime());
		metricsData.put(KeyedReferenceTypes.OPERATION_NAME, metrics.getOperation());		
		metricsData.put(KeyedReferenceTypes.SERVICE_AVAILABILITY, "" + metrics.getAvailability());		
		metricsData.put(KeyedReferenceTypes.SERVICE_BINDING_KEY, metrics.getServiceBindingKey());
		metricsData.put(KeyedReferenceTypes.SERVICE_KEY, serviceKey);		
		metricsData.put(KeyedReferenceTypes.SERVICE_LIVELINESS, "" + metrics.getServiceLiveliness());		
		metricsData.put(KeyedReferenceTypes.SUCCESS_COUNT, "" + metrics.getSuccessServiceCalls());		
		metricsData.put(KeyedReferenceTypes.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
		metricsData.put(KeyedReferenceTypes.TOTAL_COUNT, "" + metrics.getTotalServiceCalls());
		
		// Capture ref to the service's metrics tModel in uddi
		String metricsRefKey = getServiceMetricsTModelRef(serviceKey);
		boolean isFirstOne = (metricsRefKey == null);
		
		if(isFirstOne) {
			// An empty key asks the registry to assign a new tModelKey on save_tModel. The key it
			// returns is cached in savePerformanceMetric and reused on later sends.
			tModel.setTModelKey("");
			LOG_RES.logger().debug("0205.0069", new Object[]{serviceName});
		} else {
			// Service already has a metricsTModel associated
			tModel.setTModelKey(metricsRefKey);
		}
        
        // Now, set required properties including categoryBag with keyedRef list
        Name name = new Name();
        name.setValue(""+ serviceName + " Metrics");
        tModel.setName(name);

        Description description = new Description();
        description.setValue("Represents Metrics For "+ serviceName);
        tModel.setDescription(new Description[] {description});

        // Build category bag with list of keyedRef (metrics types)
        ArrayList<KeyedReference> metricsList = new ArrayList<KeyedReference>();
        
        // First add, metrics type into KeyedRef list
        metricsList.add(makeKeyedRef(KeyedReferenceTypes.METRICS_TYPE, "Metrics"));
        // rest of captured metrics
        for (KeyedReferenceTypes type : KeyedReferenceTypes.values() ) {
        	// Keyed references follow enum declaration order, not HashMap order, after the leading
        	// METRICS_TYPE entry. METRICS_TYPE itself is never put in metricsData, so it is not
        	// added twice.
        	addKeyedRefToCatBag(type, metricsData, metricsList);
		}
        
        // Convert KeyedRef ArrayList into an array
        Object[] keyedRefObj = metricsList.toArray();
        
        KeyedReference keyedRef = null;
        // Create uddi categoryBag object and set keyedReferences
        CategoryBag metricCategoryBag = new CategoryBag();
        // The array is sized first, then filled by index, so its length always equals the number
        // of collected references.
        metricCategoryBag.setKeyedReference(new KeyedReference[keyedRefObj.length]);
        // Add keyedRefs to category bag
        for (int arrIndex = 0; arrIndex < keyedRefObj.length; arrIndex++) {
        	keyedRef = (KeyedReference) keyedRefObj[arrIndex];
        	metricCategoryBag.setKeyedReference(arrIndex, keyedRef);
		}
        
        // set the CategoryBag Object into UDDI tModel Object
        tModel.setCategoryBag(metricCategoryBag);
        
		return tModel;
	}
	
	
	void savePerformanceMetric( String serviceName,
								String serviceKey, 
								TModel[] metricTModels) throws Exception {

		if( LOG_RES.logger().isTraceEnabled()) {
		      final String eol = System.getProperty("line.separator");
		      
		      for(TModel tModel : metricTModels) {
		    	  // The category bag is always set by createPerformanceMetric, so this dereference
		    	  // holds for tModels built there.
		    	  KeyedReference [] keys = tModel.getCategoryBag().getKeyedReference();
		    	  StringBuilder metrics = new StringBuilder(eol);
		    	  for(KeyedReference kr : keys){
		    		  metrics.append(kr.getTModelKey() + "=" + kr.getKeyValue() + eol);
		    	  }
		    	  LOG_RES.logger().trace("0205.0075",
		    			  new Object[]{serviceName, serviceKey, metrics.toString()});
		      }
		 }
		
		RegistryService registryService = this.uddiClientAdapter.getRegistryService();
		
		SaveTModel saveTModel = new SaveTModel();
		
		saveTModel.setAuthInfo( registryService.getAuthToken());
		saveTModel.setTModel( metricTModels);
		
		final UDDI_Publication_SoapService pubService =
			registryService.getPublishSoapService();
		TModelDetail saveDetail = pubService.save_tModel(saveTModel); 
		int sz=0;
        if (saveDetail != null) {
          sz = saveDetail.getTModel() == null ? 0 : saveDetail.getTModel().length;
        }
        if( sz > 0 ) {
           // save service's metrics tModel ref for later update
           String refKey = saveDetail.getTModel(0).getTModelKey();
           
           // A null key is not cached, so the next send looks the ref up again.
           if( refKey != null) {
        	   setServiceMetricsTModelRef(serviceKey, refKey);
           }
          LOG_RES.logger().trace("0205.0070", new Object[]{serviceName, serviceKey, refKey});
        }
		
		return;
	}
	
	/**
	 * Creates a KeyedReference for the given type and value.
	 * @param type
	 * @param value
	 * @return the keyed reference
	 */
	KeyedReference makeKeyedRef( KeyedReferenceTypes type, String value) {
		KeyedReference keyedRef = new KeyedReference();
		keyedRef.setTModelKey(type.getKey());
        keyedRef.setKeyName(type.getName());
        // UDDI rejects a null keyValue, so null becomes an empty string. Values coming through
        // addKeyedRefToCatBag are never null.
        if (value == null) {
        	// There is a UDDI constraint that keyValue can not be
        	// null - even though KeyedReference doc says it is optional
        	value="";
        }
        keyedRef.setKeyValue(value);
		return keyedRef;
	}
	
	/**
	 * Fetches given type from valuesMap 
	 * and if not null, creates keyedref in given catBag
	 * @param type
	 * @param valuesMap
	 * @param catBag
	 */
	void addKeyedRefToCatBag(KeyedReferenceTypes type, Map<KeyedReferenceTypes,String> valuesMap, ArrayList<KeyedReference> catBag) {
		 
		// Types with no entry or a null value are skipped, so a keyed reference is never sent with
		// a substituted empty value from here.
		String value = valuesMap.get(type);
		
		if(value != null) {
			catBag.add(makeKeyedRef(type, value));
		}	
	}
		
	
	/**
	 * Fetches the service version's metrics tModelRef from the cache or from uddi
	 * @param serviceKey
	 * @return String metrics TModelRef key 
	 * @throws Exception
	 */
	String getServiceMetricsTModelRef(String serviceKey) throws Exception{
		// try to get from cache
		String key = this.metricsRefTModelMap.get(serviceKey);
		BusinessService busService = null;
		if(key == null) {
			// try getting it from uddi
			try {
				busService = getBusinessServiceDetails(serviceKey);
				// A missing service is a hard error, unlike a missing metrics ref, which only
				// returns null.
				if( busService == null) {
					LOG_RES.logger().error("0205.0071", new Object[]{serviceKey});
					throw new PgMenException(BUNDLE_NAME, "0205.0071", new Object[]{serviceKey}, CLASS_LOADER);
				}
				key = findKeyedReferenceValue(KeyedReferenceTypes.METRICS_REF, busService.getCategoryBag());
				// Only found keys are cached, so a service without a ref is looked up in UDDI
				// again on every send until savePerformanceMetric caches the saved key.
				if( key != null)
				 setServiceMetricsTModelRef(serviceKey, key); // cache it
			} catch (DispositionReportFaultMessage drfm) {
				// Suppress this warning - Keyed ref not found - means metrics ref does not exist in uddi
				LOG_RES.logger().trace("0205.0076", new Object[]{serviceKey});
				// keep it as null
			}
		}
		
		return key;
	}
	
	
	/**
	 * Caches the reference of the metrics tModel associated with the service
	 *
	 * @param serviceKey
	 * @param refKey
	 */
	void setServiceMetricsTModelRef(String serviceKey, String refKey) {
		this.metricsRefTModelMap.put(serviceKey, refKey);
	}
	
	/**
	 * Callback invoked on cleanup. 
	 * Empty implementation.
	 * @throws Exception error occurred during cleanup
	 */
	@Override
	protected void onDestroy() throws Exception {			
	}

	
	/**
	 * Callback invoked on initialization. Sets the EventSender in active state.
	 * @throws Exception error occurred during initialization
	 */
	@Override
	protected void onInit() throws Exception {
		// The sender is active as soon as it is initialised. No registry connection is checked
		// here.
		setActive( true);
	}

	/**
	 * Stores wrapped metrics data as a component of an UDDI tModel
	 */
	@Override
	protected void onSend(Serializable eventContent) throws Exception {
 
	   MetricsInfoWrapper metrics;
	  
	  // Null content is rejected before its class name is logged below.
	  if( eventContent == null) {
	  	LOG_RES.logger().error("0205.0015", new Object[0]);
	  	throw new PgMenException(BUNDLE_NAME, "0205.0015", new Object[]{}, CLASS_LOADER);
	  }
		
	  LOG_RES.logger().debug("0205.0038", eventContent.getClass().getName());
	  
	  if( eventContent instanceof MetricsInfoWrapper) {
	      metrics = (MetricsInfoWrapper)eventContent;
	      final String serviceName = metrics.getServiceName();
	      final String serviceKey = metrics.getServiceKey();
	      // Only a DispositionReportFaultMessage earns one retry. A UDDIClientException fails at
	      // once, and any other exception from the first attempt leaves this method unwrapped.
	      try {
	    	  saveImpl(serviceName, serviceKey, metrics);
	      } catch( DispositionReportFaultMessage uddiFaultE){
	    	  StringBuilder helpfulMessage = new StringBuilder();
	    	  
	    	  DispositionReport dr = uddiFaultE.getFaultMessage();
	    	  Result[] errResults = dr.getResult();
	    	  for( Result r: errResults) {
	    		  int errCode = r.getErrno();
	    		  ErrInfo ei = r.getErrInfo();
	    		  if( ei != null)
	    		  helpfulMessage.append("{"+errCode+"["+ei.getErrCode()+"]"+ei.getValue()+"}");
	    	  }
	      	  // Debug level message for first attempt
	    	  LOG_RES.logger().debug("0205.0084", new Object[]{serviceName, helpfulMessage.toString()}, uddiFaultE);
	    	  // retry once
	    	  try {
				// If the second attempt fails too, every exception type, not just a disposition
				// report, is wrapped in a PgMenException with message 0205.0062.
				saveImpl(serviceName, serviceKey, metrics);
			} catch (Exception e) {
				 helpfulMessage = new StringBuilder();
		    	 if( e instanceof DispositionReportFaultMessage){
		    		 uddiFaultE = (DispositionReportFaultMessage) e;
		    		 dr = uddiFaultE.getFaultMessage();
		    		 errResults = dr.getResult();		    		  
		    		 for( Result r: errResults) {
		    			 int errCode = r.getErrno();
		    			 ErrInfo ei = r.getErrInfo();
		    			 if( ei != null)
		    				 helpfulMessage.append("{"+errCode+"["+ei.getErrCode()+"]"+ei.getValue()+"}");
		    			 }
		    	 } else {
		    		 helpfulMessage.append(e.getMessage());
		    	 }
				// Severe error message for second attempt
   	    	    LOG_RES.logger().error("0205.0062", new Object[]{serviceName, helpfulMessage.toString()}, e);
   	    	    throw new PgMenException(BUNDLE_NAME, "0205.0062", new Object[]{serviceName, helpfulMessage.toString()}, e,CLASS_LOADER);
			}
	      } catch (UDDIClientException uddiCE) {
	         Throwable wrappedExc = uddiCE.getCause();
	         String helpfulMessage = uddiCE.getMessage() + " " +
	         								(wrappedExc == null? "" : wrappedExc.getMessage());
	         LOG_RES.logger().error("0205.0062", new Object[]{serviceName, helpfulMessage}, uddiCE);
	         throw new PgMenException(BUNDLE_NAME, "0205.0062", new Object[]{serviceName, helpfulMessage}, uddiCE, CLASS_LOADER);
	      }    	   
	  }
	  else {
	  	// Any content type other than MetricsInfoWrapper is rejected with an exception, not
	  	// ignored.
	  	LOG_RES.logger().error("0205.0014", new Object[]{eventContent.getClass().getName()});
	  	throw new PgMenException(BUNDLE_NAME, "0205.0014", new Object[]{eventContent.getClass().getName()}, CLASS_LOADER);
	  }
	  return ;
	}
		  
	/**
	 * Builds the metrics tModel for the service and saves it in uddi.
	 * On failure the UDDI client adapter is destroyed and the exception rethrown.
	 * @param serviceName
	 * @param serviceKey
	 * @param metrics
	 * @throws Exception
	 */
	private void saveImpl(final String serviceName, final String serviceKey, final MetricsInfoWrapper metrics) throws Exception {
	     
		String metricsRefTModelKey = null;
		TModel metricTModel = null;
		
		try {
	    	  // Capture ref to the service's metrics tModel in uddi
	    	  metricsRefTModelKey = getServiceMetricsTModelRef(serviceKey);
	    	  LOG_RES.logger().trace("0205.0072", new Object[]{metricsRefTModelKey, serviceKey, serviceName});
	    	  metricTModel = createPerformanceMetric(serviceName, serviceKey, metrics);
	    	  savePerformanceMetric(serviceName, serviceKey, new TModel[] {metricTModel});
	    	  return; // success
	    	  
		} catch (Exception e) {
			// Any failure, including a cache or lookup failure before the save, destroys the UDDI
			// client adapter before the exception is rethrown, so the one retry in onSend runs
			// after destroy() has already been called on this same adapter.
			uddiClientAdapter.destroy();
			throw e;
		}
      	
	}
	
   /**
    * Uses the JVM default time zone and writes no zone offset, e.g. 0 in a UTC JVM gives
    * "1970-01-01T00:00:00.0". A new SimpleDateFormat is created per call because instances must
    * not be shared between threads.
    */
   static String toSchemaTimestamp(long timestamp) {
  	    String fmt = "yyyy-MM-dd'T'HH:mm:ss.S";
  	    SimpleDateFormat dateFormat = new SimpleDateFormat(fmt);
  	    return dateFormat.format(new Date(timestamp));
  	}
}
