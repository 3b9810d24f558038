/*
 * Declares the contract for interaction handlers: input and output signature records, message
 * processing before and after execution, the interaction context, and a signature handling type
 * that defaults to "Both".
 */
package com.zallador.cloudstreams.cdk.api;

import com.wm.lang.ns.NSRecord;

public interface InteractionHandler<O, I> {
	
	public default String getSignatureHandlingType(){
		return "Both";
	}
		
	public NSRecord getInput() throws InteractionException;

	public NSRecord getOutput() throws InteractionException;

	public Message<?> preExecute(Message<?> pipeline) throws InteractionException;
	
	public Message<?> postExecute(Message<?> pipeline) throws InteractionException;

	public void setInteractionContext(InteractionContext interactionContext);

	public InteractionContext getInteractionContext();
}
