/*
 * Runs the IS service named by the interaction's model handler. It feeds the input through an
 * optional input transformer service first, then passes the trimmed result through an optional
 * output transformer. All three service names are read from the context's metadata when the
 * executor is constructed.
 */
package com.zallador.cloudstreams.ns.handlers;

import com.zallador.cloudstreams.cdk.api.InteractionContext;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

/**
 * Executes invoke IS service.
 *
 */
public class ISServiceExecutor implements Executor {
	String nsName = null;
	String inputTransformerService = null;
	String outputTransformerService = null;
	

	public ISServiceExecutor(InteractionContext context) {
		inputTransformerService = context.getMetadata().getConfiguration().getInputTransformer();
		nsName = context.getMetadata().getInteractionModelHandler().getNSName();
		outputTransformerService = context.getMetadata().getConfiguration().getOutputTransformer();
	}


	@Override
	public IData execute(IData input) throws ServiceException {
		try {
			IData preExecuteResult = null;
			// A null transformer name means no transformer, so the input goes to the service
			// unchanged.
			if (inputTransformerService == null) {
				preExecuteResult = input;
			} else {
				preExecuteResult = Service.doInvoke(NSName.create(inputTransformerService), input);
			}
			IData resultIData = Service.doInvoke(NSName.create(nsName), preExecuteResult);
			IDataMap outputMap = new IDataMap();
			// Only fields declared in the service's output signature are kept; for example, with
			// signature fields a and b and a result holding a, b and c, c is dropped.
			NSService anyISServiceNode = (NSService) Namespace.current().getNode(nsName);
			NSField[] fields = anyISServiceNode.getSignature().getOutput().getFields();
			for (NSField nsField : fields) {
				outputMap.put(nsField.getName(), ValuesEmulator.get(resultIData, nsField.getName()));
			}
			IData postExecuteResult = null;
			if (outputTransformerService == null) {
				postExecuteResult = outputMap.getIData();
			} else {
				postExecuteResult = Service.doInvoke(NSName.create(outputTransformerService), outputMap.getIData());
			}
			return postExecuteResult;
		} catch (Exception e) {
			String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0501", new String[] { nsName, e.getMessage() })
					.getMessage();
			ICloudStreamsLogger.cloudServiceLogger.error("0503.0501", new String[] { nsName, e.getMessage() }, e);
			throw new ServiceException(errMsg);
		}
	}
}
