/*
 * Registers Axis2 message builders and formatters from configured content-type-to-class-name maps,
 * then checks that every content type listed for the four message phases has both a builder and a
 * formatter. The maps and the four type sets are filled through the setters, and `init` must run
 * after them because it reads all six. `init` finds the Axis configuration through the
 * "configurationcontextsupplier" bean, creates each handler reflectively and adds it to that
 * configuration, then validates. `getMessageHandlers` later hands back the configured set for one
 * phase.
 */
package com.zallador.cloudstreams.vs.impl;

import static com.zallador.cloudstreams.logging.ICloudStreamsLogger.msgTransLogger;

import com.zallador.cloudstreams.vs.api.MessageHandlerPhase;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.util.ConfigUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.MessageFormatter;

public class MessageHandlerManager {
	/**
	 * Maps a content type to the fully qualified name of an Axis2 `Builder` class; when null,
	 * `init` registers no builders but still validates against what Axis already holds.
	 */
	private Map<String, String> builders = null;
	/**
	 * Same shape as `builders`, but each class must implement `MessageFormatter`.
	 */
	private Map<String, String> formatters = null;
	/**
	 * Content types that `init` requires to have both a builder and a formatter;
	 * `getMessageHandlers` returns this same set object, not a copy.
	 */
	private Set<String> inboundRequestTypes = null;
	private Set<String> outboundRequestTypes = null;
	private Set<String> inboundResponseTypes = null;
	private Set<String> outboundResponseTypes = null;

	public static final String BEAN_NAME = "messageHandlerManager";

	public MessageHandlerManager() {
	}

	public Set<String> getInboundRequestTypes() {
		return inboundRequestTypes;
	}

	public void setInboundRequestTypes(Set<String> inboundRequestTypes) {
		this.inboundRequestTypes = inboundRequestTypes;
	}

	public Set<String> getOutboundRequestTypes() {
		return outboundRequestTypes;
	}

	public void setOutboundRequestTypes(Set<String> outboundRequestTypes) {
		this.outboundRequestTypes = outboundRequestTypes;
	}

	public Set<String> getInboundResponseTypes() {
		return inboundResponseTypes;
	}

	public void setInboundResponseTypes(Set<String> inboundResponseTypes) {
		this.inboundResponseTypes = inboundResponseTypes;
	}

	public Set<String> getOutboundResponseTypes() {
		return outboundResponseTypes;
	}

	public void setOutboundResponseTypes(Set<String> outboundResponseTypes) {
		this.outboundResponseTypes = outboundResponseTypes;
	}

	public Map<String, String> getBuilders() {
		return builders;
	}

	public void setBuilders(Map<String, String> builders) {
		this.builders = builders;
	}


	public Map<String, String> getFormatters() {
		return formatters;
	}

	public void setFormatters(Map<String, String> formatters) {
		this.formatters = formatters;
	}

