package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.axis2.PGAxisOperationClient;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores the runtimeState of the {@link CloudStreamsListenerNode}
 * Currently only the States ACTIVE , SUSPEND , DISABLED are supported
 *
 */
public class ListenerRuntimeState {
  //One of the three states to be used currently
  public enum State {
    ACTIVE, SUSPEND, DISABLED
  }
  //The listener State 
  State state;
  //Capacity of the state details that needs to be stored
  int capacity = 5;

  //List of the Stage details 
  LinkedList<StateDetails> stateDetails = new LinkedList<StateDetails>();
  
  /**
   * One recorded state entry. errorCode is stored but is never read in this class.
   */
  public static class StateDetails {
    ZonedDateTime zonedDateTime;
    String errorCode;
    String errorMsg;

    public StateDetails(ZonedDateTime zonedDateTime, String errorCode, String errorMsg) {
      this.zonedDateTime = zonedDateTime;
      this.errorCode = errorCode;
      this.errorMsg = errorMsg;
    }
    
    public ZonedDateTime getZonedDateTime() {
      return zonedDateTime; 
    }
    
    public String getErrorMsg() {
      return errorMsg;
    }
  }

  public ListenerRuntimeState(State state) {
    this.state = state;
    // The configured capacity replaces the field default of 5 for every instance built here.
    this.capacity = PGAxisOperationClient.getListenerStateDetailCapacity();
  }

  public ListenerRuntimeState(State state, ZonedDateTime date, String errorCode, String errorMsg) {
    this(state);
    addState(date, errorCode, errorMsg);
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  /**
   * The new entry goes to the head of the list, so the list runs newest first.
   */
  public void addState(ZonedDateTime date, String errorCode, String errorMsg) {
    StateDetails errorDetail = new StateDetails(date, errorCode, errorMsg);
    addStateDetails(errorDetail);
  }

  /**
   * Add the StateDetails details to sate details list
   * @param stateDetail
   */
  private void addStateDetails(StateDetails stateDetail) {
    checkAndAdd(stateDetail);
  }

  /**
   * Add the StateDetails to the stateDetails of the listener Runtime ;
   * remove the oldest if the capacity reached
   * @param stateDetail
   */
  private void checkAndAdd(StateDetails stateDetail) {
    // At capacity the tail, which holds the oldest entry, is removed before adding, so the size
    // stays at capacity. For example, with capacity 5 and 5 entries, the 5th is dropped and the
    // new one becomes the 1st.
    if (stateDetails.size() == capacity) {
      final String message = "Reached maximum capacity of state details. Will remove oldest message";
      ICloudStreamsLogger.streamingLogger.trace("0103.0054", message);
      stateDetails.removeLast();
      stateDetails.addFirst(stateDetail);
    } else {
      stateDetails.addFirst(stateDetail);
    }
  }
  
  /**
   * Only the messages are returned, newest first, in a new list.
   */
  public List<String> getRawStateDetails() {
    List<String> stateList = new ArrayList<String>();
    for (StateDetails eachState: stateDetails) {
      stateList.add(eachState.errorMsg);
    }
    return stateList;
  }

  /**
   * Returns the internal list itself, so changes made through it change this state.
   */
  public LinkedList<StateDetails> getStateDetails() {
    return stateDetails;
  }
}
