/*
 * Reads and writes the built-in mediator context variables for one message, choosing the backing
 * store by MediatorContextVariableType. Depending on the type, getValue reads message context
 * properties, the Axis service or operation, the local host, the metrics reporter's current
 * interval, or a ContextVariable held by ContextVariableManager. setValue writes MESSAGE_TYPE,
 * SOAP header and protocol header changes directly into the message context or envelope. It stores
 * every other type in the ContextVariable itself, which is where the manager-backed branches of
 * getValue read from. The optional keyName addresses a single SOAP header block by index or a
 * single protocol header by name.
 */
package com.zallador.pg.ctxvar;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

class MediatorContextVariableAdapter {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(MediatorContextVariableAdapter.class, PGLoggingResources.LoggingFacility.CORE );
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/**
	 * Message context property that holds the user name; getValue reads it first.
	 */
	static final String IS_USER = "is.currentUser"; //$NON-NLS-1$
	static final String JAAS_MSG_SUBJECT = "sin.jaas.transport.subject"; //$NON-NLS-1$
	
	/**
	 * Reads the whole value, with no key, so SOAP_HEADERS returns the full header list and
	 * PROTOCOL_HEADERS a copy of the full header map.
	 */
	public Serializable getValue( final MediatorContextVariableType ctxVarType, final MessageContext msgCtx ) throws ContextVariableException {
		return this.getValue(ctxVarType, msgCtx, null);
	}
	
