/*
 * Parses one subscriber definition from IData when constructed and keeps the original record,
 * which toIData returns unchanged. The top-level name, description, type, method and path become
 * fields, and the "parameters" array becomes a list of CustomParameter. From the nested "event"
 * record it reads the document reference and builds the optional service and log listener actions.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

public abstract class SubscriberMetadata {

	private IData fullSubscriberMetadata;
	protected String susbcriberName;
	protected String susbcriberDescription;
	protected String susbcriberType;
	protected List<CustomParameter> parameters;
	protected ListenerServiceAction listenerSeriveAction;
	protected ListenerLogAction listenerLogAction;
	protected List<CustomHeader> headers;
	private String method;
	private String path;
	private String eventDocRef;
	protected InteractionModelHandler interactionModelHandler;

	/**
	 * input must be non-null: initSusbcriber checks for null, but initParameters and
	 * initEventDocument call getCursor on it directly. These overridable init methods run before
	 * any subclass field initialisers.
	 */
	public SubscriberMetadata(IData input, List<MappingsModel> globalMappings) {
		fullSubscriberMetadata = input;
		initSusbcriber(input);
		initParameters(input);
		initEventDocument(input);
	}

	public String getSusbcriberName() {
		return susbcriberName;
	}

	public String getSusbcriberDescription() {
		return susbcriberDescription;
	}

	public String getSusbcriberType() {
		return susbcriberType;
	}

	public String getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public String getEventDocRef() {
		return eventDocRef;
	}

	protected void initSusbcriber(IData input) {
		if (input != null) {
			IDataCursor cursor = input.getCursor();
			susbcriberName = IDataUtil.getString(cursor, "name");
			susbcriberDescription = IDataUtil.getString(cursor, "description");
			
			susbcriberType = IDataUtil.getString(cursor, "type");
			method = IDataUtil.getString(cursor, "method");
			path = IDataUtil.getString(cursor, "path");
			cursor.destroy();
		}
	}
	
	/**
	 * With no "event" record, eventDocRef stays null and initActions gets null, so no listener
	 * action is built.
	 */
	protected void initEventDocument(IData input){
		IDataCursor cursor = input.getCursor();
		IData eventDocumnetData = (IData) IDataUtil.getIData(cursor, "event");
		cursor.destroy();
		IData actions = null;
		if( eventDocumnetData != null){
			IDataCursor eventCursor = eventDocumnetData.getCursor();
			eventDocRef = IDataUtil.getString(eventCursor, "documentRef");
			actions = IDataUtil.getIData(eventCursor, "actions");
			eventCursor.destroy();
		}
		initActions(actions);
	}

	/**
	 * Always replaces parameters with a new list, which is empty when the "parameters" array is
	 * absent. A missing style defaults to "REST" and a missing dataType to "String".
	 */
	protected void initParameters(IData input) {
		IDataCursor cursor = input.getCursor();
		IData[] mappingsData = IDataUtil.getIDataArray(cursor, "parameters");
		parameters = new ArrayList<>();
		if (mappingsData != null) {

			for (IData mapping : mappingsData) {
				IDataCursor paramcursor = mapping.getCursor();
				String name = IDataUtil.getString(paramcursor, "name");
				String description = IDataUtil.getString(paramcursor, "description");
				String style = IDataUtil.getString(paramcursor, "style");
				if (style == null) {
					style = "REST";
				}
				String datatype =  IDataUtil.getString(paramcursor, "dataType");
				if (datatype == null) {
					datatype = "String";
				}
				String documentRef = IDataUtil.getString(paramcursor, "documentRef");
				String defaultValue = IDataUtil.getString(paramcursor,"defaultValue");
				IData formatter = (IData) IDataUtil.getIData(paramcursor, "formatter");

				boolean isFixed = IDataUtil.getBoolean(paramcursor,"isFixed");
				CustomParameter parameter = new CustomParameter(name, datatype, style, defaultValue, description,
						isFixed);
				boolean isRequired = IDataUtil.getBoolean(paramcursor, "isRequired");
				parameter.setRequired(isRequired);
				// Required parameters start active and optional ones inactive;
				// ServiceNodeModel.getParameterValues emits only active custom parameters.
				parameter.setActive(isRequired);
				parameter.setDocumentRef(documentRef);
				parameter.setFormatter(formatter);
				parameters.add(parameter);
				paramcursor.destroy();
			}
		}
		cursor.destroy();
	}

	/**
	 * Reads the "service" and "log" sub-records; each action is built only when its sub-record
	 * exists, so either one can stay null.
	 */
	protected void initActions(IData subscriberAction) {
		if (subscriberAction != null) {
			IData serviceAction = (IData) ValuesEmulator.get(subscriberAction, "service");
			if (serviceAction != null) {
				listenerSeriveAction = new ListenerServiceAction(
						ValuesEmulator.getString(serviceAction, "name"), ValuesEmulator.getBoolean(serviceAction, "syncMode"),
						ValuesEmulator.getString(serviceAction, "runAsUser"));
			}

			IData subsLogAction = (IData) ValuesEmulator.get(subscriberAction, "log");
			if (subsLogAction != null) {
				listenerLogAction = new ListenerLogAction(ValuesEmulator.getString(subsLogAction, "level"));
			}
		}
	}

	public List<CustomParameter> getParameters() {
		return parameters;
	}

	public List<CustomHeader> getHeaders() {
		return headers;
	}

	/**
	 * Returns the exact IData given to the constructor, so later field changes are not reflected
	 * in it.
	 */
	public final IData toIData() {
		return fullSubscriberMetadata;
	}

	public InteractionModelHandler getInteractionModelHandler() {
		return interactionModelHandler;
	}
}
