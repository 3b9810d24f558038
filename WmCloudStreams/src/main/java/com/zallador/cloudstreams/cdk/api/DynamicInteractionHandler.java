/*
 * Builds the input and output signatures of a dynamic interaction by creating empty records named
 * "input" and "output" and having a template fill them. The template is chosen from this handler's
 * interaction context and the handler itself. Subclasses supply preExecute and postExecute.
 * setInteractionContext must be called before getInput or getOutput, because the context is passed
 * to the template lookup. It also provides a default optional error record with code, message and
 * innererror fields, and two getRecord overloads that return null here.
 */
package com.zallador.cloudstreams.cdk.api;

import com.zallador.cloudstreams.client.common.BusinessObjectWrapper;
import com.zallador.cloudstreams.client.common.InteractionWrapper;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

public abstract class DynamicInteractionHandler implements InteractionHandler<Message<?>, Message<?>> {
	
	/**
	 * Null until setInteractionContext is called; getInput and getOutput hand whatever is held
	 * here to the template lookup.
	 */
	InteractionContext interactionContext = null;
	
	@Override
	public NSRecord getInput() throws InteractionException {
		NSRecord input = new NSRecord((Namespace) null);
		input.setName("input");
		//Apart from metadata, handlersUserOptions can have inputHeaders,outputHeaders,inputTypes,outputTypes also.
		SignatureTemplateFactory.getTemplate(getInteractionContext(),this).populateInput(input);
		return input;
	}

	@Override
	public NSRecord getOutput() throws InteractionException {
		NSRecord output = new NSRecord((Namespace) null);
		output.setName("output");
		SignatureTemplateFactory.getTemplate(getInteractionContext(),this).populateOutput(output);
		return output;
	}

	@Override
	public abstract Message<?> preExecute(Message<?> pipeline) throws InteractionException;
	
	@Override
	public abstract Message<?> postExecute(Message<?> pipeline) throws InteractionException;
	
	@Override
	public void setInteractionContext(InteractionContext interactionContext) {
		this.interactionContext = interactionContext;
	}

	@Override
	public InteractionContext getInteractionContext() {
		return interactionContext;
	}
	
	public NSRecord getCommonErrorDocument() {
		NSRecord error = new NSRecord(Namespace.current(), "error", 0);		
		error.setOptional(true);
		
		NSField code = new NSField(Namespace.current(), "code");		
		NSField message = new NSField(Namespace.current(), "message");
		NSField innererror = new NSField(Namespace.current(), "innererror");				

		error.addField(code);
		error.addField(message);
		error.addField(innererror);
		return error;
	}
	
	/**
	 * Builds a fresh common error record on each call unless a subclass overrides it to return a
	 * different record.
	 */
	public NSRecord getErrorDocument() {
		return getCommonErrorDocument();
	}
	
	public NSRecord getRecord(final InteractionWrapper interactionWrapper, final String recordType) throws InteractionException{		
		return null;		
	}
	
	public NSRecord getRecord(final BusinessObjectWrapper businessObjectWrapper, final String recordType) throws InteractionException {		
		return null;
	}
}
