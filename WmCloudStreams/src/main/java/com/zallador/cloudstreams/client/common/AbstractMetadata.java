/*
 * Keeps a raw IData descriptor and turns its "mappings" and "lookups" arrays into MappingsModel
 * and LookupModel objects, added after any models the caller passes in. A lookup for a target path
 * is found in two steps. The first mapping whose source map type is LOOKUP and whose name equals
 * the path is found, and its value is the key into the lookup map. Subclasses set name and
 * description themselves.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public abstract class AbstractMetadata implements Metadata{

    protected String name;
    protected String description;

    protected List<MappingsModel> mapModels;
    protected Map<String, LookupModel> lookupModels;
    protected IData fullMetadata;


    /**
     * Constructor for metadata objects.
     * @param metadata an IData object that will be kept internally
     */
    public AbstractMetadata(IData metadata) {
        this.fullMetadata = metadata;
    }
    /**
     * Constructor for metadata objects.
     * @param metadata an IData object that will be kept internally
     */
    protected AbstractMetadata(IData metadata, List<MappingsModel> mappingsModel, Map<String, LookupModel> lookupModels, MappingsModel.SOURCE sourceType) {
        this(metadata);
        // Both collections are copied, so the addAll and putAll below never change the caller's
        // list or map, and caller-supplied models come first in order.
        this.mapModels = mappingsModel==null? new ArrayList<>():new ArrayList<>(mappingsModel);
        this.lookupModels = lookupModels==null? new LinkedHashMap<>() : new LinkedHashMap<>(lookupModels);
        // The descriptor's lookups are put after the caller's, so a descriptor lookup with the
        // same name replaces the given one. These two calls need the collections built above,
        // which the no-argument constructor leaves null.
        this.initLookups(sourceType);
        this.initMappings(sourceType);
    }

    public AbstractMetadata() {
    }

    void initLookups(MappingsModel.SOURCE sourceType){
        this.lookupModels.putAll(getLookupModels(fullMetadata,sourceType));
    }


    Map<String, LookupModel> getLookupModels(IData input, MappingsModel.SOURCE sourceType){
        Map<String, LookupModel> lookupModelMap = new LinkedHashMap<>();
        IDataMap inputMap = new IDataMap(input);
        IData[] lookups = inputMap.getAsIDataArray("lookups");
        if(lookups!=null && lookups.length>0){
            for (IData iData:lookups ) {
                // Keyed by the lookup's name, so of two entries with the same name the later one
                // wins.
                lookupModelMap.put(ValuesEmulator.getString(iData,"name"), new LookupModel(iData,sourceType));
            }
        }
        return lookupModelMap;
    }



    void initMappings(MappingsModel.SOURCE sourceType){
        this.mapModels.addAll(getMappingsModels(fullMetadata, sourceType));
    }


    List<MappingsModel> getMappingsModels(IData input, MappingsModel.SOURCE source) {
        IDataMap inputMap = new IDataMap(input);
        IData[] mappingsData = inputMap.getAsIDataArray("mappings");
        List<MappingsModel> mappingsModelList = new ArrayList<>();
        if(mappingsData!=null && mappingsData.length>0){
            for (IData iData:mappingsData) {
                mappingsModelList.add(new MappingsModel(iData,source));
            }
        }
        return mappingsModelList;
    }

    @Override
    public List<MappingsModel> getMappingModels() {
        return Collections.unmodifiableList(this.mapModels);
    }

    @Override
    public Map<String, LookupModel> getLookupModelMap() {
        // Returns the live map, not a copy or an unmodifiable view as getMappingModels does.
        return lookupModels;
    }

    @Override
    public LookupModel getLookupModel(String targetPath, LookupModel.TargetType type) {
        Predicate<? super MappingsModel> predicate;
        if(type!=null){
             // Enum valueOf needs the exact constant name, so a target map type that names no
             // TargetType throws IllegalArgumentException here.
             predicate = m -> m.getSourceMapType().equalsIgnoreCase("LOOKUP") && m.getName().equals(targetPath) && LookupModel.TargetType.valueOf(m.getTargetMapType()).equals(type);
        }else{
             predicate = m -> m.getSourceMapType().equalsIgnoreCase("LOOKUP") && m.getName().equals(targetPath);
        }

        // findFirst follows list order, so a caller-supplied mapping wins over a descriptor
        // mapping for the same path.
        Optional<MappingsModel> mappingModel = mapModels.stream().filter(predicate).findFirst();

        if(mappingModel.isPresent()){
            // The mapping's value is the lookup name, and the result is null if no lookup has that
            // name.
            return lookupModels.get(mappingModel.get().getValue());
        }
        return null;
    }

    @Override
    public LookupModel getLookupModel(String lookupName) {
        return lookupModels.get(lookupName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public final IData toIData() {
        return this.fullMetadata;
    }

}
