/*
 * Connects subscriber runtime state changes to one listener node. Each change notification is
 * logged. A suspended subscriber state suspends the listener, and any other state activates it. In
 * both cases the state's meta info is passed to the listener as the message.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.SubscriberRuntimeState;
import com.zallador.cloudstreams.client.common.SubscriberRuntimeStateContext;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

/**
 * Suspends or activates the listener
 * when the subscriber runtime state changes
 *
 */

public class ListenerRuntimeStateCallback implements IRuntimeStateCallback{

  /**
   * The listener node that every notification acts on. It is set once, in the constructor.
   */
  CloudStreamsListenerNode listenerNode;

  public ListenerRuntimeStateCallback(CloudStreamsListenerNode listenerNode) {
    this.listenerNode = listenerNode;
  }
  
  @Override
  public void onRuntimeStateChange(SubscriberRuntimeStateContext subscriberRuntimeStateContext) {
    String message = subscriberRuntimeStateContext.getSubscriberRuntimeStateMetaInfo();
    ICloudStreamsLogger.streamingLogger.info("9999.9999", "Received runtimeState update = STATE =  "+subscriberRuntimeStateContext.getSubscriberRuntimeState() + " METAINFO = "+subscriberRuntimeStateContext.getSubscriberRuntimeStateMetaInfo());
    // valueOf throws IllegalArgumentException if the state string matches no
    // SubscriberRuntimeState constant. In that case neither branch runs.
    if(SubscriberRuntimeState.isSuspendedState(SubscriberRuntimeState.valueOf(subscriberRuntimeStateContext.getSubscriberRuntimeState()))){
      ICloudStreamsLogger.streamingLogger.info("9999.9999", " Attempting to suspend listener "+listenerNode.getNodeName());
      listenerNode.suspendListener(message);
    }else{
      ICloudStreamsLogger.streamingLogger.info("9999.9999", " Attempting to activate listener "+listenerNode.getNodeName());
      listenerNode.activateListener(message);
    }
  }

}
