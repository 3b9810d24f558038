/*
 * Represents the result of updating a batch of services in a package: an overall status and
 * message, plus one Node per service carrying its namespace name, a success flag and an optional
 * message. Both the outer type and Node convert to and from IData with matching keys, and the node
 * results are nested as an IData array under "node". The node array is copied on the way in and on
 * the way out, so callers cannot replace entries held by an instance.
 */
package com.zallador.cloudstreams.update.model;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;
import java.util.Arrays;

public final class BatchUpdateOutput implements Serializable {

   private static final long serialVersionUID = 1L;
   
   private final String packageName;
   private final boolean status;
   private final String statusMessage;
   private final Node[] nodes;

   public BatchUpdateOutput(String packageName, boolean status, String statusMessage, Node[] nodes) {
      this.packageName = packageName;
      this.status = status;
      this.statusMessage = statusMessage;
      // A null array stays null instead of becoming an empty array, and getIData then omits the
      // "node" key entirely.
      this.nodes = nodes != null ? Arrays.copyOf(nodes, nodes.length) : null;
   }

   public BatchUpdateOutput(IData data) {
      IDataMap dataMap = new IDataMap(data);
      this.packageName = dataMap.getAsString("packageName");
      // Status is true only for the string "true" in any case, so a missing value reads as false.
      this.status = Boolean.valueOf(dataMap.getAsString("status"));
      this.statusMessage = dataMap.getAsString("statusMessage");
      // Each nested IData becomes a Node in the same order, so index i here matches index i as
      // written by getIData.
      IData[] nodesData = dataMap.getAsIDataArray("node");
      if (nodesData != null) {
         this.nodes = new Node[nodesData.length];
         for (int i = 0; i < nodesData.length; i++) {
            nodes[i] = new Node(nodesData[i]);
         }
      } else
         this.nodes = null;
   }

   public String getPackageName() {
      return packageName;
   }

   public boolean getStatus() {
      return status;
   }

   public String getStatusMessage() {
      return statusMessage;
   }

   public Node[] getNodes() {
      return nodes != null ? Arrays.copyOf(nodes, nodes.length) : null;
   }

   public IData getIData() {
      IDataMap dataMap = new IDataMap();
      dataMap.put("packageName", packageName);
      dataMap.put("status", Boolean.toString(status));
      dataMap.put("statusMessage", statusMessage);
      if (nodes != null) {
         IData[] nodesData = new IData[nodes.length];
         for (int i = 0; i < nodes.length; i++) {
            nodesData[i] = nodes[i].getIData();
         }
         dataMap.put("node", nodesData);
      }
      return dataMap.getIData();
   }

   public static final class Node implements Serializable {

      private static final long serialVersionUID = 1L;

      private final String nsName;
      private final boolean success;
      private final String message;

      public Node(String nsName, boolean success, String message) {
         this.nsName = nsName;
         this.success = success;
         this.message = message;

      }

      public Node(IData data) {
         IDataMap dataMap = new IDataMap(data);
         this.nsName = dataMap.getAsString("nsName");
         // As with status, only "true" in any case reads as success.
         this.success = Boolean.valueOf(dataMap.getAsString("success"));
         this.message = dataMap.getAsString("message");
      }

      public String getNSName() {
         return nsName;
      }

      public boolean isSuccess() {
         return success;
      }

      public String getMessage() {
         return message;
      }

      public IData getIData() {
         IDataMap dataMap = new IDataMap();
         dataMap.put("nsName", nsName);
         dataMap.put("success", Boolean.toString(success));
         // A null message is omitted from the map, whereas nsName is written even when null.
         if (message != null)
            dataMap.put("message", message);
         return dataMap.getIData();
      }
   }
}
