package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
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
 * Interaction model read from a back-end descriptor: its name, type, parameters, settings,
 * abstract definitions and handler. Both header maps start empty and nothing here adds to them.
 */
public abstract class AbstractInteractionMetadata extends AbstractMetadata  implements InteractionMetadata {


    protected String interactionType;
    protected IData[] abstractDefinitions;
    protected List<CustomParameter> parameters;
    protected Map<String, CustomHeader> inputHeaders;
    protected Map<String, CustomHeader> outputHeaders;
    protected InteractionModelHandler interactionModelHandler;
    protected InteractionConfiguration configuration;


    /**
     * Initializes an empty interaction metadata model
     */
    public AbstractInteractionMetadata(){
        // The header maps and the configuration are created so the header getters and
        // getConfiguration never see null. All other fields stay null.
        this.initHeaders();
        this.configuration = new InteractionConfiguration();
    }


    /**
     * Initializes an interaction metadata object from an IData representing the required back end descriptor.
     * The IData input is kept as is.
     * @param input
     * @param mappingsModel
     * @param lookupModels
     */
    public AbstractInteractionMetadata(IData input, List<MappingsModel> mappingsModel, Map<String, LookupModel> lookupModels, MappingsModel.SOURCE sourceType) {
        // super must run first. It copies the given mappings and lookups and adds those from the
        // descriptor, so mapModels is ready before any XPath query.
        super(input,mappingsModel,lookupModels,sourceType);
        this.initHeaders();
        // Each init step reads its own descriptor key, so their order does not matter. All except
        // initInteraction call input.getCursor() directly, so input must be non-null.
        this.initInteraction(input);
        this.initConfiguration(input);
        this.initParameters(input);
        this.initAbstractDefinitions(input);
        this.initHandler(input);
    }

    private void initHeaders(){
        this.inputHeaders = new LinkedHashMap<>();
        this.outputHeaders = new LinkedHashMap<>();
    }
    /**
     * An explicit "handler" entry wins. Otherwise a request whose messageFormatterType is exactly
     * the String "multipart/form-data" (case-sensitive) gets a default java multipart handler. In
     * every other case the handler stays null.
     */
    private void initHandler(IData input) {
        IDataCursor inputCursor = input.getCursor();
        IData handlerData = IDataUtil.getIData(inputCursor, "handler");
        if(handlerData!= null){
            this.interactionModelHandler = new InteractionModelHandler();
            this.interactionModelHandler.setAsIData(handlerData);
        }else{
            IData req = (IData) ValuesEmulator.get(input,"request");
            if(req!=null){
                Object formatterType = ValuesEmulator.get(req, "messageFormatterType");
                if(formatterType!=null && formatterType instanceof String && "multipart/form-data".equals((String) formatterType)){
                    InteractionModelHandler multiPartHandler = new InteractionModelHandler();
                    multiPartHandler.setNSName("com.zallador.cloudstreams.cdk.api.MultipartInteractionHandler");
                    multiPartHandler.setType("java");
                    this.interactionModelHandler = multiPartHandler;
                }
            }
        }
        inputCursor.destroy();
    }

    private void initConfiguration(IData input) {
        // A new configuration is made even when "settings" is absent, so it is non-null after this
        // constructor and keeps its defaults.
        this.configuration = new InteractionConfiguration();
        IDataCursor inputCursor = input.getCursor();
        IData[] settings = IDataUtil.getIDataArray(inputCursor, "settings");
        if(settings!=null){
            this.configuration.setIData(settings);
        }
        inputCursor.destroy();
    }


    /**
     * Returns the interaction type of this interaction model
     * @return
     */
    public String getType() {
        return interactionType;
    }


    /**
     * Returns all the available doc types that can be used as input header
     *
     * @return
     */
    public Collection<String> getHeaderInputDocTypes() {
        // Read-only view over the live key set. It follows later changes to the map and keeps
        // insertion order.
        return Collections.unmodifiableCollection(inputHeaders.keySet());
    }


    /**
     * Returns all the available doc types that can be used an output header
     *
     * @return
     */
    public Collection<String> getHeaderOutputDocTypes() {
        return Collections.unmodifiableCollection(outputHeaders.keySet());
    }

