/*
 * Uses a data dictionary of entities, fields and supported interactions to adjust CloudStreams
 * pipeline records. businessObjectDescribe reads businessObjectName and interactionName from the
 * pipeline, finds the matching entity, and sets isRequired to "true" on records whose fieldLabel
 * names a required field. businessObjectList keeps only records that are flagged custom or that
 * name an entity supporting the interaction, and puts the kept array back as "records". Both calls
 * share the dictionary given at construction, and a null dictionary makes both leave the pipeline
 * unchanged.
 */
package com.zallador.cloudstreams.dd.impl;

import com.zallador.cloudstreams.dd.CloudStreamsConnectorDictionary;
import com.zallador.cloudstreams.dd.model.DataDictionary;
import com.zallador.cloudstreams.dd.model.Entity;
import com.zallador.cloudstreams.dd.model.Field;
import com.zallador.cloudstreams.dd.model.SupportedInteractions;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;
import java.util.List;

public class ConnectorDictionaryImpl implements CloudStreamsConnectorDictionary {

	/**
	 * May be null, in which case neither public method changes anything.
	 */
	private DataDictionary connectorDictionary = null;
	
	/**
	 * The only interaction types for which isRequiredField can return true.
	 */
	private final static String INTERACTION_TYPE_CREATE = "create";
	private final static String INTERACTION_TYPE_UPDATE = "update";
	private final static String INTERACTION_TYPE_UPSERT = "upsert";
	
	public ConnectorDictionaryImpl(DataDictionary connectorDictionary) {
		this.connectorDictionary = connectorDictionary;
	}
	
