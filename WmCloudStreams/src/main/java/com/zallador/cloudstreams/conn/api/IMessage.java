package com.zallador.cloudstreams.conn.api;

import java.util.Map;

/**
 * Generic root for HTTP IRequest and IResponse messages.
 *
 */
public interface IMessage 
{

    /**
     * Returns the headers or attributes of the message.     
     * @return a map containing the headers.
     */
	public  Map<String,String> getProperties();


}