    /**
     * Returns all the default doc types that can be used as an input header as defined in the model
     * @return a collection of document type reference names
     */
    public Collection<String> getDefaultHeaderInputDocTypes() {
        // The defaults equal the available header doc types, so overriding getHeaderInputDocTypes
        // changes both.
        return getHeaderInputDocTypes();
    }


    /**
     * Returns all the default doc types that can be used as an output header as defined in the model
     * @return a collection of document type reference names
     */
    public Collection<String> getDefaultHeaderOutputDocTypes() {
        return getHeaderOutputDocTypes();
    }



    /*

    XPath mapping models

    */


    /**
     * Returns all the XPath mapping models belonging to a content element defined as a document reference
     * @return a list of mapping models or an empty list
     */
    public List<MappingsModel> getXPathMappingModels(String documentRef, MappingsModel.CONTEXT context) {
         // Only XPATH-target models that have a document reference qualify. A null documentRef or
         // null context matches anything, so (null, null) returns every such model. Context is
         // compared by enum identity.
         List<MappingsModel> list = new ArrayList<>();
        for (MappingsModel mappingsModel : mapModels) {
            if ("XPATH".equals(mappingsModel.getTargetMapType()) && mappingsModel.getDocumentRefName() != null) {
                boolean match = context == null || context == mappingsModel.getContext();
                if (match && (documentRef == null || documentRef.equals(mappingsModel.getDocumentRefName()))) {
                    list.add(mappingsModel);
                }
            }
        }
        return list;
    }

    /**
     * Returns all the XPath mapping models belonging to a content element defined as a document reference
     * @param documentRef
     * @return a list of mapping models or an empty list
     */
    public List<MappingsModel> getXPathMappingModels(String documentRef) {
        return this.getXPathMappingModels(documentRef, null);
    }


    /**
     * Returns all the XPath mapping models belonging to the content element defined as a particular context
     * @param context - the scope of the mapping model
     * @return a list of mapping models or an empty list
     */
    public List<MappingsModel> getXPathMappingModels(MappingsModel.CONTEXT context) {
        return this.getXPathMappingModels(null, context);
    }


    public List<IData> getAbstractDefinitions() {
        // Returns a fixed-size list backed by the stored array. It returns null rather than an
        // empty list when the descriptor had no "abstractDefinition".
        if(abstractDefinitions!=null)
            return Arrays.asList(abstractDefinitions);
        else
            return null;
    }


    /**
     * A null input is skipped only here.
     */
    protected void initInteraction(IData input){
        if (input != null) {
            IDataCursor cursor = input.getCursor();
            this.name = IDataUtil.getString(cursor, "name");
            this.description = IDataUtil.getString(cursor, "description");
            this.interactionType = IDataUtil.getString(cursor, "type");
            cursor.destroy();
        }
    }

    protected void initAbstractDefinitions(IData interactionMetaDataInfo){
        IDataCursor cursor = interactionMetaDataInfo.getCursor();
        // The array is stored as returned, and getAbstractDefinitions() exposes it directly.
        abstractDefinitions = IDataUtil.getIDataArray(cursor,"abstractDefinition");
        cursor.destroy();
    }

    public boolean containsAbstractDefinitions(){
        // True only when at least one definition exists. An empty array counts as none.
        return abstractDefinitions!=null && abstractDefinitions.length > 0;
    }

    protected abstract MappingsModel.SOURCE mappingModelType();

    /**
     * Returns the mapping models for the headers.
     * @return a list of mapping models
     */
    public List<MappingsModel> getHeaderMappingModels() {
        return getHeaderMappingModels(null);
    }

    public Collection<CustomHeader> getInputHeaders(){
        // Live view of the map values in insertion order.
        return inputHeaders.values();
    }

    public Collection<CustomHeader> getOutputHeaders(){
        return outputHeaders.values();
    }

