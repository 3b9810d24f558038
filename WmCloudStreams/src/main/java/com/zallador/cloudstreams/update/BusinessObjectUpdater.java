/*
 * Rewrites the business object type of a service node when its document types move to a new
 * namespace path. The leading old path is replaced by the new one only when it matches a whole
 * path segment. Unless force is set, the resulting type must already exist in the current
 * namespace.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

final class BusinessObjectUpdater
{
  private final UpdateDelta delta;
  private final ServiceNodeModel serviceNodeModel;
  private final String oldDocTypeNSPath;
  private final String newDocTypeNSPath;

  BusinessObjectUpdater(UpdateDelta delta)
  {
    if (delta == null) {
      throw new NullPointerException("delta can not be null");
    }
    this.delta = delta;
    this.serviceNodeModel = this.delta.getServiceNodeModel();

    this.oldDocTypeNSPath = this.delta.getOldDocTypeNSPath();
    this.newDocTypeNSPath = this.delta.getNewDocTypeNSPath();
  }

  public void update() throws DetailedServiceException {
    // nothing to do without a ServiceNodeModel or when the document type paths are the same
    if (this.serviceNodeModel == null || !this.delta.areDocTypeNSPathsDifferent()) {
      return;
    }

    BusinessObject bo = this.serviceNodeModel.getBusinessObject();
    if (bo == null) {
      return;
    }

    String boType = bo.getBusinessObjectType();
    if (StringUtil.isNullEmptyOrBlankString(boType))
    {
      return;
    }

    // A prefix counts only if it ends at the end of the type or right before '.' or ':'. With old
    // "a.docs", the type "a.docsX:Order" stays at -1, while "a.docs" alone gives idx 6 and becomes
    // just the new path.
    int idx = boType.startsWith(this.oldDocTypeNSPath) ? this.oldDocTypeNSPath.length() : -1;
    if (idx != -1 && idx < boType.length() && boType.charAt(idx) != '.' && boType.charAt(idx) != ':') {
      idx = -1;
    }

    if (idx != -1) {
      // only the leading path up to idx is rewritten; for example "a.docs:Order"
      // with old "a.docs" and new "b.docs" becomes "b.docs:Order".
      boType = this.newDocTypeNSPath + boType.substring(idx);
      // With force, the rewritten type is set even when no namespace node of that name exists.
      if (!this.delta.isForce()) {
        NSNode boTypeNode = Namespace.current().getNode(boType);
        if (boTypeNode == null) {
          throw new DetailedServiceException(
            ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0343", new String[] { boType, bo.getBusinessObjDisplayName() }).getMessage(this.delta.getLocale()));
        }
      }

      bo.setBusinessObjectType(boType);
    }
  }
}
