package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

/**
 * Business object wrapper that also carries the name of an interaction.
 *
 */
public class InteractionWrapper extends BusinessObjectWrapper implements ValuesCodable, IDataPortable,IDataCodable {

    private static final String INTERACTION_NAME = "interactionName";
    private String interactionName = null;

    public InteractionWrapper(String prefix){
        super(prefix);
    }

    /**
     * Get a map of the members of this object as IData
     *
     * @return The map consisting of this instance as input.
     */
    @Override
    public IData getIData() {
        // Starts from the base wrapper's map and adds the interaction name on top of it.
        IDataMap map = new IDataMap(super.getInternalIData());
        map.put(INTERACTION_NAME, interactionName);
        return map.getIData();
    }

    /**
     * Fill up this instance from an IData node.
     *
     * @param pipeline
     *            Contains data for fill up
     */
    @Override
    public void setIData(IData pipeline) {
        // The base fields are read first, then the interaction name is read from the same
        // pipeline.
        super.setIData(pipeline);
        IDataMap map = new IDataMap(pipeline);
        interactionName = map.getAsString(INTERACTION_NAME);

    }

    /**
     * Represent the interaction wrapper as IData
     *
     * @return The IData representation of this interaction wrapper.
     */
    @Override
    public IData getAsData() {
        return getIData();
    }

    /**
     * Unmarshall the interaction wrapper from IData
     *
     * @param data
     *            The IData object
     */
    @Override
    public void setFromData(IData data) {
        setIData(data);
    }

    @Override
    public Values getValues(){
        IData data = getIData();
        return Values.use(data);
    }

    @Override
    public void setValues(Values values) {
        if(values == null)
            return;
        IData data = values.getIData();
        setIData(data);
    }

    public String getInteractionName() {
        return interactionName;
    }

    public void setInteractionName(String interactionName) {
        this.interactionName = interactionName;
    }

    /**
     * Overrides the default Object.equals
     * @param object
     *            The object with which equality is checked.
     * @return returns true if and only if the attributes of instance and
     *         the object are exactly equal
     */
    @Override
    public boolean equals(Object object) {
        // Requires the exact class, so instances of any subclass are never equal to an
        // InteractionWrapper.
        if(object == null || (object.getClass() != InteractionWrapper.class))
           return false;
        InteractionWrapper tmpBOWrapper = (InteractionWrapper) object;
        BusinessObject tmpBO = tmpBOWrapper.getBusinessObject();
        // When the other wrapper has no business object, this wrapper must have none either,
        // and only the interaction names are compared.
        if(tmpBO==null)
            return getBusinessObject()==null && equalsInteractionName(tmpBOWrapper.getInteractionName());
        // The interaction name, the business object name and display name, and the navigation must
        // all match.
        if(equalsInteractionName(tmpBOWrapper.getInteractionName()) && equalsBOName(tmpBO.getName()) && equalsBODisplayName(tmpBO.getDisplayName()) && equalsBusinessObjectNavigation(tmpBOWrapper.getBusinessObjectNavigation())){
                return true;
            }
            return false;
    }

    /**
     * Overrides the default Object.hashCode
     * @return The hash value of this wrapper.
     */
    @Override
    public int hashCode() {
        // The class hash is only the seed. A non-null interactionName replaces it rather than
        // adding to it.
        int hashcode = InteractionWrapper.class.hashCode();
        if(interactionName!=null)
            hashcode = interactionName.hashCode();
        if(getBusinessObject() != null){
            // The business object name must be non-null here, or hashing throws.
            hashcode += getBusinessObject().getName().hashCode();
            if(getBusinessObject().getDisplayName() != null)
                hashcode += getBusinessObject().getDisplayName().hashCode();
        }
        if(getBusinessObjectNavigation() !=null)
            hashcode += getBusinessObjectNavigation().getPath().hashCode();
        return hashcode;
    }

    /**
     * A null name on this side matches only another null name.
     */
    private boolean equalsInteractionName(String interactionName) {
        if(this.interactionName==null)
            return interactionName==null;
        if(this.interactionName!=null && this.interactionName.equals(interactionName))
            return true;
        return false;
    }
}