    /**
     * Replaces the parameter list and keeps descriptor order. Only a null style falls back to
     * "REST", so an empty style stays empty. encodingScope falls back to "path" when it is null or
     * empty.
     */
    protected void initParameters(IData input) {
        // retrieve the parameters
        IDataCursor cursor = input.getCursor();
        IData[] mappingsData = IDataUtil.getIDataArray(cursor, "parameters");
        this.parameters= new ArrayList<>();
        if(mappingsData!=null){
            for (IData mapping :mappingsData ) {
                IDataCursor paramcursor = mapping.getCursor();

                String name = IDataUtil.getString(paramcursor, "name");
                String description = IDataUtil.getString(paramcursor, "description");
                String style = IDataUtil.getString(paramcursor, "style");
                if(style==null) style = "REST"; // default style
                String datatype = IDataUtil.getString(paramcursor, "dataType");
                if(datatype==null) datatype = "String";
                String documentRef = IDataUtil.getString(paramcursor,"documentRef");
                String defaultValue = IDataUtil.getString(paramcursor, "defaultValue");
                IData formatter = IDataUtil.getIData(paramcursor, "formatter");
                boolean isFixed = IDataUtil.getBoolean(paramcursor,"isFixed");

                boolean isCustom = IDataUtil.getBoolean(paramcursor, "isCustom");

                String encodingScope = "path"; // default encoding for parameters
                if(!StringUtil.isEmpty(IDataUtil.getString(paramcursor, "encodingScope"))){
                    encodingScope= IDataUtil.getString(paramcursor, "encodingScope");
                }

                // add the parameter
                CustomParameter parameter = new CustomParameter(name, datatype, style, defaultValue, description, isFixed, encodingScope);
                // isRequired drives both flags, so required parameters start active and optional
                // ones start inactive.
                boolean isRequired = IDataUtil.getBoolean(paramcursor, "isRequired");
                parameter.setRequired(isRequired);
                parameter.setActive(isRequired);
                parameter.setCustom(isCustom);
                parameter.setDocumentRef(documentRef);
                parameter.setFormatter(formatter);
                parameters.add(parameter);
                paramcursor.destroy();

            }
        }
        cursor.destroy();
    }

    public List<CustomParameter> getParameters(){
        // Returns the internal mutable list, not a copy.
        return parameters;
    }



    /***
     * Returns the user configured schema types of the "schemaObject" abstract definitions in the input context.
     * @return user configured schema types in a {@CustomDocType} list.
     */
    public List<CustomDocType> getInputCustomDocTypes(){

        return getCustomDocTypes("IN", false);
    }


    /***
     * Returns the user configured schema types of the "schemaObject" abstract definitions in the output context.
     * @return user configured schema types in a {@CustomDocType} list.
     */
    public List<CustomDocType> getOutputCustomDocTypes() {

        return getCustomDocTypes("OUT", false);
    }

    public List<CustomDocType> getInputCustomDocTypes(boolean excludeFixed) {
        return getCustomDocTypes("IN", excludeFixed);
    }

    public List<CustomDocType> getOutputCustomDocTypes(boolean excludeFixed) {
        return getCustomDocTypes("OUT", excludeFixed);
    }

    /**
     * Collects "schemaObject" definitions whose context matches, ignoring case. Only the first
     * entry of "type" is used, and a non-empty defaultValue becomes the user type. Example:
     * context "in", lookupType "SCHEMAOBJECT", type ["a","b"], path "p", asked with "IN", gives
     * CustomDocType("p","a").
     */
    protected List<CustomDocType> getCustomDocTypes(String context, boolean excludeFixed){
        List<CustomDocType> list = new ArrayList<>();
        if(this.abstractDefinitions!=null){
            for(IData def: this.abstractDefinitions){
                IDataCursor cursor = def.getCursor();
                String iContext = IDataUtil.getString(cursor,"context");
                String iLookupType = IDataUtil.getString(cursor, "lookupType");
                // isFixed is parsed from a string, so only "true" in any case counts as fixed.
                boolean isFixed = Boolean.parseBoolean(IDataUtil.getString(cursor, "isFixed"));
                if(iLookupType!=null && iLookupType.equalsIgnoreCase("schemaObject") && iContext!=null && iContext.equalsIgnoreCase(context)){
                    String path = IDataUtil.getString(cursor, "path");
                    String[] origType = IDataUtil.getStringArray(cursor, "type");
                    // && binds tighter than ||, so isFixed matters only when excludeFixed is true.
                    // A missing or empty type array always skips the entry.
                    if(origType==null || origType.length<1 || excludeFixed && isFixed){
                        cursor.destroy();
                        continue;
                    }
                    CustomDocType data = new CustomDocType(path,origType[0]);
                    String defaultValue = IDataUtil.getString(cursor, "defaultValue");
                    if(defaultValue!=null && !defaultValue.isEmpty())
                        data.setUserType(defaultValue);

                    list.add(data);
                }
                cursor.destroy();
            }
        }
        return list;
    }