	/**
	 * Each branch leaves serValue null when its source is missing, except the interval counters
	 * (default 0) and the interval timings (default -1). Types with no branch are rejected with an
	 * exception.
	 */
	public Serializable getValue( MediatorContextVariableType ctxVarType, MessageContext msgCtx, String keyName ) throws ContextVariableException {
		
		Serializable serValue = null;
		
		try {

			if( ctxVarType == MediatorContextVariableType.IS_USER ){
				// If an authorizationManager bean exists, its session user replaces the property
				// value, even when that user is null.
				serValue = (String) msgCtx.getProperty( IS_USER );
				IAuthorizationManager authMgr = (IAuthorizationManager)ConfigUtil.getInstance().getBean("authorizationManager");
				if(authMgr != null) serValue = authMgr.getSessionUser();
			}
			else if (ctxVarType == MediatorContextVariableType.INBOUND_METHOD){
				serValue = (String) msgCtx.getProperty( "HTTP_METHOD_OBJECT" );
			}
			else if (ctxVarType == MediatorContextVariableType.INBOUND_REQUEST_URI){
				serValue = (String) msgCtx.getProperty( "TransportInURL" );
			}	
			else if( ctxVarType == MediatorContextVariableType.ROUTING_METHOD ){
				// These types have no message context property of their own; their value lives in
				// the ContextVariable that the manager keeps for this message under the type's
				// QName.
				ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
				if(ctxVar != null) serValue = ctxVar.getValue();	
			}
			else if( ctxVarType == MediatorContextVariableType.MESSAGE_TYPE ){
				serValue = (String) msgCtx.getProperty("messageType");
			}
			else if( ctxVarType == MediatorContextVariableType.BUILDER_TYPE ){
				ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
				if(ctxVar != null) serValue = ctxVar.getValue();	
			}
			else if(ctxVarType == MediatorContextVariableType.INBOUND_PROTOCOL){
				serValue = msgCtx.getIncomingTransportName();	
			}
			else if( ctxVarType == MediatorContextVariableType.CONSUMER_APP ){
				serValue = (String) msgCtx.getProperty("pg.service.consumer.name");
			}
			else if( ctxVarType == MediatorContextVariableType.VIRTUAL_SERVICE_NAME ) {
				AxisService as = msgCtx.getAxisService();
				if (as != null) {
					serValue = as.getName();
				}
			}
			else if( ctxVarType == MediatorContextVariableType.OPERATION_NAME ) {
				AxisOperation ao = msgCtx.getAxisOperation();
				if (ao != null) {					
					serValue = ao.getName(); 
				}
			}
			else if (ctxVarType==MediatorContextVariableType.NATIVE_PROVIDER_ERROR) {
				ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
				if(ctxVar != null) serValue = ctxVar.getValue();
			}
			else if (ctxVarType == MediatorContextVariableType.INBOUND_IP){
				serValue = (String) msgCtx.getProperty( "REMOTE_ADDR" );
			}	
			else if( ctxVarType == MediatorContextVariableType.MEDIATOR_HOSTNAME ) {
					// The host name and address come from InetAddress.getLocalHost, so a lookup
					// failure is wrapped by the generic catch below.
					serValue = InetAddress.getLocalHost().getHostName();
			}
			else if( ctxVarType == MediatorContextVariableType.MEDIATOR_IP ) {
					serValue = InetAddress.getLocalHost().getHostAddress();
			}
			else if( ctxVarType == MediatorContextVariableType.TARGET_NAME ){
				serValue = PolicyGateway.getInstance().getTargetName();
			}
			else if (ctxVarType == MediatorContextVariableType.SOAP_HEADERS){
				SOAPEnvelope soapEnv = msgCtx.getEnvelope();
				boolean cloneMe = false;
				if( soapEnv == null ) LOG_RES.logger().trace("0050.0320", new Object[]{msgCtx}); //$NON-NLS-1$
				else{
					// The wrapper works on the live envelope (cloneMe is false), and the SOAP
					// version flag comes from the message context.
					SoapEnvelopeWrapper serWrapper = new SoapEnvelopeWrapper(soapEnv, cloneMe, msgCtx.isSOAP11());
					if(keyName == null) serValue = serWrapper.getHeaderBlocks();
					else {
						try {
							// keyName is a zero-based index, so "2" returns the third header block
							// as a string; a non-numeric or out-of-range key is logged and
							// rethrown with the key.
							int idx = Integer.parseInt(keyName);		
							serValue = serWrapper.getHeaderBlocks().get(idx).toString();
						} catch( Exception e ){
							LOG_RES.logger().error("0050.0345", new Object[]{keyName, e.getMessage()}, e); //$NON-NLS-1$
							throw new ContextVariableException(getClass(), "0050.0345", new Object[]{keyName, e.getMessage()}, e); //$NON-NLS-1$
						}
					}
				}
			}
			else if (ctxVarType == MediatorContextVariableType.PROTOCOL_HEADERS){
				// The transport headers are stored as a Map property that may be absent.
				Map transportMap = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
				if(keyName == null){
					LinkedHashMap<String,String> hashMap = new LinkedHashMap();
					// a header map that fails on access yields an empty result
					try{
						if(transportMap != null && transportMap.size() > 0){
							// The copy gives the caller a new Serializable map whose insertion
							// order follows the source map; adding to or removing from it leaves
							// the message's headers unchanged.
							hashMap.putAll(transportMap);
						}
					}
					catch(NullPointerException ignore){}
					serValue = hashMap;
				}
				else if(transportMap != null) serValue = (Serializable)transportMap.get(keyName);
			}
			else if( ctxVarType == MediatorContextVariableType.INTERVAL_FAULT_COUNT ){
				AxisService as = msgCtx.getAxisService();
				if (as != null) {
					// Metrics are looked up by the Axis service name for the current reporting
					// interval; with no service or no metrics the count defaults to 0.
					PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(as.getName()); 
					if (perfData != null) {
						serValue = perfData.getAccumulator().getFailureCount();
					}
				}
				if( serValue == null ) serValue = 0;
			}
			else if( ctxVarType == MediatorContextVariableType.INTERVAL_SUCCESS_COUNT ){
				AxisService as = msgCtx.getAxisService();		
				if (as != null) {	
					PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(as.getName());
					if (perfData != null) {
						serValue = perfData.getAccumulator().getSuccessCount();
					}
				}
				if( serValue == null ) serValue = 0;
			}
			else if( ctxVarType == MediatorContextVariableType.INTERVAL_TOTAL_COUNT ){
				AxisService as = msgCtx.getAxisService();
				if (as != null) {
					PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(as.getName());
					if (perfData != null) {
						int good = perfData.getAccumulator().getSuccessCount();
						int bad = perfData.getAccumulator().getFailureCount();
						// For example 7 successes and 2 failures give a total of 9.
						serValue = good + bad;
					}
				}
				if( serValue == null ) serValue = 0;
			}
			else if( ctxVarType == MediatorContextVariableType.INTERVAL_AVG_SUCCESS_TIME ){
				AxisService as = msgCtx.getAxisService();
				if (as != null) {
					PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(as.getName());
					if (perfData != null) {
						// The average is rounded to the nearest whole number, e.g. 12.5 becomes
						// 13; with no metrics the timing defaults to -1.
						serValue = Math.round( perfData.getAccumulator().getAverageSuccess() );
					}
				}
				if( serValue == null ) serValue = -1;
			}
			else if( ctxVarType == MediatorContextVariableType.INTERVAL_FASTEST_SUCCESS_INVOKE ){
				AxisService as = msgCtx.getAxisService();
				if (as != null) {
					PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(as.getName());
					if (perfData != null) {
						serValue = perfData.getAccumulator().getFastestGoodInvoke();
					}
				}
				if( serValue == null ) serValue = -1;
			}
			else if( ctxVarType == MediatorContextVariableType.INTERVAL_SLOWEST_SUCCESS_INVOKE ){
				AxisService as = msgCtx.getAxisService();
				if (as != null) {
					PerfDataEvent perfData = PgMenFactory.getReporter().getCurrentMetricsInfo(as.getName());
					if (perfData != null) {
						serValue = perfData.getAccumulator().getSlowestGoodInvoke();
					}
				}
				if( serValue == null ) serValue = -1;
			}
			else if (ctxVarType==MediatorContextVariableType.REQUEST_BODY_AVAILABLE) {
				ContextVariable ctxVar = ContextVariableManager.inst().getContextVariable(msgCtx, ctxVarType.toQName());
				if(ctxVar != null) serValue = ctxVar.getValue();
			}
			else {
				// Reached for any type without a branch above.
				LOG_RES.logger().error("0050.0321",new Object[]{ctxVarType});
				throw new ContextVariableException(getClass(), "0050.0321", ctxVarType); //$NON-NLS-1$
			}

		} //try
		catch( ContextVariableException ce ){
			// Exceptions already specific to this layer pass through unchanged instead of being
			// wrapped again below.
			throw ce;
		}
		catch (PgMenException pe ){
			throw pe;
		}
		catch (Exception e) { //any other exception
				// Any other failure, such as a bad cast of a property value, is logged and wrapped
				// with the variable type.
				LOG_RES.logger().error("0050.0322", new Object[]{ctxVarType.name()}, e); //$NON-NLS-1$
				throw new ContextVariableException(getClass(), "0050.0322", new Object[]{ctxVarType}, e); //$NON-NLS-1$
		}

		return serValue;
	}
	
