package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Map;

/**
 * Class that represents the metadata for a Listener subscriber.
 * 
 */
public class ListenerSubscriberMetaData extends AbstractSubscriberMetadata{
	
	private String subscriberName;
	private String displayName;
	private String subscriberDescription;
	private String subscriberPath;
	private String suscriberMethod;
	private String documentRef;
	private String namespace;
	private String type;
	private boolean editable;
	
	/**
	 * Instantiates a new listener subscriber metadata object.
	 * 
	 * @param input
	 * 			IData containing the subscriber metadata
	 * @param globalParameters
	 * 			List of global parameters from the metadata
	 * @param globalHeaders
	 * 			List of global headers from the metadata
	 */
	@Deprecated
	public ListenerSubscriberMetaData(IData input, List<CustomParameter> globalParameters, List<CustomHeader> globalHeaders, ListenerClusterMode globalEventClusterMode) {
		// Builds without lookups, mappings or source type.
		this(input, null, null, null, globalParameters, globalHeaders, globalEventClusterMode);
	}
	
	/**
	 * Instantiates a new listener subscriber metadata object.
	 * 
	 * @param input
	 * 			IData containing the subscriber metadata
	 * @param lookupModels
	 * 			Lookup models by name
	 * @param mappingsModels
	 * 			List of mappings models
	 * @param globalParameters
	 * 			List of global parameters from the metadata
	 * @param globalHeaders
	 * 			List of global headers from the metadata
	 */
	public ListenerSubscriberMetaData(IData input, Map<String, LookupModel> lookupModels, List<MappingsModel> mappingsModels, MappingsModel.SOURCE sourceType, List<CustomParameter> globalParameters, List<CustomHeader> globalHeaders, ListenerClusterMode eventClusterMode) {
		super(input, lookupModels, mappingsModels, sourceType, globalParameters, globalHeaders, eventClusterMode);
		// Subscriber fields are filled only after the superclass constructor returns, so
		// overridden getters return null while it runs.
		initSubscriber(input);
	}
	
	/**
	 * A null input leaves every field null and editable false.
	 */
	protected void initSubscriber(IData input) {
		if (input != null) {
			IDataCursor cursor = input.getCursor();
			this.subscriberName = IDataUtil.getString(cursor, "name");
			this.displayName = IDataUtil.getString(cursor, "displayName");
			this.subscriberDescription = IDataUtil.getString(cursor, "description");
			this.subscriberPath = IDataUtil.getString(cursor, "path");
			this.suscriberMethod = IDataUtil.getString(cursor, "method");
			
			IData event = IDataUtil.getIData(cursor, "event");
			// Without an "event" block, documentRef, namespace and type stay null and editable
			// stays false.
			if (event != null) {
				
				IDataCursor eventCursor = event.getCursor();
				this.documentRef = IDataUtil.getString(eventCursor, "documentRef");
				this.namespace = IDataUtil.getString(eventCursor, "namespace");
				this.type = IDataUtil.getString(eventCursor, "type");
				this.editable = IDataUtil.getBoolean(eventCursor, "editable");
				eventCursor.destroy();
			
			}
			cursor.destroy();
		}
	}
	
	/**
	 * Returns the name of the subscriber
	 * 
	 * @return
	 * 			Subscriber name
	 */
	@Override
	public String getName() {
		return this.subscriberName;
	}
	
	/**
	 * Returns the display name of the subscriber
	 * 
	 * @return
	 * 			Subscriber display name
	 */
	public String getDisplayname() {
		return this.displayName;
	}
	
	/**
	 * Returns the description of the subscriber
	 * 
	 * @return
	 * 			Subscriber description
	 */
	@Override
	public String getDescription() {
		return this.subscriberDescription;
	}
	
	@Override
	public String getMethod() {
		return this.suscriberMethod;
	}
	
	@Override
	public String getPath() {
		return this.subscriberPath;
	}
	
	@Override
	public String getDocumentRef() {
		return this.documentRef;
	}
	
	public String getNamespace() {
		return this.namespace;
	}
	
	public String getType() {
		return this.type;
	}
	
	@Override
	public boolean isEditable() {
		return this.editable;
	}
	
}
