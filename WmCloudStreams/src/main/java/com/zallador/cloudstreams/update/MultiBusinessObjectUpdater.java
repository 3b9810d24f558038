package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectWrapper;
import com.zallador.cloudstreams.client.common.MultiBusinessObject;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.util.LinkedList;
import java.util.Set;

/**
 * Rewrites the business object type of every entry in the service node model's
 * MultiBusinessObject, swapping the old document type namespace path for the new one.
 */
final class MultiBusinessObjectUpdater {

	private final UpdateDelta delta;

	private final ServiceNodeModel serviceNodeModel;

	private final String oldDocTypeNSPath;

	private final String newDocTypeNSPath;

	/**
	 * The delta must be non-null. The model and both paths are read once here, so later changes to
	 * the delta are not seen.
	 */
	MultiBusinessObjectUpdater(UpdateDelta delta) {
		if (delta == null) {
			throw new NullPointerException("delta can not be null");
		}
		this.delta = delta;
		this.serviceNodeModel = this.delta.getServiceNodeModel();
		this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
		this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
	}

	public void update() throws DetailedServiceException {

		//Nothing to do if nodeModel is not provided
		if (serviceNodeModel == null) {
			return;
		}

		//Nothing to do if Document Type namespace paths are same
		if (delta.areDocTypeNSPathsDifferent() == false) {
			return;
		}

		//Nothing to do if MultiBusinessObject is not present in serviceNodeModel
		MultiBusinessObject mbo = serviceNodeModel.getMultiBusinessObject();

		if (mbo == null) {
			return;
		}

		Set<String> abstractObjectNames = mbo.getAbstractObjectNames();

		//Go over each abstractObjectName one by one
		for (String abstractObjectName : abstractObjectNames) {

			LinkedList<BusinessObjectWrapper> boRecords = mbo.getList(abstractObjectName);

			for (BusinessObjectWrapper businessObjectWrapper : boRecords) {
				BusinessObject bo = businessObjectWrapper.getBusinessObject();

				if (bo == null) {
					continue;
				}

				String boType = bo.getBusinessObjectType();

				if (StringUtil.isNullEmptyOrBlankString(boType)) {
					continue;
				}

				//Check if documentTypeName starts with the oldDocTypeNSPath
				int idx = boType.startsWith(oldDocTypeNSPath) ? oldDocTypeNSPath.length() : -1;
				if (idx == -1 || (idx < boType.length() && boType.charAt(idx) != '.' && boType.charAt(idx) != ':')) {
					continue;
				}

				//Replace the leading old documentTypeNSPath with new documentTypeNSPath
				boType = newDocTypeNSPath + boType.substring(idx);

				// Unless forced, the rewritten type must resolve to a node in the current
				// namespace. The first entry that fails aborts the loop, and entries already set
				// earlier stay rewritten.
				if (delta.isForce() == false) {

					NSNode boTypeNode = Namespace.current().getNode(boType);

					if (boTypeNode == null) {
						//Provided boType is not valid so can not update nodeModel
						throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0343", new String[] { boType, bo.getBusinessObjDisplayName() })
								.getMessage(delta.getLocale()));
					}
				}

				//Set boType
				bo.setBusinessObjectType(boType);
			}
		}
	}

}
