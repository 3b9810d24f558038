/*
 * Wraps a message content type string with a display label, taken from a message resource for
 * three known types and from the raw string otherwise. Hashing and toString use only the content
 * type, equality needs both label and type to match, and ordering sorts by label ignoring case.
 */
package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.Serializable;

public class MessageContentType implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;
	private String contentType = null;
	private String label = null;

	public MessageContentType(String contentType)
	{
		// A null type is rejected up front because hashCode, equals and toString rely on it.
		if (contentType == null)
		{
			throw new IllegalArgumentException();
		}

		this.contentType = contentType;

		// Known content types get a localized label; others use the content type itself.
		String lbl = null;

		if (contentType.equals(IDataConstants.IDATA_OBJECT_CONTENT_TYPE))
		{
			lbl = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0095").getMessage();
		}
		else if (contentType.equals("vnd.sag.cloudstreams+binary"))
		{
			lbl = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0096").getMessage();
		}
		else if (contentType.equals("vnd.sag.cloudstreams"))
		{
			lbl = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0097").getMessage();
		}

		// Any other type becomes its own label, so "application/json" is shown as
		// "application/json".
		if (lbl == null)
		{
			label = contentType;
		}
		else
		{
			label = lbl;
		}
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getLabel()
	{
		return label;
	}

	@Override
	public int hashCode()
	{
		return contentType.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean val = false;

		if (obj instanceof MessageContentType)
		{
			MessageContentType mct = (MessageContentType) obj;
			val = label.equals(mct.getLabel()) && contentType.equals(mct.getContentType());
		}
		return val;
	}

	@Override
	public int compareTo(Object o)
	{
		int value = 0;

		if (o instanceof MessageContentType)
		{
			// Comparing with an object of another class yields 0, which ranks it equal.
			value = label.toUpperCase().compareTo(((MessageContentType) o).getLabel().toUpperCase());
		}
		return value;
	}

	@Override
	public String toString()
	{
		return contentType;
	}
}