	/**
	 * Does nothing at all, neither registration nor validation, when the supplier bean, its
	 * configuration context or the Axis configuration is missing.
	 */
	public void init() throws VirtualServiceRuntimeException
	{
		AxisConfiguration axisConfig = null;
		// The supplier is looked up by bean name on each call, so `init` sees whatever
		// configuration context exists at that moment.
		IConfigurationContextSupplier ctxSupplier = (IConfigurationContextSupplier)ConfigUtil.getInstance().getBean("configurationcontextsupplier");
		if (ctxSupplier != null)
		{
			ConfigurationContext configContext = ctxSupplier.getConfigurationContext();
			if (configContext != null)
			{
				axisConfig = configContext.getAxisConfiguration();
			}
		}

		if (axisConfig != null)
		{
			//builders
			if (getBuilders() != null)
			{
				String classname = null;
				// Map iteration order decides which entry is processed first, and so which failure
				// is reported when several classes are bad.
				for (String contentType : getBuilders().keySet())
				{
					classname = getBuilders().get(contentType);

					// check for duplicates/overrides
					Object builderImpl = axisConfig.getMessageBuilder(contentType);
					if (builderImpl != null)
					{
						//override
						msgTransLogger.debug("0301.0064", new Object[]{contentType, builderImpl.getClass().getName(), classname});
					}

					msgTransLogger.debug("0301.0060", new Object[]{contentType, classname});
					try
					{
						// Loading, construction and the cast all sit inside the try, so a missing
						// class or one that is not a `Builder` is logged and rethrown as
						// 0301.0062. Builders added before the failing entry stay registered.
						axisConfig.addMessageBuilder(contentType,(Builder)createObjectInstance(classname));
					} catch (Exception e)
					{
						msgTransLogger.error( "0301.0062", new Object[]{contentType, classname, e.getMessage()}, e);
						throw new VirtualServiceRuntimeException ("0301.0062", new Object[]{contentType, classname, e.getMessage()}, e,  msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
					}

				}

			}

			//formatters
			if (getFormatters() != null)
			{
				String classname = null;
				for (String contentType : getFormatters().keySet())
				{
					classname = getFormatters().get(contentType);
					// check for duplicates/overrides
					Object formatterImpl = axisConfig.getMessageFormatter(contentType);
					if (formatterImpl != null)
					{
						//override
						msgTransLogger.debug("0301.0065", new Object[]{contentType, formatterImpl.getClass().getName(), classname});
					}

					msgTransLogger.debug("0301.0061", new Object[]{contentType, classname});
					try
					{
						// Mirrors the builder step: any failure, including a class that is not a
						// `MessageFormatter`, becomes 0301.0063, and earlier formatters stay
						// registered.
						axisConfig.addMessageFormatter(contentType,(MessageFormatter)createObjectInstance(classname));
					} catch (Exception e)
					{
						msgTransLogger.error( "0301.0063", new Object[]{contentType, classname, e.getMessage()}, e);
						throw new VirtualServiceRuntimeException ("0301.0063", new Object[]{contentType, classname, e.getMessage()},e, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
					}

				}

			}

			// expecting to find builders and formatters for all the configured types
			for (String contentType : getInboundRequestTypes())
			{
				if (axisConfig.getMessageBuilder(contentType) == null)
				{
					msgTransLogger.error( "0301.0046", new Object[]{contentType, MessageHandlerPhase.INBOUND_REQUEST.toString()});
					throw new VirtualServiceRuntimeException ("0301.0046", new Object[]{contentType, MessageHandlerPhase.INBOUND_REQUEST.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}

				if (axisConfig.getMessageFormatter(contentType) == null)
				{
					msgTransLogger.error( "0301.0047", new Object[]{contentType, MessageHandlerPhase.INBOUND_REQUEST.toString()});
					throw new VirtualServiceRuntimeException ("0301.0047", new Object[]{contentType, MessageHandlerPhase.INBOUND_REQUEST.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}
			}

			// Same builder-then-formatter check for the outbound request phase.
			for (String contentType : getOutboundRequestTypes())
			{
				if (axisConfig.getMessageBuilder(contentType) == null)
				{
					msgTransLogger.error( "0301.0046", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_REQUEST.toString()});
					throw new VirtualServiceRuntimeException ("0301.0046", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_REQUEST.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}

				if (axisConfig.getMessageFormatter(contentType) == null)
				{
					msgTransLogger.error( "0301.0047", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_REQUEST.toString()});
					throw new VirtualServiceRuntimeException ("0301.0047", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_REQUEST.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}
			}

			// Same check for the inbound response phase.
			for (String contentType : getInboundResponseTypes())
			{
				if (axisConfig.getMessageBuilder(contentType) == null)
				{
					msgTransLogger.error( "0301.0046", new Object[]{contentType, MessageHandlerPhase.INBOUND_RESPONSE.toString()});
					throw new VirtualServiceRuntimeException ("0301.0046", new Object[]{contentType, MessageHandlerPhase.INBOUND_RESPONSE.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}

				if (axisConfig.getMessageFormatter(contentType) == null)
				{
					msgTransLogger.error( "0301.0047", new Object[]{contentType, MessageHandlerPhase.INBOUND_RESPONSE.toString()});
					throw new VirtualServiceRuntimeException ("0301.0047", new Object[]{contentType, MessageHandlerPhase.INBOUND_RESPONSE.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}
			}

			// Same check for the outbound response phase.
			for (String contentType : getOutboundResponseTypes())
			{
				if (axisConfig.getMessageBuilder(contentType) == null)
				{
					msgTransLogger.error( "0301.0046", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_RESPONSE.toString()});
					throw new VirtualServiceRuntimeException ("0301.0046", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_RESPONSE.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}

				if (axisConfig.getMessageFormatter(contentType) == null)
				{
					msgTransLogger.error( "0301.0047", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_RESPONSE.toString()});
					throw new VirtualServiceRuntimeException ("0301.0047", new Object[]{contentType, MessageHandlerPhase.OUTBOUND_RESPONSE.toString()}, msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
				}
			}
		}
	}


	public void shutdown()
	{

	}


	/**
	 * Loads and initialises the class through this class's own class loader, so the handler class
	 * must be visible to it. `newInstance` needs an accessible no-argument constructor, and any
	 * exception that constructor throws propagates to the caller.
	 */
	private Object createObjectInstance(String classname) throws Exception
	{
		ClassLoader classloader = getClass().getClassLoader();
		Class clazz =  Class.forName(classname,true, classloader);

		return clazz.newInstance();
	}

	/**
	 * A null phase yields a new empty set. Otherwise the stored set is returned as is, which is
	 * null if its setter was never called.
	 */
	public Set<String> getMessageHandlers (MessageHandlerPhase phase) throws VirtualServiceRuntimeException
	{
		Set<String> handlers = new HashSet<String>();

		if (phase != null )
		{
			if (phase == MessageHandlerPhase.INBOUND_REQUEST)
			{
				handlers = getInboundRequestTypes();
			}else if (phase == MessageHandlerPhase.OUTBOUND_REQUEST)
			{
				handlers = getOutboundRequestTypes();
			}else if (phase == MessageHandlerPhase.INBOUND_RESPONSE)
			{
				handlers = getInboundResponseTypes();
			}else if (phase == MessageHandlerPhase.OUTBOUND_RESPONSE)
			{
				handlers = getOutboundResponseTypes();
			}else
			{
				// Reached only for a phase value outside the four handled above; it is logged and
				// thrown as 0301.0045.
				msgTransLogger.error( "0301.0045", new Object[]{phase.toString()});
				throw new VirtualServiceRuntimeException ("0301.0045", new Object[]{phase.toString()});
			}
		}

		return handlers;
	}

}
