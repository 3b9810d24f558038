package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One source-to-target mapping for a direction. source and target start null and must be set
 * before validation passes.
 */
public class MessageMap implements ICloudStreamsLogger
{
	private boolean required = false;
	private MapValue source = null;
	private MapValue target = null;
	private String translator = null;
	private ContextType context = null;
	private boolean fixed = false;

	public MessageMap(ContextType context, boolean required)
	{

		this.context = context;
		this.required = required;

	}

	/**
	 * Get the source value for the map.
	 * 
	 * @return the source
	 */
	public MapValue getSource()
	{
		return source;
	}

	/**
	 * Set the source value for the map.
	 * 
	 * @param source
	 *            the source to set
	 */
	public void setSource(MapValue source)
	{
		this.source = source;
	}

	/**
	 * Get the target value for the map.
	 * 
	 * @return the target
	 */
	public MapValue getTarget()
	{
		return target;
	}

	/**
	 * Set the target value for the map.
	 * 
	 * @param target
	 *            the target to set (can never be LITERAL)
	 */
	public void setTarget(MapValue target)
	{
		this.target = target;
	}

	/**
	 * Get the context for the map.
	 * 
	 * @return the context
	 */
	public ContextType getContext()
	{
		return context;
	}

	/**
	 * Set the context for the map.
	 * 
	 * @param context
	 *            the context to set
	 */
	public void setContext(ContextType context)
	{
		this.context = context;
	}

	/**
	 * @return the required
	 */
	public boolean isRequired()
	{
		return required;
	}

	/**
	 * @param required
	 *            the required to set
	 */
	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public String getTranslator()
	{
		return translator;
	}

	public void setTranslator(String translator)
	{
		this.translator = translator;
	}

	/**
	 * Collects every problem instead of stopping at the first, so one call reports all errors for
	 * this map. Package-private; MessageMappings.validate calls it.
	 */
	List<String> onValidate() throws IllegalArgumentException
	{
		List<String> errors = new ArrayList<String>();
		LocalizedMessage lm;

		if (context == null)
		{
			lm = MSG_TRANSLATION_RES.newMessage("0301.0014", new Object[]
			{ "context" });
			errors.add(lm.getMessage());
		}

		// A null source yields one error and skips the MapValue checks, which would otherwise
		// dereference it.
		if (source == null)
		{
			lm = MSG_TRANSLATION_RES.newMessage("0301.0013", new Object[]
			{ "source" });
			errors.add(lm.getMessage());
		}
		else
		{
			errors.addAll(source.onValidate());
		}

		if (target == null)
		{
			lm = MSG_TRANSLATION_RES.newMessage("0301.0013", new Object[]
			{ "target" });
			errors.add(lm.getMessage());
		}
		else
		{
			errors.addAll(target.onValidate());

			// Only the target is barred from LITERAL; a literal source is accepted.
			if (target.getType() == MapValue.MapType.LITERAL)
			{
				lm = MSG_TRANSLATION_RES.newMessage("0301.0012", new Object[]
				{ target.getName() });
				errors.add(lm.getMessage());
			}
		}
		return errors;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(boolean fixed)
	{
		this.fixed = fixed;
	}
}
