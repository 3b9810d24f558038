/*
 * Applies the configured message mappings to a message and its headers. `apply` walks the maps in
 * the order `MessageMappings` lists them and keeps only those whose context equals the requested
 * `ContextType`. Each kept map reads a value through a handler chosen by the source's `MapValue`
 * type and may pass it through a static `translate` method named by the map's translator string.
 * It then writes the result through the target's handler, and an XPath target replaces the
 * context's message. A failing map is only traced when it is optional and is thrown when it is
 * required.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.conn.api.IClientConnection;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.ContextType;
import com.zallador.cloudstreams.vs.api.MapValue;
import com.zallador.cloudstreams.vs.api.MessageMap;
import com.zallador.cloudstreams.vs.api.MessageMapContext;
import com.zallador.cloudstreams.vs.api.MessageMappings;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.cloudstreams.vs.api.XPathMapValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;

public class MessageMapExecutor implements ICloudStreamsLogger {
	private static final String TRANSLATOR_METHOD= "translate";

	/**
	 * When null, `apply` leaves the context untouched; `connection` is handed to every
	 * connection-backed value handler.
	 */
	private MessageMappings mappings=null;
	private IClientConnection connection = null;


	public MessageMapExecutor()
	{
	}

	public MessageMapExecutor(MessageMappings mappings, IClientConnection connection)
	{
		this.mappings = mappings;
		this.connection = connection;
	}

	/**
	 * Wraps the message and headers in a new context, runs the mappings, and returns the context
	 * so the caller can read a message that an XPath target may have replaced.
	 */
	@Deprecated
	public MessageMapContext apply(OMElement message, Map<String,String> headersMap, ContextType context) throws VirtualServiceRuntimeException
	{
		MessageMapContext mapContext = new MessageMapContext();
		mapContext.setMessage(message);
		mapContext.setHeaders(headersMap);
		apply(mapContext,context);
		return mapContext;
	}

	/**
	 * Maps run one after another on the same context, so each map reads the message as earlier
	 * maps left it.
	 */
	public void apply(MessageMapContext mapContext, ContextType context)
	{
		if (mappings != null )
		{
			//  apply mappings if any
			for (MessageMap map : mappings.getMaps())
			{
				if (map.getContext() == context)
				{
					applyMap(map,mapContext);
				}
			}
		}
	}

	private void applyMap(MessageMap map, MessageMapContext mapContext)
	{
		// leave messsage and headersMap unchanged
		// incase of error
		MapValue source = null;
		MapValue target = null;
		try
		{
			OMElement message = mapContext.getMessage();
			Map<String,String> headersMap = mapContext.getHeaders();

			source = map.getSource();
			// Source and target handlers are both built from the message and headers read at the
			// start of this map, not from any message set during it.
			BaseMapValueHandler mapHandler  = createMapValueHandler(source,message, headersMap);
			//get the source value
			Object source_value = mapHandler.getValue();


			// execute the translation
			Object value = executeTranslation(map, source_value);

			// get to the target
			target = map.getTarget();
			mapHandler = createMapValueHandler(target,message, headersMap);
			mapHandler.setValue( value);

			// check for XPathHandlers because you may be
			// replacing the XML with another XML document
			if (mapHandler instanceof XPathMapValueHandler)
			{
				mapContext.setMessage(((XPathMapValueHandler) mapHandler).getOMElement());
			}

		} catch (Throwable t)
		{
			// application of mapping failed
			String source_name = source == null ? "": source.getName();
			String target_name = target == null ? "": target.getName();
			if (msgTransLogger.isTraceEnabled())
			{
				msgTransLogger.trace("0301.0010", new Object[]{Boolean.valueOf(map.isRequired()), source_name, target_name, t.getMessage()}, t);
			}
			if (map.isRequired())
			{
				if (t instanceof VirtualServiceRuntimeException)
					throw  (VirtualServiceRuntimeException) t ;
				throw new VirtualServiceRuntimeException("0301.0010", new Object[]{Boolean.valueOf(map.isRequired()),source_name,target_name,t.getMessage()},t , msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
			}
		}
	}

	/**
	 *
	 * @param map
	 * @param value
	 * @return new transformed value if eligible
	 */
	private Object executeTranslation(MessageMap map, Object value) throws Throwable
	{
		// execute the translation
		Object new_value = value;
		// A null or empty translator leaves the value unchanged, and a translator containing ":"
		// is rejected with `UnsupportedOperationException`.
		String translator = map.getTranslator();
		if (!StringUtils.isEmpty(translator)) {
			// user specified translator
			if (translator.contains(":")) {
				throw new UnsupportedOperationException(
						translator + " invocation not supported");
			} else {
				// java method
				new_value = executeMethod(translator, value);
				msgTransLogger.trace("0301.0036", new Object[]{translator, value, new_value});
			}
		}
		return new_value;
	}

	/**
	 * "com.x.Trim,a,,b" splits at the first comma into class "com.x.Trim" and params ["a","b"],
	 * because `StringUtils.split` drops empty tokens. Without a comma, params stay null. A comma
	 * in position 0 fails the `pos > 0` test, so the whole string is used as the class name.
	 */
	public Object executeMethod(String translator, Object value) throws Throwable
	{
		//--------------------------------------------
		// translator is specified as a class name, optionally followed by arguments
		//     MyTranslator or MyTranslator,arg1,arg2,...
		//--------------------------------------------
		Object new_value = value;
		String class_name= null;
		int pos = translator.indexOf(",");
		String[] params = null;
		Class clazz = null;
		Method meth = null;
		try
		{
			if (pos > 0)
			{
				class_name = translator.substring(0,pos);
				params = StringUtils.split(translator.substring(pos+1),",");
			}
			else
			{
				class_name = translator;
			}

			clazz = Class.forName(class_name, true, MessageMapExecutor.class.getClassLoader());

			// find the translate method accepting the value and the arguments
			meth = clazz.getDeclaredMethod(TRANSLATOR_METHOD, Object.class, String[].class);
			if (!Modifier.isStatic(meth.getModifiers()))
			{
				// the translate method must be static
				throw new VirtualServiceRuntimeException("0301.0034", new Object[]{translator}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
			}
		} catch (VirtualServiceRuntimeException ve)
		{
			throw ve;
		}catch (Throwable t)
		{
			throw new VirtualServiceRuntimeException("0301.0035", new Object[]{translator,t.getMessage()},t , msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
		}
		Object obj_translator = null;
		try
		{
			// The receiver is null because the method is static, and params go in as the
			// `String[]` argument, possibly null.
			new_value = meth.invoke(obj_translator, value, params);
		}catch (InvocationTargetException ite)
		{
			Throwable cause =  ite.getCause();
			if (cause == null) throw  ite;
			throw cause;
		}

		return new_value;
	}

	/**
	 * IDATA, HEADER, COOKIE and PARAMETER share `ConnectionMapValueHandler`. XPATH needs the value
	 * to be an `XPathMapValue`, so a different subclass fails the cast. Any other type throws
	 * 0301.0011.
	 */
	private BaseMapValueHandler createMapValueHandler(MapValue mapValue, OMElement message, Map<String,String> headersMap) throws Exception
	{
		BaseMapValueHandler mapHandler = null;
		MapValue.MapType mapType = mapValue.getType();
		if (mapType == MapValue.MapType.IDATA)
		{
			mapHandler = new ConnectionMapValueHandler(mapValue,connection, headersMap);

		} else if (mapType == MapValue.MapType.HEADER )
		{
			mapHandler = new ConnectionMapValueHandler(mapValue,connection, headersMap);
		} else if (mapType == MapValue.MapType.COOKIE )
		{
			mapHandler = new ConnectionMapValueHandler(mapValue,connection, headersMap);
		} else if (mapType == MapValue.MapType.LITERAL )
		{
			mapHandler = new LiteralMapValueHandler(mapValue);

		} else if (mapType == MapValue.MapType.XPATH )
		{
			XPathMapValue xpathMap = (XPathMapValue)mapValue;
			mapHandler =  new XPathMapValueHandler(xpathMap,message);
		} else if (mapType == MapValue.MapType.PARAMETER )
		{
			mapHandler = new ConnectionMapValueHandler(mapValue,connection, headersMap);
		}else
		{
			//unknown type
			throw new VirtualServiceRuntimeException("0301.0011", new Object[]{mapType}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
		}

		return mapHandler;
	}

}