	void setValue( final ContextVariable ctxVar, final Serializable serValue, final MessageContext msgCtx ){
		this.setValue(ctxVar, serValue, msgCtx, null);
	}
	
	void setValue(final ContextVariable ctxVar, final Serializable serValue, final MessageContext msgCtx, final String keyName) {
		// The type decides where the value is written, and the read-only flag of the variable
		// instance decides whether anything is written at all.
		MediatorContextVariableType ctxVarType = ctxVar.getContextVariableType();
		
		/* set the context variable, Note that read only variables are not allowed to set any value 
		 so the following check will not allow that. */
		if (ctxVar.isReadOnly() == false) {
			if( ctxVarType == MediatorContextVariableType.MESSAGE_TYPE ){
				// Writes the same property that getValue reads for MESSAGE_TYPE, so the change is
				// visible to later reads.
				msgCtx.setProperty("messageType", (String)serValue);
			}	
			else if( ctxVarType == MediatorContextVariableType.SOAP_HEADERS ){
				SOAPEnvelope soapEnv = msgCtx.getEnvelope();
				if( soapEnv == null ) LOG_RES.logger().debug("0050.0320",new Object[]{msgCtx}); //$NON-NLS-1$
				else{
					boolean cloneMe = false;
					SoapEnvelopeWrapper soapWrapper = new SoapEnvelopeWrapper(soapEnv, cloneMe, msgCtx.isSOAP11());
					if( keyName == null ){ //set with a list
						// With no key, null removes all header blocks and a List replaces them;
						// any other type is rejected with its class name.
						if( serValue == null ) soapWrapper.removeSoapHeaderBlocks();
						else {
							if( serValue instanceof List ) 
								soapWrapper.setHeaderBlocks((List)serValue);
							else {
								String badClassName = serValue.getClass().getName();
								LOG_RES.logger().error("0050.0344", new Object[]{MediatorContextVariableType.SOAP_HEADERS.name(), badClassName, List.class.getName()}); //$NON-NLS-1$
								throw new ContextVariableException(getClass(), "0050.0344", MediatorContextVariableType.SOAP_HEADERS.name(), badClassName, List.class.getName()); //$NON-NLS-1$
							}
						}
					}
					else { //set to single header block location (index)
						// A non-numeric key makes parseInt throw, and nothing is caught here. A
						// null value removes the block at that index, and a String replaces it.
						int pos = Integer.parseInt(keyName);
						if( serValue == null ) soapWrapper.removeHeaderBlock(pos);
						else soapWrapper.setHeaderBlockString((String)serValue,pos);
					}				
				}
			}	
			
			else if (ctxVarType == MediatorContextVariableType.PROTOCOL_HEADERS) {
				if( keyName == null ){
					// A null or non-Map value is rejected, with "null" reported as the class name
					// for a null value.
					if( !(serValue instanceof Map) ){
						String badClassName = serValue == null ? "null" : serValue.getClass().getName(); //$NON-NLS-1$
						LOG_RES.logger().error("0050.0344", new Object[]{MediatorContextVariableType.PROTOCOL_HEADERS.name(), badClassName, Map.class.getName()}); //$NON-NLS-1$
						throw new ContextVariableException(getClass(), "0050.0344", MediatorContextVariableType.PROTOCOL_HEADERS.name(), badClassName, Map.class.getName()); //$NON-NLS-1$
					}
					else {
						Map transportMap = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
						if( transportMap == null ){
							transportMap = new HashMap();
							msgCtx.setProperty("TRANSPORT_HEADERS", transportMap);
						}
						// Merges into the existing headers rather than replacing them, so headers
						// absent from the new map are kept and same-named ones are overwritten.
						transportMap.putAll((Map)serValue);
					}
				}
				else {
					//Get the HTTP headers currently associated with the message context
					Map hdrsMap = (Map)msgCtx.getProperty("TRANSPORT_HEADERS");
				
					//if no headers object, create and set one...
					if(hdrsMap == null){
						hdrsMap = new HashMap(); 
						// The new map is stored on the message context first so that the put below
						// is seen by later reads of TRANSPORT_HEADERS.
						msgCtx.setProperty("TRANSPORT_HEADERS", hdrsMap);
					}
					hdrsMap.put(keyName, serValue);
				}
			}
			else {
				// Every other type is stored in the ContextVariable itself, which is where the
				// manager-backed branches of getValue read it back.
				ctxVar.setValue(serValue);
			}
		}
	}
}
