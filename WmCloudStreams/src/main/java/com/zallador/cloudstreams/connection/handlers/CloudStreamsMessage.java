/*
 * Base for a message passed through a handler: it holds a fault flag and fault text, both unset at
 * first, and leaves subclasses to supply the payload as IData and its record metadata by path.
 */
package com.zallador.cloudstreams.connection.handlers;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

public abstract class CloudStreamsMessage {
	
	boolean isFault = false;
	String faultString = null;
	
	public String getFaultString() {
		return faultString;
	}
	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}
	public boolean isFault() {
		return isFault;
	}
	public void setFault(boolean isFault) {
		this.isFault = isFault;
	}
	public abstract IData getMessagePart(String xpath);
	public abstract IData getMessagePart();
	public abstract NSRecord getMessagePartMetadata(String xpath);

}
