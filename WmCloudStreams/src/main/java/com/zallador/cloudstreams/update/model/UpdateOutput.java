/*
 * Carries the result of a single update as a success flag and an optional error message, and
 * converts to and from IData using the same keys in both directions.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;

public final class UpdateOutput implements Serializable {

   private static final long serialVersionUID = 1L;

   private final boolean success;
   private final String errorMessage;

   public UpdateOutput(boolean success, String errorMessage) {
      this.success = success;
      this.errorMessage = errorMessage;
   }

   public UpdateOutput(IData data) {
      IDataMap dataMap = new IDataMap(data);
      // Only "true" in any case reads as success, so a missing value means failure.
      this.success = Boolean.valueOf(dataMap.getAsString("success"));
      this.errorMessage = dataMap.getAsString("errorMessage");
   }

   public boolean isSuccess() {
      return success;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public IData getIData() {
      IDataMap dataMap = new IDataMap();
      dataMap.put("success", Boolean.toString(success));
      // A null error message is left out of the map instead of being stored.
      if (errorMessage != null)
         dataMap.put("errorMessage", errorMessage);
      return dataMap.getIData();
   }
}