    /**
     * This method returns the abstract definitions of an interaction that are of the given lookup type
     * and matching a given context.
     * @param type - the lookup type of the definitions to be retrieved
     * @param context - the context to filter the definitions
     * @return a list of matching definitions, or null if there are no abstract definitions
     */
    public  List<IData> getAbstractDefinitions(String type, String context) {

        // Returns null when there are no definitions at all, and an empty list when none match.
        // Both fields are compared ignoring case, and a null type or context matches nothing.
        if(this.abstractDefinitions!=null){
            List<IData> list = new ArrayList<>();
            for(IData def: this.abstractDefinitions){
                IDataCursor cursor = def.getCursor();
                String iContext = IDataUtil.getString(cursor,"context");
                String iLookupType = IDataUtil.getString(cursor, "lookupType");
                if(iLookupType!=null && iLookupType.equalsIgnoreCase(type) && iContext!=null && iContext.equalsIgnoreCase(context)){
                    list.add(def);
                }
                cursor.destroy();
            }
            return list;
        }
        return null;
    }


    /**
     * This method returns a list of {@DefinitionInfo} configurable elements for an interaction that are of the given type as specified by the enum.
     * @param type - the type of configured elements to be retrieved
     * @return a list of {@DefinitionInfo} element for the given parameters
     */
    public List<DefinitionInfo> getAbstractDefinitions(AbstractObjectTypeEnum type) {
        // type is dereferenced only when definitions exist. Matching rules belong to the enum.
        if(this.abstractDefinitions!=null){
            List<DefinitionInfo> list = new ArrayList<>();
            for(IData def: this.abstractDefinitions){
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
     * This method returns true, if the metadata contains a configurable element that has the
     * given lookupType, false otherwise.
     * @param type - lookup type of the abstract definition
     * @return false if not present, otherwise true
     */
    public boolean containsAbstractDefinitions(String type){
        // A null or empty type falls back to "any definition present". Lookup types are compared
        // ignoring case, and definitions without one never match.
        if(type!=null && !type.isEmpty()){
            boolean flag=false;
            if(this.abstractDefinitions!=null) {
                for (IData def : this.abstractDefinitions) {
                    String iLookupType = ValuesEmulator.getString(def, "lookupType");

                    if(type.equalsIgnoreCase(iLookupType)){
                        flag = true;
                        break;
                    }
                }
            }
            return flag;

        }else{
            return containsAbstractDefinitions();
        }
    }

    /**
     * This method returns true, if the metadata contains a configurable element that has the
     * given lookupType, false otherwise.
     * @param type - lookup type of the abstract definition
     * @return false if not present, otherwise true
     */
    public boolean containsAbstractDefinitions(AbstractObjectTypeEnum type){
        // A null enum uses the same fallback as a null string.
        if(type ==null){
            return  containsAbstractDefinitions();
        }

        boolean flag=false;
        if(this.abstractDefinitions!=null) {
            for (IData def : this.abstractDefinitions) {
                String iLookupType = ValuesEmulator.getString(def, "lookupType");

                if(type.matches(iLookupType)){
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }


    /**
     * Returns the configuration object of an interaction element.
     * If the element does not contain metadata information, an empty copy is returned.
     * @return the configuration object or the empty object if no metadata information is available.
     */
    @Override
    public InteractionConfiguration getConfiguration() {
        // Both constructors set the configuration, so a new object is returned only if a subclass
        // has cleared it. Otherwise the live instance is returned.
        if(this.configuration == null){
            return new InteractionConfiguration();
        }
        return configuration;
    }

    /**
     * Returns a  configured input/output/error handler for an interaction if configured.
     * @return a {@InteractionModelHandler} or null if unconfigured
     */
    public InteractionModelHandler getInteractionModelHandler(){
        return this.interactionModelHandler;
    }


}
