/*
 * Computes a mapped value by invoking a configured map service. It checks the ValueType, extracts
 * its MapServiceType and verifies that the service follows the map service spec. It then builds an
 * input pipeline of name/value arguments (each value resolved through an ExpressionEvaluator over
 * the given property sources) plus the original pipeline, and invokes the service with access
 * checks turned off. The result is read from the "output" key. Setting values is not supported.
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

/**
 * Fetches values by invoking a configured map service.
 */
class MapServiceMappingHandler implements MappingHandler {
	/**
	 * Matches "${...}" placeholders whose body has no whitespace; the reluctant body stops at the
	 * first closing brace, and the alternation tries a run of braces first, so "${a}}" matches
	 * whole while "${connectionAlias}" ends at its single brace.
	 */
	private static final String patternString = "\\$\\{\\S+?((\\}(?:})+)|(\\}))";

	private ExpressionEvaluator exprEvaluator = null;
	/**
	 * Passed unchanged to every invocation under "$pipeline"; it is not copied here.
	 */
	private IData pipeline = null;

	MapServiceMappingHandler( Collection<PropertySource> propertyProvider, IData pipeline ) {
		exprEvaluator = new ExpressionEvaluator(patternString, propertyProvider);
		this.pipeline = pipeline;
	}

	@Override
	public void applyMappingValue(ValueType valueType, Object value) throws MappingException {
		// NA
	}

	@Override
	public Object fetchMappingValue(ValueType valueType) throws MappingException {
		// Three checks run in order (missing ValueType, no MapServiceType in its content, service
		// not spec-compliant), and each raises a MappingException with its own message.
		if (valueType == null) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0230").getMessage();
			throw new MappingException(message);
		}

		MapServiceType mapServiceType = getMapServiceType(valueType);
		if (mapServiceType == null) {
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0231").getMessage();
			throw new MappingException(message);
		}

		if (!ServiceUtils.isServiceSpecCompliant(mapServiceType.getNsName(), "wm.cloudstreams.service.common.lookup.specs:mapServiceSpec")) {
			Object[] params = { mapServiceType.getNsName(), "wm.cloudstreams.service.common.lookup.specs:mapServiceSpec" };
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(
					"0503.0232", params).getMessage();
			throw new MappingException(message);
		}

		IData inputPipeline = createServicePipeline(mapServiceType);
		try {
			NSName nsName = NSName
					.create(mapServiceType.getNsName());

			// Do invoke with checkAccess disabled
			InvokeState currentState = InvokeState.getCurrentState();
			if (currentState == null) {
				currentState = InvokeState.create();
			}
			boolean needCheck = currentState.needAccessCheck();
			currentState.setCheckAccess(false);
			
			try {
                ICloudStreamsLogger.cloudServiceLogger.debug("0503.0260", new String[] {"Invoking map service '" + nsName.getFullName() + "' via main Server thread instance."});
                Service.doInvoke(nsName, inputPipeline);
            } finally {
                // revert the checkAccess to initial state
                currentState.setCheckAccess(needCheck);
            }
		} catch (Exception sie) {
			// The warning logs the cause, but the thrown MappingException carries only the message
			// text.
			Object[] msg = { mapServiceType.getNsName(), sie.getLocalizedMessage() };
			ICloudStreamsLogger.cloudServiceLogger.warn("0503.0233", msg, sie);
			String message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
					.newMessage("0503.0233", msg).getMessage();
			throw new MappingException(message);
		}

        // Read back from the same pipeline that the service received.
        return ValuesEmulator.get(inputPipeline, "output");
    }    
    
    /**
     * Each argument becomes an IData with "name" and an evaluated "value", for example content
     * "${connectionAlias}" resolves to the alias; "arguments" is added only when at least one
     * argument exists.
     */
    private IData createServicePipeline( MapServiceType mapServiceType ) {
    	IData inputPipeline = IDataFactory.create();
		// Create the arguments structure
    	List<MapServiceType.Arg> args = mapServiceType.getArg();
        if (args != null && args.size() > 0) {
            IData[] arguments = new IData[args.size()];

            for (int i = 0; i < args.size(); i++) {
            	MapServiceType.Arg arg = args.get(i);
            	IData idata = IDataFactory.create();
                IDataCursor c = idata.getCursor();
                c.insertAfter("name", arg.getName());

                // resolve the value from expression
                c.insertAfter("value", exprEvaluator.evaluate(arg.getContent()));
                c.destroy();

                arguments[i] = idata;
            }

            IDataCursor cursor = inputPipeline.getCursor();
            IDataUtil.put(cursor, "arguments", arguments);
            cursor.destroy();
        }
		ValuesEmulator.put(inputPipeline, "$pipeline", pipeline);
		return inputPipeline;
    }
    
    /**
     * Returns the first JAXB-wrapped MapServiceType, and only when the type string is exactly
     * "SERVICE"; otherwise returns null.
     */
    private MapServiceType getMapServiceType(ValueType valueType ) {
    	List<Serializable> content = valueType.getContent();
    	String type = valueType.getType();
        if( content != null && content.size() > 0) {
        	 for (int i = 0; i < content.size(); i++) {
                 Serializable sourceContent = content.get(i);
                 if (sourceContent instanceof JAXBElement) {
                     JAXBElement<?> jaxbElem = (JAXBElement<?>) sourceContent;
                     Object jaxbObject = jaxbElem.getValue();
                     if("SERVICE".equals(type) && jaxbObject instanceof MapServiceType) {
                    	 return (MapServiceType) jaxbObject;
                     }
        		 }	
        	 }
        }
        return null;
    }

}
