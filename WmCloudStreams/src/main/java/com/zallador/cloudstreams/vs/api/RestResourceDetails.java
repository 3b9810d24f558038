/*
 * Resource details that report REST and carry an optional stream for a parameter body, stored and
 * returned as given without being read or closed here.
 */
package com.zallador.cloudstreams.vs.api;

import java.io.InputStream;

public class RestResourceDetails extends ResourceDetails
{
    @Override
    public ResourceType getResourceType()
    {
        return ResourceType.REST;
    }

    InputStream inputStreamForParamBody = null;

	public InputStream getInputStreamForParamBody() {
		return inputStreamForParamBody;
	}

	public void setInputStreamForParamBody(InputStream inputStreamForParamBody) {
		this.inputStreamForParamBody = inputStreamForParamBody;
	}
}
