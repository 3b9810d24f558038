/*
 * Copies the resource path and HTTP method from the delta's new REST resource definition into the
 * REST service node model. Each value is replaced only when both the existing and the new value
 * are non-blank and differ. A blank new value never clears the model, and a blank existing value
 * is never filled in.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;

/**
 * This is used for updating resource specific details (path and method) of different REST services.
 */
final class RESTResourceUpdater {

	private final UpdateDelta delta;

	private final RESTServiceNodeModel serviceNodeModel;

	private final RESTResourceType resourceType;

	RESTResourceUpdater(UpdateDelta delta) {
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}
		this.delta = delta;
		// Both casts throw ClassCastException if the delta carries a non-REST model or
		// interaction.
		this.serviceNodeModel = (RESTServiceNodeModel) this.delta.getServiceNodeModel();
		this.resourceType = (RESTResourceType) this.delta.getNewServiceInteraction();
	}

	/**
	 * Carries out the update of resource-specific details (path and method).<br/>
	 *
	 *
	 * @throws DetailedServiceException
	 */
	public void update() throws DetailedServiceException {
		if ((this.serviceNodeModel != null) && (this.resourceType != null)) {
			final String newResourcePath = this.resourceType.getPath();
			final String existingResourcePath = this.serviceNodeModel.getPath();
			// For example, an existing "/users" with a new "/accounts" becomes "/accounts". An
			// existing "" with a new "/accounts" is left unchanged.
			if (!StringUtil.isNullEmptyOrBlankString(existingResourcePath) && !StringUtil.isNullEmptyOrBlankString(newResourcePath) && !existingResourcePath.equals(newResourcePath)) {
				this.serviceNodeModel.setPath(newResourcePath);
			}
			final String newMethod = this.resourceType.getMethod();
			final String existingMethod = this.serviceNodeModel.getMethod();
			if (!StringUtil.isNullEmptyOrBlankString(existingMethod) && !StringUtil.isNullEmptyOrBlankString(newMethod) && !existingMethod.equals(newMethod)) {
				this.serviceNodeModel.setMethod(newMethod);
			}
		}
	}
}
