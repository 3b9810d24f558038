/*
 * Wraps an IS service pipeline together with the service's input or output signature record.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;

public class ISServiceMessage extends CloudStreamsMessage{
	//Signature record (input or output) of the IS service
	private NSRecord record;
	private IData messageIData;
	public ISServiceMessage(NSRecord record)
	{
		this.record = record;
		this.messageIData =	IDataFactory.create();
	}
	
	/**
	 * The path is ignored; the whole pipeline is returned for any xpath, including null.
	 */
	@Override
	public IData getMessagePart(String xpath) {
		return messageIData;
	}	
	
	
	public void setMessagePart(IData pipeline) {
		this.messageIData = pipeline;
	}

	@Override
	public IData getMessagePart() {
		return getMessagePart(null);
	}
	/**
	 * Returns the whole signature record when the path resolves to a field in it, and null
	 * otherwise, never the nested record that holds the field.
	 */
	@Override
	public NSRecord getMessagePartMetadata(String xpath) {
		NSRecord containerRecord = null;
		NSField field = NSRecordWmPathProcessor.get(this.record,xpath);
		if(field != null)
			containerRecord = this.record;
		return containerRecord;
	}

}
