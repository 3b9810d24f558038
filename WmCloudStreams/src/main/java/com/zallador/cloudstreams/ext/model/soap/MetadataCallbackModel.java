/*
 * Supplies the SOAP-specific Metadata type to the shared callback model, returning a new instance
 * on each call.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.cloudstreams.ext.model.AbstractMetadata;
import com.zallador.cloudstreams.ext.model.AbstractMetadataCallbackModel;

public class MetadataCallbackModel extends AbstractMetadataCallbackModel {

	@Override
	public AbstractMetadata getConcreteMetadata() {
		return new Metadata();
	}

}
