package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One side (source or target) of a message map.
 * 
 */
public class MapValue implements ICloudStreamsLogger
{
	/**
	 * Map type: IDATA, COOKIE, XPATH, HEADER, LITERAL, LOOKUP, PARAMETER
	 */
	public enum MapType
	{
		IDATA, COOKIE, XPATH, HEADER, LITERAL, LOOKUP, PARAMETER
	}

	/**
	 * map name
	 */
	protected String name = null;

	/**
	 * map type
	 */
	protected MapType type = null;

	/**
	 * Typed Object although the constructor only takes a String; setValue accepts any object.
	 */
	private Object value = null;

	public MapValue(String name, MapType type)
	{
		this.name = name;
		this.type = type;
	}

	public MapValue(String name, MapType type, String value)
	{
		this(name, type);
		this.value = value;
	}

	public MapValue()
	{
	}

	/**
	 * Get map type: IDATA, COOKIE, XPATH, HEADER, LITERAL, LOOKUP, PARAMETER
	 * 
	 * @return the map type
	 */
	public MapType getType()
	{
		return type;
	}

	public void setType(MapType type)
	{
		this.type = type;
	}

	/**
	 * Get map name
	 * 
	 * @return the map name
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the value
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Only the type is checked, so a null name passes. Protected, so subclasses may override it.
	 */
	protected List<String> onValidate()
	{
		List<String> errors = new ArrayList<String>();
		LocalizedMessage lm;

		if (type == null)
		{
			lm = MSG_TRANSLATION_RES.newMessage("0301.0015", new Object[]
			{ name, type });
			errors.add(lm.getMessage());
		}
		return errors;
	}

	public static boolean isSupportedMapType(String mapType)
	{
		try
		{
			// valueOf is case-sensitive: "XPATH" is supported, "xpath" is not. A null or unknown
			// name throws and lands in the catch, giving false.
			MapType mt = MapType.valueOf(mapType);
			// valueOf never returns null, so reaching this line always means true.
			return mt != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
