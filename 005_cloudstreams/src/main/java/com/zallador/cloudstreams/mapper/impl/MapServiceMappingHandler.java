/*
 * Produces a mapping value by invoking a configured service. fetchMappingValue finds the service
 * definition inside a SERVICE source and checks it against the map-service spec. It then builds an
 * input pipeline of evaluated arguments plus the message pipeline, invokes the service and returns
 * the "output" entry. Argument contents are expanded by an ExpressionEvaluator built over the
 * property sources given to the constructor. Writes do nothing.
 */
package com.zallador.cloudstreams.mapper.impl;

import com.zallador.cloudstreams.exception.MappingException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.mapper.MappingHandler;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.util.PropertySource;
import com.zallador.cloudstreams.util.ServiceUtils;
import com.zallador.cloudstreams.util.expr.ExpressionEvaluator;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBElement;

class MapServiceMappingHandler implements MappingHandler {

	/**
	 * Matches "${", then non-whitespace characters taken lazily, ending either at a run of two or
	 * more "}" or at a single "}"; for "${a}}" both braces belong to the one match.
	 */
	private static final String patternString = "\\$\\{\\S+?((\\}(?:})+)|(\\}))"; 
	
	private ExpressionEvaluator exprEvaluator = null;
	
	/**
	 * The message pipeline, passed whole to each service call under "$pipeline".
	 */
	private IData pipeline = null;
	
	MapServiceMappingHandler(Collection<PropertySource> propertyProvider, IData pipeline) {
		this.exprEvaluator = new ExpressionEvaluator(patternString, propertyProvider);
		this.pipeline = pipeline;
	}
	
	@Override
	public void applyMappingValue(ValueType target, Object value)throws MappingException {
	}

	@Override
	public Object fetchMappingValue(ValueType source) throws MappingException {
		// A null source, a missing service definition and a spec mismatch each fail with their own
		// message before anything is invoked.
		if (source == null) {
			String message = 
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0230").getMessage();
			throw new MappingException(message);
		}
		MapServiceType mapServiceType = getMapServiceType(source);
		if (mapServiceType == null) {
			String message =
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0231").getMessage();
			throw new MappingException(message);
		}
		
		if(!ServiceUtils.isServiceSpecCompliant(mapServiceType.getNsName(), "wm.cloudstreams.service.common.lookup.specs:mapServiceSpec")) {
			Object[] params = new Object[]{mapServiceType.getNsName(), "wm.cloudstreams.service.common.lookup.specs:mapServiceSpec"};
			String message = 
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0232", params).getMessage();
			throw new MappingException(message);
		}
		
		IData inputPipeline = createServicePipeline(mapServiceType);
		try {
			NSName nsName = NSName.create(mapServiceType.getNsName());
			if ((Object) Thread.currentThread() instanceof Server) // we are in the server
			{
				InvokeState currentState = InvokeState.getCurrentState();
				if (currentState == null) {
					currentState = InvokeState.create();
				}
				// Access checking is switched off only for this call, and the earlier flag is
				// restored in finally, so the invoke state keeps its setting even when the service
				// throws.
				boolean needCheck = currentState.needAccessCheck();
				currentState.setCheckAccess(false);
				try {
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Invoking map service '" + nsName.getFullName() + "' via main Server thread instance."});
					Service.doInvoke(nsName , inputPipeline);
				} finally {
					currentState.setCheckAccess(needCheck);
				}
			}
			else
			{
				ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[]{"Invoking map service '" + nsName.getFullName() + "' via ServerThread instance."});
				Service.doInvoke(nsName , inputPipeline);
			}
		} catch (Exception sie)	{
			Object[] params = new Object[]{mapServiceType.getNsName(), sie.getLocalizedMessage()};
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0233", params, sie);
			String message = 
					ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0233", params).getMessage();
			throw new MappingException(message);
		}
		// The result is read back from the same pipeline object that was passed to the service,
		// under the key "output".
		return ValuesEmulator.get(inputPipeline, "output");
	}
	
	private IData createServicePipeline(MapServiceType mapServiceType) {
		IData inputPipeline = IDataFactory.create();
		List<MapServiceType.Arg> args = mapServiceType.getArg();
		// With no arguments the "arguments" entry is left out altogether rather than set to an
		// empty array.
		if (args != null && args.size() > 0) {
			IData [] arguments = new IData[args.size()];
			for (int i = 0; i < args.size(); i++) {
				MapServiceType.Arg arg = args.get(i);
				IData idata = IDataFactory.create();
				IDataCursor c = idata.getCursor();
				c.insertAfter("name", arg.getName());
				// Each argument's content is expanded by the evaluator; for example, two args give
				// an "arguments" array of two documents, each holding a name and a value.
				c.insertAfter("value",
						exprEvaluator.evaluate(arg.getContent()));
				c.destroy();
				arguments[i] = idata;
			}
			IDataCursor cursor = inputPipeline.getCursor();
			IDataUtil.put(cursor, "arguments", arguments);
			cursor.destroy();
		}
		// "$pipeline" is put even when there are no arguments.
		ValuesEmulator.put(inputPipeline, "$pipeline", this.pipeline);
		return inputPipeline;
	}
	
	private MapServiceType getMapServiceType(ValueType source) {
		List<Serializable> content = source.getContent();
		String type = source.getType();
		// Returns the first JAXBElement in the content whose value is a MapServiceType, and only
		// when the type is exactly "SERVICE"; anything else yields null, which fetchMappingValue
		// turns into an error.
		if (content != null && content.size() > 0) {
			for (int i = 0; i < content.size(); i++) {
				Serializable sourceContent = content.get(i);
				if (sourceContent instanceof JAXBElement) {
					@SuppressWarnings("rawtypes")
					JAXBElement element = (JAXBElement) sourceContent;
					Object jaxbObject = element.getValue();
					if ("SERVICE".equals(type) && jaxbObject instanceof MapServiceType) {
						return (MapServiceType) jaxbObject;
					}
				}
			}
		}
		return null;
	}

}
