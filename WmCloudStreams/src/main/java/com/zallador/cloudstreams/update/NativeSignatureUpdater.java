/*
 * Rebuilds the native input and output signatures, which the service node model stores as IData,
 * into NSRecords and wraps them in one NSSignature. It hands that signature, together with the
 * node's subtype and signature names and the update delta, to SignatureUpdater. Only when that
 * updater reports a change are the records written back to the model as IData.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

/**
 * This carries out the update of signature of the native service.
 */
final class NativeSignatureUpdater {

	private final UpdateDelta delta;

	private final String type;

	private final String inputSignatureName;

	private final String outputSignatureName;

	private final boolean modelUpdated;

	private final ServiceNodeModel serviceNodeModel;

	/**
	 * Both arguments are required. The service node is read only here, for its subtype and its
	 * input and output signature names, and is not kept.
	 */
	NativeSignatureUpdater(CloudstreamServiceNode serviceNode, UpdateDelta delta, boolean modelUpdated) {
		if (serviceNode == null) {
			throw new NullPointerException("serviceNode can not be null");
		}
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}
		this.type = serviceNode.getServiceType().getSubtype();
		this.inputSignatureName = serviceNode.getInputSignatureName();
		this.outputSignatureName = serviceNode.getOutputSignatureName();
		this.delta = delta;
		this.modelUpdated = modelUpdated;
		this.serviceNodeModel = this.delta.getServiceNodeModel();
	}

	/**
	 * Carries out the update of the native input and output signatures stored in the service node model.
	 *
	 * @return true if the signatures were updated
	 * @throws DetailedServiceException
	 */
	public boolean update() throws DetailedServiceException {
		if (this.serviceNodeModel != null) {
			final IData inputSignature = this.serviceNodeModel.getNativeInputSignature();
			final IData outputSignature = this.serviceNodeModel.getNativeOutputSignature();
			NSRecord inputRecord = null;
			NSRecord outputRecord = null;
			if (inputSignature != null) {
				inputRecord = NSRecord.createRecord(Namespace.current(), inputSignature);
			}
			if (outputSignature != null) {
				outputRecord = NSRecord.createRecord(Namespace.current(), outputSignature);
			}
			// There is nothing to update when neither native signature is stored. When only one is
			// stored, the other side stays null inside the NSSignature.
			if ((inputRecord == null) && (outputRecord == null)) {
				return false;
			}
			final NSSignature signature = new NSSignature(inputRecord, outputRecord);
			// The resulting records are read back from the signature object after update, not
			// taken from the local variables. Whatever records the signature holds afterwards are
			// therefore what gets stored.
			final SignatureUpdater su = new SignatureUpdater(this.type, signature, this.inputSignatureName, this.outputSignatureName, this.delta, this.modelUpdated);
			final boolean update = su.update();
			if (update) {
				inputRecord = signature.getInput();
				// Only a non-null record is written, so a side missing after the update keeps its
				// previous value in the model.
				if (inputRecord != null) {
					this.serviceNodeModel.setNativeInputSignature(inputRecord.getAsData());
				}
				outputRecord = signature.getOutput();
				if (outputRecord != null) {
					this.serviceNodeModel.setNativeOutputSignature(outputRecord.getAsData());
				}
			}
			return update;
		}
		return false;
	}

}
