/*
 * Gets an authorization header value by invoking the server service named by setServiceName and
 * reading the header from the pipeline afterwards. With no service name set,
 * getAuthorizationHeader returns an empty string and invokes nothing.
 */
package com.zallador.cloudstreams.streaming.client.security;

import com.zallador.cloudstreams.config.oauth.RequestInfo;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.client.security.ICredential;
import com.zallador.cloudstreams.streaming.api.client.security.IEsbCallbackAuthnProvider;
import com.webmethods.sc.StringUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class EsbCallbackAuthnProvider implements IEsbCallbackAuthnProvider,ICloudStreamsLogger{

	/**
	 * Pipeline key under which the invoked service must leave the header value.
	 */
	public static final String AUTHORIZATION_HEADER = "authorization.header";
	
	String esbService;

	@Override
	public ICredential getCredential() {
		return null;
	}

	@Override
	public void refresh() {
		
	}

	@Override
	public String getAuthorizationHeader(RequestInfo reqInfo) {
		// Returned unchanged when no service is named or the invocation throws.
		String authzHdr = "";
		// The service gets an empty pipeline as input, and this cursor reads its outputs
		// afterwards.
		final IData pipeline = IDataFactory.create();
		final IDataCursor cur = pipeline.getCursor();

		try {
			if(StringUtils.isNotEmpty(esbService)){
				InvokeState state = InvokeState.create();
				state.setCheckAccess(false);
				Service.doInvoke(NSName.create(esbService), pipeline);
				// Reads the pipeline that was passed to doInvoke; the IData that doInvoke returns
				// is not used.
				authzHdr = IDataUtil.getString(cur, AUTHORIZATION_HEADER);
				streamingLogger.trace("0103.0057", authzHdr);
			}
		} catch (Exception e) {
			// Failures are logged with the service name and not rethrown.
			streamingLogger.error("0103.0042",esbService, e);
		} finally {
			cur.destroy();
		}

		return authzHdr;
	}

	public void setServiceName(String esbService){
		this.esbService = esbService;
	}
	
}
