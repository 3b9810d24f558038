/*
 * Holds an ordered list of MessageMap entries and validates them together, gathering every map's
 * error messages into one list.
 */
package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.util.ArrayList;
import java.util.List;

public class MessageMappings  implements ICloudStreamsLogger
{
	private List<MessageMap> maps = null;

	public MessageMappings()
	{
		this.maps = new ArrayList<MessageMap>();
	}

	/**
	 * @return the maps
	 */
	public List<MessageMap> getMaps()
	{
		return maps;
	}

	/**
	 * @param maps
	 *            the maps to set
	 */
	public void setMaps(List<MessageMap> maps)
	{
		this.maps = maps;
	}

	public void addMap(MessageMap map)
	{
		maps.add(map);
	}

	/**
	 * Returns all collected error strings, empty when every map passes; ordinary problems come
	 * back as messages, while an unexpected exception is logged and rethrown as a
	 * VirtualServiceRuntimeException.
	 */
	public List<String> validate()
	{
		List<String> list_errors = new ArrayList<String>();

		try
		{
			for (MessageMap map : maps)
			{
				list_errors.addAll(map.onValidate());
			}
		}
		catch (VirtualServiceRuntimeException vsre)
		{
			// Passed on as is, so the generic handler below does not wrap it a second time.
			throw vsre;
		}
		catch (Exception e)
		{
			msgTransLogger.debug("0301.0023", new Object[] { e.getMessage() }, e);
			throw new VirtualServiceRuntimeException("0301.0023", new Object[] { e.getMessage() }, e,
					msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
		}
		return list_errors;
	}
}