	@Override
	public void businessObjectDescribe(IData pipeline, IData[] records) {
		// Check if the input has been provided or not ?
		if (records == null || records.length == 0) {
			return;
		}
		// The cursor is destroyed on each return path after the two keys are read, so it is not
		// left open.
		IDataCursor pipelineCursor  =  pipeline.getCursor();
		String businessObjectName =  IDataUtil.getString(pipelineCursor, "businessObjectName");
		if (businessObjectName == null || businessObjectName.isEmpty()) {
			pipelineCursor.destroy();
			return;
		}
		String interactionName = IDataUtil.getString(pipelineCursor,"interactionName");
		if (interactionName == null || interactionName.isEmpty()) {
			pipelineCursor.destroy();
			return;
		}
		pipelineCursor.destroy();
		// Stays null until a matching interaction of type create, update or upsert is found, and
		// keeps that value through the remaining interaction entries.
		String matchedInteractionType = null;
		
		/*
		 * isRequired 'true' is only set if type is 'create', 'update' or 'upsert'
		 */
		if (connectorDictionary != null) {
			List<Entity> entitiesList = connectorDictionary.getEntities();
			if (entitiesList != null) {
				for (Entity entity : entitiesList) {
					if (entity.getEntityName().equals(businessObjectName)) {
						if (entity.getSupportedInteractions() != null) { 
							List<SupportedInteractions.SupportedInteraction> interactions = entity.getSupportedInteractions().getSupportedInteraction();
							if (interactions!= null) {
								for (SupportedInteractions.SupportedInteraction supportedInteraction : interactions) {
									if (supportedInteraction != null && supportedInteraction.getValue() != null && supportedInteraction.getValue().equals(interactionName)) {
										String interactionType = supportedInteraction.getType();
										if (interactionType != null && (interactionType.equals(INTERACTION_TYPE_CREATE) || interactionType.equals(INTERACTION_TYPE_UPDATE) || interactionType.equals(INTERACTION_TYPE_UPSERT))) {
											matchedInteractionType = interactionType;
										}
									}
									// This field pass runs once for each interaction entry; while
									// the type is still null, isRequiredField returns false and no
									// record is marked.
									List<Field> fieldsList = entity.getFields();
									if (fieldsList != null && fieldsList.size() > 0) {
										for (Field field : fieldsList) {
											if (isRequiredField(field, matchedInteractionType)) {
												for (int i = 0; i < records.length; i++) {
													IData record = records[i];
													IDataCursor cursor = record.getCursor();
													// Every key of the record is scanned, so a record
													// whose fieldLabel is "Email" gets isRequired "true"
													// when the required field is named "Email".
													while (cursor.next()) {
														String key = cursor.getKey();
														if (key.equals("fieldLabel")) {
															if (cursor.getValue().equals(field.getName())) {
																IDataUtil.put(cursor, "isRequired", "true");
															}
														}
													}	
													cursor.destroy();
												}
											}
										}
									}		
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void businessObjectList(IData pipeline, IData[] pipelineRecords) {
		IData[] updatedRecords = null;
		
		if (pipelineRecords == null || pipelineRecords.length == 0) {
			return;
		}
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		String interactionName =  IDataUtil.getString(pipelineCursor, "interactionName");
		if (interactionName == null) {
			pipelineCursor.destroy();
			return;
		}
		pipelineCursor.destroy();

		if (connectorDictionary != null) {
			List<Entity> entitiesList = connectorDictionary.getEntities();
			if (entitiesList != null && entitiesList.size() > 0) {

				// The filter keeps the input order, and a record passing both tests is kept once.
				updatedRecords = Arrays.asList(pipelineRecords)
						.stream()
						.filter(e -> isCustomBO(e) || isEntryInDataDictionary(entitiesList, e, interactionName))
						.toArray(IData[]::new);
						
			}
			// If every record is filtered out, the pipeline's existing "records" value is left as
			// it was.
			if (updatedRecords!= null && updatedRecords.length >0) {
				ValuesEmulator.put(pipeline, "records", updatedRecords);
			}		
		}
	}
	
	/**
	 * Returns true when any attribute has the name core.isCustom and the value "true" in any case,
	 * so "TRUE" counts; without an attributes array it returns false.
	 */
	private boolean isCustomBO(IData pipelineRecord) {
		IData[] attributes = (IData[]) ValuesEmulator.get(pipelineRecord, "attributes");
		if (attributes != null && attributes.length >=0) {
			return Arrays.asList(attributes).stream().filter(attribute -> "core.isCustom".equals(ValuesEmulator.getString(attribute, "name")) 
					                                                   && "true".equalsIgnoreCase(ValuesEmulator.getString(attribute, "value")))
			                                         .findFirst().isPresent();
		}
		return false;	
	}
	
	/**
	 * Returns true when some entity lists an interaction whose value equals interactionName and
	 * the record's "name" equals that entity's name; an entity without such an interaction is
	 * skipped.
	 */
	private boolean isEntryInDataDictionary(List<Entity> entitiesList, IData pipelineRecord, String interactionName) {
		if (entitiesList != null && entitiesList.size() > 0) {
			for (Entity entity : entitiesList) {
				SupportedInteractions supportedInteractions = entity.getSupportedInteractions();
			if (supportedInteractions != null) { 
					List<SupportedInteractions.SupportedInteraction> interactions = supportedInteractions.getSupportedInteraction();
			if (interactions != null) {
						for (SupportedInteractions.SupportedInteraction supportedInteraction : interactions) {
							if (supportedInteraction != null && supportedInteraction.getValue() != null && supportedInteraction.getValue().equals(interactionName)) {
								String recordName = (String) ValuesEmulator.get(pipelineRecord, "name");
								if (recordName.equals(entity.getEntityName())) {
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
		return false;	
	}
	
	/**
	 * A field is required when it is not nillable and allowed for the operation; for example, with
	 * create, an unset isNillable (read as false) and isCreateable true give true. A null or other
	 * type gives false.
	 */
	private boolean isRequiredField (Field field, String interactionType) {
		if (INTERACTION_TYPE_CREATE.equals(interactionType)) {
			return !(field.isNillable()) && field.isCreateable();
		}
		else if (INTERACTION_TYPE_UPDATE.equals(interactionType)) {
			return !(field.isNillable()) && field.isUpdatable();
		}
		else if (INTERACTION_TYPE_UPSERT.equals(interactionType)) {
			return !(field.isNillable()) && field.isUpsertable();
		}
		return false;
	}
	
	/* isQueryable is not taken from the data dictionary and is always false */
	private boolean isQueryable(Field field, String interactionName) {
		return false;
	}
}
