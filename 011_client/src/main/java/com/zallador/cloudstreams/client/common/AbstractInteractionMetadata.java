package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Interaction abstract metadata, contains methods to retrieve input and output mapping data.
 */
public abstract class AbstractInteractionMetadata implements InteractionMetadata {
    
    /**
     * Returned unchanged by toIData(), so callers get the very object passed to the constructor.
     * It stays null when the no-argument constructor is used.
     */
    private IData fullInteractionMetadata;
	
	protected String interactionName;
	protected String interactionDescription;
	protected String interactionType;
	protected List<MappingsModel> mapModels;
    protected IData[] abstractDefinitions;
    protected List<CustomParameter> parameters;

    /**
     * Insertion order is kept, so the header doc type getters list keys in the order headers were
     * added.
     */
    protected Map<String, CustomHeader> inputHeaders = new LinkedHashMap<String, CustomHeader>();
    protected Map<String, CustomHeader> outputHeaders = new LinkedHashMap<String, CustomHeader>();
    
	protected InteractionModelHandler interactionModelHandler;
	protected InteractionConfiguration configuration = new InteractionConfiguration();
	
	/**
	 * Leaves every field except the two header maps and the default configuration unset. Getters
	 * that read mapModels or parameters will then see null.
	 */
	public AbstractInteractionMetadata() {
	}
	
	/**
     * Create AbstractInteractionMetadata from original Interaction Metadata Object
     * @param input fullInteractionMetadata
     */
    public AbstractInteractionMetadata(IData input, List<MappingsModel> input_mapping) {
    	
    	// The input must not be null. initMapModels reads from it before the null check in
    	// initInteraction. mappingModelType() is called from here, so a subclass override runs
    	// before that subclass's own fields are initialized.
    	super();
    	
    	this.fullInteractionMetadata = input;
        
        // mapModels must exist before initMapModels, which appends to it. Copying keeps those
        // appends out of the caller's list.
        if (input_mapping == null) {
            this.mapModels = new ArrayList<MappingsModel>();
        } else {
            this.mapModels = new ArrayList<MappingsModel>(input_mapping);
        }
        
    	//init map
        initMapModels(input);
        
        // Any supplied mappings stay ahead of those read from the "mappings" entry, because
        // initMapModels appends after the copy.
        initInteraction(input);
        
        initConfiguration(input);
        
        initParameters(input);
 
        initAbstractDefinitions(input);
        
        initHandler(input);
    }

    /**
     * An explicit "handler" entry always wins. Without one, only a request whose
     * messageFormatterType is exactly "multipart/form-data" gets the multipart handler. Otherwise
     * interactionModelHandler stays null.
     */
    private void initHandler(IData input) {
        
    	IDataCursor inputCursor = input.getCursor();
        
    	IData handlerData = IDataUtil.getIData(inputCursor, "handler");
    	if(handlerData != null) {
            this.interactionModelHandler = new InteractionModelHandler();
            this.interactionModelHandler.setAsIData(handlerData);
        } else {
        	// If messageFormatterType of interaction is multipart form data
    		// and there is no custom handler impl then choose MultipartInteractionHandler
        	IData restInvokerData = (IData)ValuesEmulator.get(input, "request");
        	if(restInvokerData != null) {
	        	Object formatterType = ValuesEmulator.get(restInvokerData, "messageFormatterType");
	        	// The instanceof test already rejects null. A non-String formatter type gives no
	        	// fallback handler.
	        	if(formatterType != null && formatterType instanceof String) {
	        		String formatterTypeString = (String) formatterType; 
	        		if("multipart/form-data".equals(formatterTypeString)) {
	                    // cs handler implementation
	        			InteractionModelHandler multiPartHandler = new InteractionModelHandler();
	        			multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler");
	        			multiPartHandler.setType("java");
	        			this.interactionModelHandler = multiPartHandler;
	        		}
	        	}
        	}
        }
    	inputCursor.destroy();
	}

	/**
	 * The field is always replaced with a fresh configuration, even when there is no "settings"
	 * array.
	 */
	private void initConfiguration(IData input) {
    	configuration = new InteractionConfiguration(); 
        IDataCursor inputCursor = input.getCursor();
        IData[] settings = IDataUtil.getIDataArray(inputCursor, "settings");
        if (settings != null) {
            configuration.setIData(settings);
        }
        inputCursor.destroy();
	}

