package com.zallador.cloudstreams.axis2.transport;

import com.zallador.cloudstreams.Constants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Attempt to find a virtual service and operation to dispatch to
 * based on the vs_service_name and vs_op_name in the message context.
 *
 */
public class MessageContextBasedOperationDispatcher extends AbstractHandler implements ICloudStreamsLogger {

	public static final String DEFAULT_SOAP_VIRTUALSERVICE = "WmCloudStreams.SoapVS";
	public static final String DEFAULT_REST_VIRTUALSERVICE = "WmCloudStreams.RestVS";

	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		
		// Find the virtual service service and operation from message context
		String vs_name = (String) msgContext.getProperty(Constants.VIRTUAL_SERVICE_NAME);
		String op_name = null;
		
		// Search for the virtual service and operation and dispatch to it
		if (vs_name == null) {
			// With no service name nothing is dispatched, and the message goes on unchanged.
			coreLogger.debug("0101.0015", new Object[] {});
		}
		else {
			op_name = (String) msgContext.getProperty(Constants.VIRTUAL_OPERATION_NAME);
			if (op_name == null) {
				// With a service name but no operation name, the operation defaults to "invoke".
				op_name = Constants.DEFAULT_VIRTUAL_OPERATION_NAME;
			}
			// The QName has no namespace URI, so the operation must be registered under a plain
			// local name.
			findServiceAndOperation (msgContext, vs_name, new QName (op_name));
		}
		// op_name is logged as null when no service name was given.
		coreLogger.trace("0101.0016", new Object[] {vs_name, op_name});
		
		return InvocationResponse.CONTINUE;
	}

	public void findServiceAndOperation(MessageContext msgContext, String vs_name, QName op_name) throws AxisFault {
		ConfigurationContext configurationContext = msgContext.getConfigurationContext();
		AxisConfiguration axisCfg = configurationContext.getAxisConfiguration();
		
		// Look up the service
		AxisService axisService = axisCfg.getService (vs_name);
		// An unknown service or operation throws an AxisFault. The context is changed only after
		// both lookups succeed.
		if (axisService == null) {
			LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0017", new Object[] {vs_name});
			throw new AxisFault(lm.getMessage());
		}

		// Look up the operation
		AxisOperation axisOp = axisService.getOperation (op_name);
		if (axisOp == null) {
			LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0018", new Object[] {vs_name, op_name});
			throw new AxisFault(lm.getMessage());
		}

		msgContext.setAxisService(axisService);
		msgContext.setAxisOperation(axisOp);
	}


}
