package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.IRequest;
import com.wm.util.tspace.ReservationInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Class representing the Request for the HTTPClient connection.
 *
 */
public class HCRequest extends HCBaseMessage implements IRequest, ContextPropertyConstants, ConnectionFieldConstants{
	
	HttpClientContext httpClientContext = null;
	
	HCRequest(final HttpClientContext httpClientContext){
		this.httpClientContext = httpClientContext;
	}
	
	@Override
	public void setRequestStream(InputStream request) {
		// A length of -1 marks the stream length as unknown.
		this.setRequestStream(request, -1);		
	}

	@Override
	public void setRequestStream(InputStream request, int requestLength){
		
		HttpEntity entity = null;

		
		//Determine if Chunking is to be switched on or off
		
		boolean isUnkownLengthStream = (request instanceof ReservationInputStream);
		// Chunking is on only when the "pr.useChunking" context attribute is true; when the
		// attribute is absent, it is off.
		boolean chunkingHint = 
			((httpClientContext.getAttribute(PR_USE_CHUNKING)==null)? false : 
				(Boolean)httpClientContext.getAttribute(PR_USE_CHUNKING));

		
		// A ReservationInputStream has no known length, so sending it unchunked is logged as a
		// warning naming the configuration alias.
		if(!(chunkingHint) && isUnkownLengthStream){
			ConnectionFactoryLogger.getInstance().getLogger().
			warn("0300.0043", 
					new Object[]{
						chunkingHint, 
						httpClientContext.getAttribute(CF_CONN_CONFIG_ALIAS)
					});
		}
		
		entity = new InputStreamEntity(request, requestLength);
		
		//set the chunking hint.
		if(entity instanceof AbstractHttpEntity){
			AbstractHttpEntity ahe = (AbstractHttpEntity) entity;
			ahe.setChunked(chunkingHint);
		}
		
		//If chunking is not specified then use buffered http entity
		BufferedHttpEntity bhe = null;
		try {
			// An unchunked entity is read fully into memory so its length is known. If buffering
			// fails, the error is logged and raised, and no entity is set.
			if(!entity.isChunked()){
					bhe = new BufferedHttpEntity(entity);
					entity = bhe;
			}
		} catch (IOException e) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0105", 
					new Object[] { e.getMessage()}, e);
		}
		
		
		this.httpEntity = entity;
	}

	@Override
	public void addProperty(String key, String value) {
		// A key set twice keeps the latest value, and the replaced value is logged at debug level.
		String oldVal = this.headersMap.put(key, value);
		if (oldVal != null) {
			ConnectionFactoryLogger.getInstance().getLogger().debug(
					"0300.0018", new Object[]{key, oldVal, value});
		}
	}

	@Override
	public void removeProperty(String key) {
		this.headersMap.remove(key);
	}

}