	public String getName() {
        return interactionName;
    }
    
    public String getDescription() {
        return interactionDescription;
    }
    
    public String getType() {
        return interactionType;
    }
    
    /**
     * This is a read-only view of the live key set, so it reflects headers added later.
     */
    public Collection<String> getHeaderInputDocTypes(){
    	return Collections.unmodifiableCollection(inputHeaders.keySet());    	
    }
    
    public Collection<String> getHeaderOutputDocTypes(){
    	return Collections.unmodifiableCollection(outputHeaders.keySet());    	
    }
    
    /**
     * By default, the default header doc types are the same as the declared ones.
     */
    public Collection<String> getDefaultHeaderInputDocTypes(){
    	return getHeaderInputDocTypes();    	
    }
    
    public Collection<String> getDefaultHeaderOutputDocTypes(){
    	return getHeaderOutputDocTypes();    	
    }
    
    /**
     * Read-only view over this instance's own copy of the mappings.
     */
    public List<MappingsModel> getMappingModels() {
    	return Collections.unmodifiableList(mapModels);
    }
    
    /**
     * Gets XPath mappings related to given input or output document reference
     * If context is known it can be passed
     * 
     * @param documentRef Input or Output Document Reference name
     * @param context OUT or IN
     * @return
     */
    public List<MappingsModel> getXPathMappingModels(String documentRef, MappingsModel.CONTEXT context) {
        
        List<MappingsModel> list = new ArrayList<MappingsModel>();
        
        // check input mapping
        for (MappingsModel mappingsModel : mapModels) {
            
            if ("XPATH".equals(mappingsModel.getTargetMapType()) && mappingsModel.getDocumentRefName() != null) {
                
                // check context matches or probably unknown
                boolean match = (context == null || context == mappingsModel.getContext());
                
                // check document reference matches or is unknown
                if (match && ((documentRef == null || documentRef.equals(mappingsModel.getDocumentRefName())))) {
                    list.add(mappingsModel);
                }
            }
        }
        return list;
    }

    /**
     * Gets XPath mapping models for given document reference
     * @param documentRef document reference, null matches all
     * @return
     */
    public List<MappingsModel> getXPathMappingModels(String documentRef) {
        return getXPathMappingModels(documentRef, null);
    }
    

    /**
     * Gets XPath input/output mapping models
     * @param context IN or OUT, null matches all
     * @return
     */
    public List<MappingsModel> getXPathMappingModels(MappingsModel.CONTEXT context) {
        return getXPathMappingModels(null, context);
    }
    
    /**
     * Gets original abstract definition list 
     * @return List<IData> of abstract definitions, null if none defined
     */
    public List<IData> getAbstractDefinitions() {
        // Arrays.asList gives a fixed-size view backed by the stored array, so set() writes
        // through. Returns null rather than an empty list when no definitions exist.
        if (abstractDefinitions != null) {
            return Arrays.asList(abstractDefinitions);
        }
        return null;
    }

    /**
     * Initializes map models
     */
    protected void initMapModels(IData input) {
        
    	IDataCursor inputCursor = input.getCursor();
        
        // Null entries in the array are skipped rather than turned into models.
        IData[] data = IDataUtil.getIDataArray(inputCursor, "mappings");
        
    	if (data != null) {
            for (int i = 0; i < data.length; i++) {
        	
                IData mapData = data[i];
                if (mapData != null) {
                    MappingsModel mappingsModel = new MappingsModel(mapData, mappingModelType());
                    mapModels.add(mappingsModel);
                }
            }
        }
        inputCursor.destroy();
    }
    
    /**
     * init interaction name, description and type from input metadata
     */
    protected void initInteraction(IData input) {
        
        if(input != null) {
            IDataCursor cursor = input.getCursor();
            // Each of the three values is null when its key is absent.
            this.interactionName = IDataUtil.getString(cursor,"name");
            this.interactionDescription = IDataUtil.getString(cursor,"description");
            this.interactionType = IDataUtil.getString(cursor,"type");
            cursor.destroy();
        }
    }

    /**
     * Initializes abstract definitions
     */
    protected void initAbstractDefinitions(IData interactionMetaDataInfo) {
        IDataCursor cursor = interactionMetaDataInfo.getCursor();
        // Stays null when "abstractDefinition" is absent. Callers below treat null differently
        // from an empty array.
        abstractDefinitions = IDataUtil.getIDataArray(cursor, "abstractDefinition");
        cursor.destroy();
    }
    
