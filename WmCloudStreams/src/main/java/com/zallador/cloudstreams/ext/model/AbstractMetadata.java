package com.zallador.cloudstreams.ext.model;

import com.zallador.cloudstreams.ext.model.soap.AbstractDefinition;
import com.zallador.cloudstreams.ext.model.soap.Mappings;
import com.zallador.cloudstreams.ext.model.soap.Parameters;
import com.zallador.cloudstreams.ext.model.soap.Util;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/*
 * This is a base class which contains properties common to all metadata
 * classes. Extend it to create your own metadata class.
 */
public class AbstractMetadata {
    
    //A unique name to identify metadata object
    private String name;
    //This field could be used to display a user friendly name of the object
    private String displayName;
    //This field can be used to provide a better description of the object or the purpose it serves.
    private String description;
    //A unique type for the metadata object, that would help in object organization and object processing.
    private String type;
    //This class will contain a list of mappings which would be needed for
    //mapping of inputs/outputs from/to Cloud application and the generic struct.
    private Mappings[] mappings;
    private Parameters[] parameters;
    //This  field can be used to store definitions of multiple abstractions.
    private AbstractDefinition[] abstractDefinition;
        
    /**
     * Each array field is rebuilt from the value read here. If that value is null, the field
     * becomes null and drops any earlier array. The last argument differs by field: the current
     * value for displayName and description, null for the arrays, the literal "type" for type, and
     * none for name.
     */
    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        this.name = ValidationsUtil.getString(map, "name", "name");
        this.displayName = ValidationsUtil.getString(map, "displayName", "displayName", this.displayName);
        this.description = ValidationsUtil.getString(map, "description", "description", this.description);
        this.type = ValidationsUtil.getString(map, "type", "type", "type");
        
        // Elements are converted in order, and a ValidationException from any one element aborts
        // the whole call.
        this.mappings = getMappingsArray(
                (IData[])ValidationsUtil.getObject(map, "mappings", "mappings", IData[].class, null));
        this.parameters = getParametersArray(
                (IData[])ValidationsUtil.getObject(map, "parameters", "parameters", IData[].class, null));
        this.abstractDefinition = getAbstractDefinitionArray(
                (IData[])ValidationsUtil.getObject(map, "abstractDefinition", "abstractDefinition", IData[].class, null));
    }
    
    /**
     * Arrays are written back element by element as IData arrays. Null fields are passed to
     * Util.mapPut as null.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "name", this.name);
        Util.mapPut(map, "displayName", this.displayName);
        Util.mapPut(map, "description", this.description);
        Util.mapPut(map, "type", this.type);
        Util.mapPut(map, "mappings", getMappingsIData(this.mappings));
        Util.mapPut(map, "parameters", getParametersIData(this.parameters));
        Util.mapPut(map, "abstractDefinition", getAbstractDefinitionIData(this.abstractDefinition));
        return map.getIData();
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * A null input gives null, an empty input gives an empty array, and order is kept. Each entry
     * becomes a new Mappings filled through its own setIData.
     */
    public Mappings[] getMappingsArray(IData[] inputArray)throws ValidationException {
        if(inputArray!=null){
            int len = inputArray.length;
            Mappings[] mappingsArray = new Mappings[len];
            for (int i = 0; i < len; i++) {
                mappingsArray[i] = new Mappings();
                mappingsArray[i].setIData(inputArray[i]);
            }
            return mappingsArray;
        }
        return null;
    }
    /**
     * Inverse of getMappingsArray. Every element must be non-null, or getIData throws
     * NullPointerException.
     */
    public IData[] getMappingsIData(Mappings[] inputArray) {
        if(inputArray!=null){
            int len = inputArray.length;
            IData[] mappingsArray = new IData[len];
            for (int i = 0; i < len; i++) {
                mappingsArray[i] = inputArray[i].getIData();
            }
            return mappingsArray;
        }
        return null;
    }
    public Mappings[] getMappings() {
        return mappings;
    }
    public void setMappings(Mappings[] mappings) {
        this.mappings = mappings;
    }
    /**
     * Same contract as getMappingsArray, building new Parameters instances.
     */
    public Parameters[] getParametersArray(IData[] inputArray) throws ValidationException {
        if(inputArray!=null) {
            int len = inputArray.length;
            Parameters[] parametersArray = new Parameters[len];
            for (int i = 0; i < len; i++) {
                parametersArray[i] = new Parameters();
                parametersArray[i].setIData(inputArray[i]);
            }
            return parametersArray;
        }
        return null;
    }
    /**
     * Same contract as getMappingsIData. Elements must be non-null.
     */
    public IData[] getParametersIData(Parameters[] inputArray) {
        if(inputArray!=null) {
            int len = inputArray.length;
            IData[] parametersArray = new IData[len];
            for (int i = 0; i < len; i++) {
                parametersArray[i] = inputArray[i].getIData();
            }
            return parametersArray;
        }
        return null;
    }
    public Parameters[] getParameters() {
        return parameters;
    }
    public void setParameters(Parameters[] parameters) {
        this.parameters = parameters;
    }
    /**
     * Same contract as getMappingsArray, building new AbstractDefinition instances.
     */
    public AbstractDefinition[] getAbstractDefinitionArray(IData[] inputArray) throws ValidationException {
        if(inputArray!=null) {
            int len = inputArray.length;
            AbstractDefinition[] abstractDefinitionArray = new AbstractDefinition[len];
            for (int i = 0; i < len; i++) {
                abstractDefinitionArray[i] = new AbstractDefinition();
                abstractDefinitionArray[i].setIData(inputArray[i]);
            }
            return abstractDefinitionArray;
        }
        return null;
    }
    /**
     * Same contract as getMappingsIData. Elements must be non-null.
     */
    public IData[] getAbstractDefinitionIData(AbstractDefinition[] inputArray) {
        if(inputArray!=null) {
            int len = inputArray.length;
            IData[] abstractDefinitionArray= new IData[len];
            for (int i = 0; i < len; i++) {
                abstractDefinitionArray[i] = inputArray[i].getIData();
            }
            return abstractDefinitionArray;
        }
        return null;
    }
    public AbstractDefinition[] getAbstractDefinition() {
        return abstractDefinition;
    }
    public void setAbstractDefinition(AbstractDefinition[] abstractDefinition) {
        this.abstractDefinition = abstractDefinition;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    
}
