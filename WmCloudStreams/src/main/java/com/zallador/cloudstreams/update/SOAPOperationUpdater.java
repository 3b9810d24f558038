/*
 * Copies the SOAP action from the delta's new SOAP operation definition into the SOAP service node
 * model. The action is replaced only when both the existing and the new value are non-blank and
 * differ, so a blank value on either side leaves the model as it was.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;

/**
 * This is used for updating SOAP action of different SOAP services.
 */
final class SOAPOperationUpdater {

	private final UpdateDelta delta;

	private final SOAPServiceNodeModel serviceNodeModel;

	private final SOAPOperationType operationType;

	SOAPOperationUpdater(UpdateDelta delta) {
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}
		this.delta = delta;
		// Both casts throw ClassCastException if the delta carries a non-SOAP model or
		// interaction.
		this.serviceNodeModel = (SOAPServiceNodeModel) this.delta.getServiceNodeModel();
		this.operationType = (SOAPOperationType) this.delta.getNewServiceInteraction();
	}

	/**
	 * Carries out the update of SOAP action.
	 *
	 * @throws DetailedServiceException
	 */
	public void update() throws DetailedServiceException {
		if ((this.serviceNodeModel != null) && (this.operationType != null)) {
			final String newSOAPAction = this.operationType.getSoapAction();
			final String existingSOAPAction = this.serviceNodeModel.getSoapAction();
			// Equality is case-sensitive, so actions that differ only in case are still replaced.
			if (!StringUtil.isNullEmptyOrBlankString(existingSOAPAction) && !StringUtil.isNullEmptyOrBlankString(newSOAPAction) && !existingSOAPAction.equals(newSOAPAction)) {
				this.serviceNodeModel.setSoapAction(newSOAPAction);
			}
		}
	}

}
