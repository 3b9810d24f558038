/*
 * Tracks whether a connection is active or suspended, together with a bounded history of state
 * details kept newest first. Both constructors read the capacity from PGAxisOperationClient. Once
 * the history is full, each new entry evicts the oldest one.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.axis2.PGAxisOperationClient;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConnectionRuntimeState {
	
	public enum State {
		ACTIVE, SUSPEND
	}
	
	State state;
	/**
	 * Every constructor replaces this default, because both go through the single-argument
	 * constructor.
	 */
	int capacity = 5;
	LinkedList<StateDetails> stateDetails  = new LinkedList<>();
	
	
	public ConnectionRuntimeState (State state) {
		this.state = state;
		capacity = PGAxisOperationClient.getConnectionStateDetailCapacity();
		
	}
	
	public ConnectionRuntimeState (State state, ZonedDateTime date, String errorCode, String errorMsg) {
		this(state);
		addState(date, errorCode, errorMsg);
	}

	public State getState() {
		return state;
	}
	
	
	public void setState(State state) {
		this.state = state;
	}

	public void addState(ZonedDateTime date, String errorCode, String errorMsg) {
		StateDetails errorDetail =  new StateDetails(date, errorCode, errorMsg);
		addStateDetails(errorDetail);
	}
	
	
	private void addStateDetails(StateDetails stateDetail) {
		 checkAndAdd(stateDetail);
		 
	}

	private void checkAndAdd(StateDetails stateDetail) {
		// When the list is full, the tail (oldest) is dropped before inserting at the head, so the
		// size stays at capacity. With capacity 3, adding A, B and C gives [C,B,A], and then
		// adding D gives [D,C,B].
		if(stateDetails.size() == capacity) {
			String message = "Reached maximum capacity of state details. Will remove oldest message";
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", message);
			stateDetails.removeLast();
			stateDetails.addFirst(stateDetail);
		}else {
			stateDetails.addFirst(stateDetail);
		}
	}
	
	/**
	 * Returns only the messages, newest first, in a new list.
	 */
	public List<String> getRawStateDetails() {
		List<String> stateList = new ArrayList<>(); 
		for(StateDetails eachState : stateDetails) {
			stateList.add(eachState.errorMsg);
		}
		return stateList;
	}
	
	public LinkedList<StateDetails> getStateDetails(){
		// Returns the internal list itself, so changes made by a caller alter this history.
		return stateDetails;
	}
	
	
	static class StateDetails {
		
		ZonedDateTime zonedDateTime;
		String errorCode;
		String errorMsg;
		
		public StateDetails(ZonedDateTime zonedDateTime, String errorCode, String errorMsg) {
			super();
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
	
	
}