    public boolean containsAbstractDefinitions(){
        // An empty array counts as having no definitions.
        return abstractDefinitions != null && abstractDefinitions.length > 0;
    }
    
    

    /**
     * @return source type used for the created mapping models
     */
    protected abstract MappingsModel.SOURCE mappingModelType();
    
    /**
     * Gets Interaction Header Mappings
     */
    public List<MappingsModel> getHeaderMappingModels() {
        return getHeaderMappingModels(null);
    }
    
    public Collection<CustomHeader> getInputHeaders(){
     // Unlike the key getters, this returns the live, modifiable values view.
     return inputHeaders.values();    	
    }
    
    public Collection<CustomHeader> getOutputHeaders(){
    	return outputHeaders.values();    	
    }
    
    protected void initParameters(IData input) {
        IDataCursor cursor = input.getCursor();
        IData[] mappingsData=IDataUtil.getIDataArray(cursor, "parameters");
        
        // Always non-null after initialization, even with no "parameters" entry. Every array
        // element must be non-null, because its cursor is taken without a check.
        parameters = new ArrayList<CustomParameter>();
        
        if (mappingsData != null) {
            
            for (IData mapping : mappingsData ) {
                
                IDataCursor paramcursor = mapping.getCursor();
                String name = IDataUtil.getString(paramcursor, "name");
                String description = IDataUtil.getString(paramcursor, "description");
                
                // default to REST style when not set
                String style = IDataUtil.getString(paramcursor, "style");
                // A missing style falls back to "REST" and a missing dataType to "String".
                if(style == null)
                    style = "REST"; 
                
                String datatype = IDataUtil.getString(paramcursor, "dataType");
                if (datatype == null)
                    datatype = "String"; 
                
                String documentRef = IDataUtil.getString(paramcursor, "documentRef");
                String defaultValue = IDataUtil.getString(paramcursor, "defaultValue");
                
                IData formatter = IDataUtil.getIData(paramcursor, "formatter");
                
                boolean isFixed = IDataUtil.getBoolean(paramcursor, "isFixed");

                CustomParameter parameter = new CustomParameter(name, datatype, style, defaultValue, description, isFixed);
                
                boolean isRequired = IDataUtil.getBoolean(paramcursor, "isRequired");
                
                parameter.setRequired(isRequired);
                // Parameters are active by default only when they are required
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
     * Get Parameters as list of CustomParameter(s)
     * @return
     */
    public List<CustomParameter> getParameters() {
        // Returns the internal list itself, so changes by the caller affect this metadata.
        return parameters;
    }
    
    /**
     * Get Custom input doc types as list of CustomDocType(s)
     * @return
     */
    public List<CustomDocType> getInputCustomDocTypes() {
        return getCustomDocTypes("IN", false);
    }
    
    /**
     * Get Custom output doc types as list of CustomDocType(s)
     * @return
     */
    public List<CustomDocType> getOutputCustomDocTypes() {
        return getCustomDocTypes("OUT", false);
    }

    /**
     * Get Custom input doc types as list of CustomDocType(s)
     * If flag is true, then it only returns defs with isFixed = false
     * @return
     */
    public List<CustomDocType> getInputCustomDocTypes(boolean excludeFixed) {
        return getCustomDocTypes("IN", excludeFixed);
    }
    
    /**
     * Get Custom output doc types as list of CustomDocType(s)
     * If flag is true, then it only returns defs with isFixed = false
     * @return
     */
    public List<CustomDocType> getOutputCustomDocTypes(boolean excludeFixed) {
        return getCustomDocTypes("OUT", excludeFixed);
    }
    
    /**
     * Gets Custom Document types based on context IN/OUT
     * @param context IN or OUT
     * @param excludeFixed excludes isFixed CustomDocType(s)
     * @return
     */
    protected List<CustomDocType> getCustomDocTypes(String context, boolean excludeFixed) {
        // Only "schemaObject" definitions count, with lookupType and context compared ignoring
        // case. Entries without a type array are dropped. When excludeFixed is true, fixed entries
        // are dropped as well.
        List<CustomDocType> list = new ArrayList<CustomDocType>();
        if (abstractDefinitions!=null) {
            for (IData def : abstractDefinitions) {
                IDataCursor cursor = def.getCursor();
                String iContext = IDataUtil.getString(cursor, "context");
                String iLookupType = IDataUtil.getString(cursor, "lookupType");
                // Read as a string. Only "true", in any case, counts as fixed; null or any other
                // text is false.
                boolean isFixed = Boolean.parseBoolean(IDataUtil.getString(cursor, "isFixed"));
                if (iLookupType != null && iLookupType.equalsIgnoreCase("schemaObject") && iContext != null && iContext.equalsIgnoreCase(context)) {
                    String path = IDataUtil.getString(cursor, "path");
                    String[] origType = IDataUtil.getStringArray(cursor, "type");
                    if (origType == null || origType.length < 1 || (excludeFixed && isFixed)) {
                        cursor.destroy();
                        continue;
                    }
                    
                    // Only the first declared type is used. For example, type {"A", "B"} yields
                    // "A".
                    CustomDocType data = new CustomDocType(path, origType[0]);
                    String defaultValue = IDataUtil.getString(cursor, "defaultValue");
                    // An empty defaultValue leaves the user type unset, the same as a missing one.
                    if (defaultValue != null && !defaultValue.isEmpty()) {
                        data.setUserType(defaultValue);
                    }
                    list.add(data);
                }
           
                cursor.destroy();
            }
        }
        return list;
    }
    
    
    
    /**
     * Gets abstract definitions based on type and context
     * <br/>
     * @param type lookupType Str
     * @param context IN or OUT   
     * @return List of <IData> definitions
     */
    public List<IData> getAbstractDefinitions(String type, String context){
        // Returns null when there are no definitions and an empty list when none match. The
        // entries are the stored IData objects, not copies.
        if (abstractDefinitions != null) {
            List<IData> list = new ArrayList<IData>();
            for (IData def : abstractDefinitions) {
                IDataCursor cursor = def.getCursor();
                String iContext = IDataUtil.getString(cursor, "context");
                String iLookupType = IDataUtil.getString(cursor, "lookupType");
                if (iLookupType != null && iLookupType.equalsIgnoreCase(type) && iContext != null && iContext.equalsIgnoreCase(context)) {
                    list.add(def);
                }
           
                cursor.destroy();
            }
            return list;
        }
        return null;
    }
    
    /**
     * type must not be null, since matches() is called on it. A null lookupType never matches.
     */
    public List<DefinitionInfo> getAbstractDefinitions(AbstractObjectTypeEnum type){
        if (abstractDefinitions != null) {
            List<DefinitionInfo> list = new ArrayList<DefinitionInfo>();
            for (IData def : abstractDefinitions) {
                IDataCursor cursor = def.getCursor();
                String iLookupType = IDataUtil.getString(cursor, "lookupType");
                if(type.matches(iLookupType)){
                    DefinitionInfo definitionInfo = new DefinitionInfo(def);
                    list.add(definitionInfo);
                }
                cursor.destroy();
            }
            return list;
        }
        return null;
    }
    
    /**
     * Returns true; if abstract definitions contain the type as lookup
     * @param type
     * @return
     */
    public boolean containsAbstractDefinitions(String type){
        // A null or empty type asks only whether any definition exists.
        if (type == null || type.isEmpty())
            return containsAbstractDefinitions();
      
        boolean flag = false;
        if (abstractDefinitions != null) {
            for (IData def : abstractDefinitions) {
                String iLookupType = ValuesEmulator.getString(def, "lookupType");
                if (type.equalsIgnoreCase(iLookupType)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
    
    /**
     * Returns true; if abstract definitions contain the type as lookup
     * @param type
     * @return
     */
    public boolean containsAbstractDefinitions(AbstractObjectTypeEnum type) {
    	
        // A null type falls back to the check for whether any definition exists.
        if (type == null) {
            return containsAbstractDefinitions();
        }
        
        boolean flag = false;
        if (abstractDefinitions != null) {
            for (IData def : abstractDefinitions) {
            	
                String iLookupType = ValuesEmulator.getString(def, "lookupType");
                
                if (type.matches(iLookupType)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

	@Override
	public final IData toIData() {
		return fullInteractionMetadata;
	}
	
	/**
	 * Never returns null. The fallback instance is not stored, so changes made to it are lost.
	 */
	public InteractionConfiguration getConfiguration() {
		if(configuration == null)
			return new InteractionConfiguration(); 
		return configuration;
	}
	
	public InteractionModelHandler getInteractionModelHandler() {
		return interactionModelHandler;
	}
	
}
