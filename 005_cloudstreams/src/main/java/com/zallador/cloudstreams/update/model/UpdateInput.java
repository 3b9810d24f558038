/*
 * Holds the inputs of one update request as an immutable, serializable value: the cloud service
 * name, connection alias, virtual service name, and the simulate and force flags. It converts to
 * and from an IData pipeline document. The IData constructor reads the same keys that getIData
 * writes, and both flags are written as the strings "true" and "false", so they keep their values
 * on a round trip.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;

public final class UpdateInput implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String cloudServiceName;
   private final String connectionAlias;
   private final String virtualServiceName;
   private final boolean simulate;
   private final boolean force;

   public UpdateInput(String cloudServiceName, String connectionAlias, String virtualServiceName, boolean simulate, boolean force) {
      this.cloudServiceName = cloudServiceName;
      this.connectionAlias = connectionAlias;
      this.virtualServiceName = virtualServiceName;
      this.simulate = simulate;
      this.force = force;
   }

   public UpdateInput(IData data) {
      IDataMap dataMap = new IDataMap(data);
      this.cloudServiceName = dataMap.getAsString("cloudServiceName");
      this.connectionAlias = dataMap.getAsString("connectionAlias");
      this.virtualServiceName = dataMap.getAsString("virtualServiceName");
      // Simulate defaults to on. Only the value "false", in any letter case, turns it off, so
      // "FALSE" gives false while "no", "0" or a blank value all give true. The blank check runs
      // first, so equalsIgnoreCase is not reached in that case.
      String s = dataMap.getAsString("simulate");
      if (StringUtil.isNullEmptyOrBlankString(s)) {
         this.simulate = true;
      } else if (s.equalsIgnoreCase(Boolean.FALSE.toString())) {
         this.simulate = false;
      } else {
         this.simulate = true;
      }
      // Boolean.valueOf yields true only for "true" in any case, so a missing force value means no
      // force, the opposite default to simulate.
      this.force = Boolean.valueOf(dataMap.getAsString("force"));
   }

   public String getCloudServiceName() {
      return cloudServiceName;
   }

   public String getConnectionAlias() {
      return connectionAlias;
   }

   public String getVirtualServiceName() {
      return virtualServiceName;
   }

   public boolean isSimulate() {
      return simulate;
   }

   public boolean isForce() {
      return force;
   }

   public IData getIData() {
      IDataMap dataMap = new IDataMap();
      dataMap.put("cloudServiceName", cloudServiceName);
      // A null alias or virtual service name is left out of the map instead of being stored, while
      // cloudServiceName is put even when null.
      if (connectionAlias != null)
         dataMap.put("connectionAlias", connectionAlias);
      if (virtualServiceName != null)
         dataMap.put("virtualServiceName", virtualServiceName);
      dataMap.put("simulate", Boolean.toString(simulate));
      dataMap.put("force", Boolean.toString(force));
      return dataMap.getIData();
   }
}
