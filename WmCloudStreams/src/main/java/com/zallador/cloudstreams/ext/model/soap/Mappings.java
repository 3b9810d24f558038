/*
 * Holds one mapping entry (name, labels, required and fixed flags, a context string, and an
 * optional nested Source and Target) and converts it to and from an IData record. setIData reads
 * each key through ValidationsUtil and builds each nested object by calling that object's own
 * setIData. getIData writes the same keys back and asks each nested object for its own IData. The
 * isRequired and isFixed flags are kept as strings, not booleans.
 */
package com.zallador.cloudstreams.ext.model.soap;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

public class Mappings {

    private String name;
    private String displayName;
    private String description;
    /**
     * Stored and written back as text; nothing here parses it into a boolean, and the same holds
     * for isFixed.
     */
    private String isRequired;
    private String isFixed;
    private String context;
    private Source source;
    private Target target;

    /**
     * Every read can end in a ValidationException from ValidationsUtil. name and context use the
     * three-argument form. displayName, description, isRequired and isFixed pass their current
     * field value as the last argument.
     */
    public void setIData(IData pipeline) throws ValidationException {
        IDataMap map = new IDataMap(pipeline);
        name = ValidationsUtil.getString(map, "name", "name");
        displayName = ValidationsUtil.getString(map, "displayName", "displayName",
            this.displayName);
        description = ValidationsUtil.getString(map, "description", "description",
            this.description);
        isRequired = ValidationsUtil.getString(map, "isRequired", "isRequired",
            this.isRequired);
        isFixed = ValidationsUtil.getString(map, "isFixed", "isFixed", this.isFixed);
        context = ValidationsUtil.getString(map, "context", "context");
        // A Source is built only when this key yields an IData. Otherwise the field keeps whatever
        // it held before the call, so a reused instance can carry an earlier Source forward.
        IData tempData = (IData) ValidationsUtil.getObject(map, "source", "source", IData.class);
        if (tempData != null) {
            source = new Source();
            source.setIData(tempData);
        }

        // Target follows the same rule: an absent key leaves any existing Target in place.
        tempData = (IData) ValidationsUtil.getObject(map, "target", "target", IData.class);
        if (tempData != null) {
            target = new Target();
            target.setIData(tempData);
        }
    }

    /**
     * Builds a new IDataMap on each call, using the same key names that setIData reads, so the
     * result can be passed back into setIData.
     */
    public IData getIData() {
        IDataMap map = new IDataMap();
        Util.mapPut(map, "name", name);
        Util.mapPut(map, "displayName", displayName);
        Util.mapPut(map, "description", description);
        Util.mapPut(map, "isRequired", isRequired);
        Util.mapPut(map, "isFixed", isFixed);
        Util.mapPut(map, "context", context);

        // A nested object is converted through its own getIData. When it is absent, the null field
        // itself is handed to Util.mapPut under the same key.
        if (source != null) {
            Util.mapPut(map, "source", source.getIData());
        } else {
            Util.mapPut(map, "source", source);
        }

        if (target != null) {
            Util.mapPut(map, "target", target.getIData());
        } else {
            Util.mapPut(map, "target", target);
        }

        return map.getIData();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(String isRequired) {
        this.isRequired = isRequired;
    }

    public String getIsFixed() {
        return isFixed;
    }

    public void setIsFixed(String isFixed) {
        this.isFixed = isFixed;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

}
