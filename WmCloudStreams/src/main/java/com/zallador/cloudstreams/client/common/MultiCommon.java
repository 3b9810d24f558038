package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * This class represents a multi interaction and provides generic methods like get(),
 * up(), down(), add(), edit(), remove() etc for all the sub classes
 * 
 */
public class MultiCommon<T> implements ValuesCodable, IDataPortable, IDataCodable {

    /** properties IData key */
    protected static final String PROPERTIES = "properties";

    /** all properties names */
    private static final String ALLOW_OBJECT_LINK = "allowObjectLink";

    /** all properties names */
    private static final String INCLUDE_RECORD_NUMBERS = "includeRecordNumbers";

    /** all properties names */
    private static final String ALLOW_DUPLICATE = "allowDuplicate";

    /** all properties names */
    protected static final String RECORD_PREFIX = "recordPrefix";

    /** wrapper mapped to corresponding abstract object name */
    private HashMap<String, LinkedList<T>> wrapperMap = new HashMap<String, LinkedList<T>>();

    /** IData representation of the properties and the wrapper lists */
    private IDataMap multiObjectWrapperMap = new IDataMap();

    /**
     * properties of multi business object interaction
     */
    private IDataMap properties = new IDataMap();

    /**
     * Constructs a new interaction properties object.
     */
    public MultiCommon() {
        // Delegates to init(null), so the default InteractionConfiguration fills all four property
        // keys.
        this.init(null);
    }

    /**
     * Constructs a new interaction properties object.
     */
    public MultiCommon(InteractionConfiguration ic) {
        this.init(ic);
    }

    /**
     * Initialize the properties for multi objects interaction.
     */
    protected void init(InteractionConfiguration ic) {
        // A null configuration falls back to a default InteractionConfiguration, so
        // allowDuplicate, includeRecordNumbers, allowObjectLink and recordPrefix are always set
        // after construction.
        if (ic == null) {
            ic = new InteractionConfiguration();
        }

        properties.put(ALLOW_DUPLICATE, ic.isAllowDuplicate());
        properties.put(INCLUDE_RECORD_NUMBERS, ic.includeRecordNumbers());
        properties.put(ALLOW_OBJECT_LINK, ic.isAllowObjectLink());
        properties.put(RECORD_PREFIX, ic.getRecordPrefix());
    }

    /**
     * Sets the internal properties table
     */
    public void setProperties(
            IData propertiesIData) {
        // Replaces the whole table rather than merging. Keys that init() set but that are absent
        // from propertiesIData are no longer present afterwards.
        properties = new IDataMap(propertiesIData);
    }

    /**
     * Returns the internal properties table
     * 
     * @return IData
     */
    public IData getProperties() {

        if (properties == null) {
            return null;
        }
        return properties.getIData();
    }

    /**
     * @param abstractObjectName
     * @throws ValidationException
     */
    private void validateObjectName(
            String abstractObjectName)
                    throws ValidationException {

        // Null, empty and whitespace-only names are all rejected. The rejected name is still
        // passed into the message.
        if (StringUtil.isNullEmptyOrBlankString(abstractObjectName)) {
            String errorMessage = Messages.getString("0100.0006");
            errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
            throw new ValidationException(errorMessage);
        }
    }

    /**
     * @param wrapper
     * @throws ValidationException
     */
    private void validateWrapperObject(
            T wrapper)
                    throws ValidationException {

        // Anything that is not a BusinessObjectWrapper is rejected. This keeps the casts to
        // BusinessObjectWrapper in add(), remove(), up() and down() valid for entries stored
        // through add().
        if ((wrapper == null) || !(wrapper instanceof BusinessObjectWrapper)) {
            String errorMessage = Messages.getString("0100.0007");
            // The message gets the runtime class, or the literal text "null object" when wrapper
            // is null.
            errorMessage = MessageFormat.format(errorMessage, wrapper != null ? wrapper.getClass() : "null object");
            throw new ValidationException(errorMessage);
        }

    }

    /**
     * Adds a wrapper to the list of the given abstract object name.
     * 
     * @param abstractObjectName
     * @param index Index of wrapper where it should be placed, please set the value to
     *            -1 when there is not specific order is required.
     * @param wrapper A subclass of com.zallador.cloudstreams.client.common.InteractionWrapper
     *            or com.zallador.cloudstreams.client.common.BusinessObjectWrapper
     * 
     * @return Position of the wrapper at the list
     * 
     * @throws ValidationException
     */
    public int add(
            String abstractObjectName,
            int index,
            T wrapper)
                    throws ValidationException {

        // Both checks run before any state changes, so a rejected call leaves the wrapper and the
        // lists untouched.
        validateObjectName(abstractObjectName);

        validateWrapperObject(wrapper);

        BusinessObjectWrapper boWrap = (BusinessObjectWrapper) wrapper;

        // The recordPrefix property overwrites any prefix the wrapper already carried. Every
        // reference id built below starts with it.
        boWrap.setPrefix(properties.getAsString(RECORD_PREFIX));

        LinkedList<T> iwList = wrapperMap.get(abstractObjectName);
        BusinessObjectWrapper businessObjWrapper;
        if (iwList == null) {
            iwList = new LinkedList<T>();
            // First wrapper for this name. It always lands at position 0 and the index argument is
            // ignored. Its reference index becomes 1 (size 0 + 1), but only when record numbers
            // are on and no reference id is set.
            if (properties.getAsBoolean(INCLUDE_RECORD_NUMBERS) && StringUtil.isNullEmptyOrBlankString(boWrap.getReferenceId())) {
                boWrap.setReferenceIndex(iwList.size() + 1);
            }
            iwList.add(wrapper);
            wrapperMap.put(abstractObjectName, iwList);
            return iwList.size() - 1;
        } else {
            // contains() uses the wrappers' equals(). An equal wrapper already in the list is
            // rejected unless allowDuplicate is true.
            if (iwList.contains(wrapper) && !properties.getAsBoolean(ALLOW_DUPLICATE)) {
                String errorMessage = null;
                if (wrapper instanceof InteractionWrapper) {
                    errorMessage = Messages.getString("0100.0020");
                    InteractionWrapper boWrapper = (InteractionWrapper) wrapper;
                    errorMessage = MessageFormat.format(errorMessage, boWrapper.getInteractionName(), boWrapper.getBusinessObject().getDisplayName());
                } else if (wrapper instanceof BusinessObjectWrapper) {
                    errorMessage = Messages.getString("0100.0019");
                    errorMessage = MessageFormat.format(errorMessage, ((BusinessObjectWrapper) wrapper).getBusinessObject().getDisplayName());
                }
                throw new ValidationException(errorMessage);
            }
        }

        // -1 means append. A null, empty or blank reference id becomes prefix plus the 1-based
        // position, e.g. prefix "R" with 2 entries already present gives "R3".
        if (index == -1) {
            if ((StringUtil.isNullEmptyOrBlankString(boWrap.getReferenceId()))) {
                boWrap.setReferenceId(boWrap.getPrefix() + (iwList.size() + 1));
            }
            iwList.add(wrapper);
            return iwList.size() - 1;
        } else if (index > -1 && index <= iwList.size()) {
            if (boWrap.getReferenceId() == null) {
                boWrap.setReferenceId(boWrap.getPrefix() + (index + 1));
            }
            iwList.add(index, wrapper);
            // With record numbers on, every wrapper after the insert point is renumbered to its
            // new 1-based position. For example, inserting at 1 into [R1, R2] turns the former
            // second entry into R3.
            if (properties.getAsBoolean(INCLUDE_RECORD_NUMBERS)) {
                // Update the reference id and requires index values of the following wrappers.
                // Requires indexes pointing at or after the insert position are increased by 1.
                for (int i = index + 1; i < iwList.size(); i++) {
                    businessObjWrapper = (BusinessObjectWrapper) iwList.get(i);
                    businessObjWrapper.setReferenceId(boWrap.getPrefix() + (i + 1));
                    if (properties.getAsBoolean(ALLOW_OBJECT_LINK)) {
                        // Requires indexes are 1-based and -1 means no link. Links to the insert
                        // slot or later are shifted by one so they still name the same wrapper.
                        // Only wrappers after the insert point are adjusted.
                        if ((businessObjWrapper.getRequiresIndex() != -1) && (businessObjWrapper.getRequiresIndex() >= index + 1)) {
                            //
                            // Increase the requires index by 1
                            //
                            int revisedIndex = businessObjWrapper.getRequiresIndex() + 1;
                            businessObjWrapper.setRequiresIndex(revisedIndex);
                        }
                    }
                }
            }
        } else {
            String errorMessage = Messages.getString("0100.0008");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index));
            throw new ValidationException(errorMessage);
        }
        // For a positional insert the requested index is returned, which is also the new position.
        return index;
    }

    /**
     * Edit the wrapper of the given abstract object name at position index.
     * 
     * @param abstractObjectName
     * @param index position of the wrapper to edit (value of 0 means edit first
     *            element)
     * @param wrapper A subclass of com.zallador.cloudstreams.client.common.InteractionWrapper
     *            or com.zallador.cloudstreams.client.common.BusinessObjectWrapper
     * 
     * @throws ValidationException
     */
    public void edit(
            String abstractObjectName,
            int index,
            T wrapper)
                    throws ValidationException {

        //
        // Validate that a list exists for the abstract object name
        //
        LinkedList<T> iwList = wrapperMap.get(abstractObjectName);
        // edit() never creates a list; an unknown name is an error.
        if (iwList == null) {
            String errorMessage = Messages.getString("0100.0009");
            errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        // Valid range is 0 to size - 1.
        if ((index < 0) || (index > iwList.size() - 1)) {
            String errorMessage = Messages.getString("0100.0010");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index), abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        T interactionObj = iwList.get(index);
        // If the entry at index already equals wrapper, no error is raised, since editing an entry
        // to itself is allowed. An equal wrapper that does not match the edited entry is rejected
        // unless duplicates are allowed.
        if (iwList.contains(wrapper) && !properties.getAsBoolean(ALLOW_DUPLICATE)) {
            String errorMessage = null;
            //
            // Prefix the right error message depending upon the wrapper object type
            //
            if (wrapper instanceof InteractionWrapper) {
                InteractionWrapper interactionWrapper = (InteractionWrapper) interactionObj;
                if (!interactionWrapper.equals(wrapper)) {
                    //
                    // Updating a wrapper in the list
                    //
                    errorMessage = Messages.getString("0100.0022");
                    errorMessage = MessageFormat.format(errorMessage, interactionWrapper.getInteractionName(), interactionWrapper.getBusinessObject()
                            .getDisplayName(), ((InteractionWrapper) wrapper).getInteractionName(), ((InteractionWrapper) wrapper).getBusinessObject()
                            .getDisplayName());

                }
            } else if (wrapper instanceof BusinessObjectWrapper) {

                BusinessObjectWrapper boWrapper = (BusinessObjectWrapper) interactionObj;
                if (!boWrapper.equals(wrapper)) {
                    errorMessage = Messages.getString("0100.0021");
                    errorMessage = MessageFormat.format(errorMessage, (boWrapper).getBusinessObject().getDisplayName(),
                            ((BusinessObjectWrapper) wrapper).getBusinessObject().getDisplayName());
                }
            }
            if (errorMessage != null) {
                throw new ValidationException(errorMessage);
            }
        }
        // The stored object is kept and only its content fields are copied. Its identity,
        // reference id, requires index and reference index survive the edit.
        if (interactionObj != null) {

            //
            // Simply update the properties of the original wrapper object (else the requires index
            // and currentindex properties will be over written if we set the references directly.
            //
            if (interactionObj instanceof InteractionWrapper) {
                InteractionWrapper interactionWrapper = (InteractionWrapper) interactionObj;
                interactionWrapper.setInteractionName(((InteractionWrapper) wrapper).getInteractionName());
                interactionWrapper.setBusinessObjectNavigation(((InteractionWrapper) wrapper).getBusinessObjectNavigation());
                interactionWrapper.setBusinessObject(((InteractionWrapper) wrapper).getBusinessObject());
            } else if (interactionObj instanceof BusinessObjectWrapper) {
                BusinessObjectWrapper boWrapper = (BusinessObjectWrapper) interactionObj;
                boWrapper.setBusinessObjectNavigation(((BusinessObjectWrapper) wrapper).getBusinessObjectNavigation());
                boWrapper.setBusinessObject(((BusinessObjectWrapper) wrapper).getBusinessObject());
            }

        } else {
            // Reached only when a null is stored at index.
            String errorMessage = Messages.getString("0100.0011");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index), abstractObjectName);
            throw new ValidationException(errorMessage);
        }
    }

    /**
     * Remove an element at position index from the list of the given abstract object name.
     * 
     * @param abstractObjectName
     * @param index
     * @return the removed wrapper
     * 
     * @throws ValidationException
     */
    public T remove(
            String abstractObjectName,
            int index)
                    throws ValidationException {

        //
        // Validate that a list exists for the abstract object name
        //

        LinkedList<T> iwList = wrapperMap.get(abstractObjectName);
        // An unknown name is an error; remove() never creates a list.
        if (iwList == null) {
            String errorMessage = Messages.getString("0100.0012");
            errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
            throw new ValidationException(errorMessage);
        }
        // Valid range is 0 to size - 1.
        if ((index < 0) || (index > iwList.size() - 1)) {
            String errorMessage = Messages.getString("0100.0013");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index), abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        //
        // Before removing the object, remove the links to it from the other objects
        //
        T interactionObjTmp = iwList.get(index);
        // Links to the removed entry are cleared before it leaves the list. Every entry whose
        // requires matches its reference id (ignoring case) gets requires set to null. A blank
        // reference id clears nothing.
        if (interactionObjTmp != null) {
            if (interactionObjTmp instanceof BusinessObjectWrapper) {
                String referenceId = ((BusinessObjectWrapper) interactionObjTmp).getReferenceId();

                Iterator<T> iterator = iwList.iterator();

                while (iterator.hasNext()) {
                    BusinessObjectWrapper obj = (BusinessObjectWrapper) iterator.next();
                    if (!StringUtil.isNullEmptyOrBlankString(referenceId)) {
                        if (referenceId.equalsIgnoreCase(obj.getRequires())) {
                            obj.setRequires(null);
                        }
                    }
                }
            }
        }

        // LinkedList.remove(int) returns the element. It is null only if a null was stored there.
        T interactionObj = iwList.remove(index);

        if (interactionObj == null) {
            String errorMessage = Messages.getString("0100.0014");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index), abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        // Update the reference index of all the objects below the removed one
        for (int i = index; i < iwList.size(); i++) {

            // Each entry after the removed one gets its new 1-based position as reference index.
            // For example, removing position 1 from four entries gives the two entries that follow
            // reference indexes 2 and 3.
            BusinessObjectWrapper t = (BusinessObjectWrapper) iwList.get(i);
            t.setReferenceIndex(i + 1);
            // Subtract the index for requires index ...
            if ((t.getRequiresIndex() != -1) && (t.getRequiresIndex() >= index + 1)) {
                //
                // Substract the requires index by 1
                //
                int revisedIndex = t.getRequiresIndex() - 1;
                // Links at or beyond the removed slot (1-based index + 1) move down by one,
                // including a link that named the removed entry itself. Entries before the removed
                // one are not adjusted.
                t.setRequiresIndex(revisedIndex);
            }
        }
        return interactionObj;
    }

    /**
     * Move up element at position index in the list of the given abstract object name.
     * 
     * @param abstractObjectName
     * @param index
     * @return index
     * 
     * @throws ValidationException
     */
    public int up(
            String abstractObjectName,
            int index)
                    throws ValidationException {

        LinkedList<T> list = wrapperMap.get(abstractObjectName);
        if (null == list) {
            String errorMessage = Messages.getString("0100.0015");
            errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        // index must be 1 to size - 1; the first entry cannot move up.
        if ((index < 1) || (index > (list.size() - 1))) {
            String errorMessage = Messages.getString("0100.0016");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index), abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        BusinessObjectWrapper t1 = (BusinessObjectWrapper) list.get(index);
        BusinessObjectWrapper t2 = (BusinessObjectWrapper) list.get(index - 1);
        String referenceId1 = t1.getReferenceId();
        String referenceId2 = t2.getReferenceId();

        // Reference ids are exchanged before the swap, so each id stays with its position, not
        // with its wrapper.
        t1.setReferenceId(referenceId2);
        t2.setReferenceId(referenceId1);

        // A requires index equal to index (1-based) names the predecessor that t1 is about to
        // pass, so that link is dropped.
        if ((t1.getRequiresIndex() != -1) && (t1.getRequiresIndex() == index)) {
            //
            // Reset the requires index relationship
            //
            t1.setRequires(null);
        }

        Collections.swap(list, index, index - 1);

        // Must run after the swap, because it reads the list in its new order.
        reOrderForUp(abstractObjectName, index);
        return index;

    }

    /**
     * @param abstractObjectName
     * @param index
     */
    private void reOrderForDown(
            String abstractObjectName,
            int index) {

        LinkedList<T> linkedList = wrapperMap.get(abstractObjectName);

        // down() swapped 1-based positions index + 1 and index + 2. Only entries after both are
        // scanned, and links to one of those positions are switched to the other so they follow
        // the moved wrappers. For example, with index 0, a link to 1 becomes 2.
        for (int i = index + 2; i < linkedList.size(); i++) {

            //
            // process next objects
            //
            BusinessObjectWrapper obj = (BusinessObjectWrapper) linkedList.get(i);
            int requiresIndex = obj.getRequiresIndex();
            if (requiresIndex != -1) {
                //
                // Link exists
                //
                if (requiresIndex == (index + 1)) {
                    //
                    // Update the requires index by 1
                    //
                    obj.setRequiresIndex(index + 2);
                } else if (requiresIndex == (index + 2)) {
                    //
                    // Update the requires index by -1
                    obj.setRequiresIndex(index + 1);
                }
            }
        }

    }

    /**
     * @param abstractObjectName
     * @param index
     */
    private void reOrderForUp(
            String abstractObjectName,
            int index) {

        LinkedList<T> linkedList = wrapperMap.get(abstractObjectName);

        // up() swapped 1-based positions index and index + 1. Entries after them have links to one
        // switched to the other, e.g. with index 2, a link to 2 becomes 3.
        for (int i = index + 1; i < linkedList.size(); i++) {

            BusinessObjectWrapper obj = (BusinessObjectWrapper) linkedList.get(i);
            int requiresIndex = obj.getRequiresIndex();

            if (requiresIndex != -1) {

                if (requiresIndex == index) {
                    //
                    // Update the requires index to +1
                    //
                    obj.setRequiresIndex(index + 1);
                } else if (requiresIndex == (index + 1)) {
                    //
                    // Update the requires index by -1
                    //
                    obj.setRequiresIndex(index);
                }
            }
        }

    }

    /**
     * Move down element at position index in the list of the given abstract object name.
     * 
     * @param abstractObjectName
     * @param index
     * @return index
     * 
     * @throws ValidationException
     */
    public int down(
            String abstractObjectName,
            int index)
                    throws ValidationException {

        LinkedList<T> list = wrapperMap.get(abstractObjectName);
        if (null == list) {
            String errorMessage = Messages.getString("0100.0017");
            errorMessage = MessageFormat.format(errorMessage, abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        // index must be 0 to size - 2; the last entry cannot move down.
        if ((index < 0) || (index >= (list.size() - 1))) {
            String errorMessage = Messages.getString("0100.0018");
            errorMessage = MessageFormat.format(errorMessage, Integer.valueOf(index), abstractObjectName);
            throw new ValidationException(errorMessage);
        }

        BusinessObjectWrapper t1 = (BusinessObjectWrapper) list.get(index);
        BusinessObjectWrapper t2 = (BusinessObjectWrapper) list.get(index + 1);
        String referenceId1 = t1.getReferenceId();
        String referenceId2 = t2.getReferenceId();

        t1.setReferenceId(referenceId2);
        t2.setReferenceId(referenceId1);

        // A requires index equal to index + 1 (1-based) names t1, which t2 is about to pass, so
        // that link is dropped.
        if ((t2.getRequiresIndex() != -1) && (t2.getRequiresIndex() == index + 1)) {
            //
            // Reset the requires index relationship
            //
            t2.setRequires(null);
        }
        Collections.swap(list, index, index + 1);

        reOrderForDown(abstractObjectName, index);

        return index;

    }

    /**
     * 
     * 
     * @param abstractObjectName
     * @return LinkedList of subclass of com.zallador.cloudstreams.client.common.InteractionWrapper
     *         or com.zallador.cloudstreams.client.common.BusinessObjectWrapper
     */
    public LinkedList<T> getList(
            String abstractObjectName) {

        // Returns the list held in the map itself, or null for an unknown name. Changes made
        // through it bypass add()'s checks.
        return wrapperMap.get(abstractObjectName);
    }

    /**
     * 
     * @return Set of the abstract object names that have wrappers
     */
    public Set<String> getAbstractObjectNames() {

        // The key set of the HashMap, so iteration order is unspecified.
        return wrapperMap.keySet();
    }

    /**
     * Returns the multi business object interaction as an IData object
     * 
     * @return IData
     */
    @Override
    public IData getIData() {

        return getAsData();
    }

    /**
     * Returns the multi business object interaction as an IData object
     * 
     * @return IData
     */
    public IData getAsData() {

        if (properties != null) {
            // The same map instance is filled on every call. properties and each current name's
            // entry are written again each time.
            multiObjectWrapperMap.put(PROPERTIES, properties.getIData());
        }

        Set<String> abstractObjectSet = wrapperMap.keySet();

        for (String abstractObject : abstractObjectSet) {
            LinkedList<T> wrapperList = wrapperMap.get(abstractObject);
            IData[] interactionWrapperValues = null;
            if (wrapperList != null) {
                interactionWrapperValues = new IData[wrapperList.size()];
                for (int i = 0; i < wrapperList.size(); i++) {
                    try {
                        // Every wrapper must also implement IDataCodable. The deep clone keeps
                        // later changes to the returned IData away from the wrappers. An
                        // IOException is rethrown unchecked.
                        interactionWrapperValues[i] = IDataUtil.deepClone(((IDataCodable) wrapperList.get(i)).getIData());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // A null list is stored as a null array under its name.
            multiObjectWrapperMap.put(abstractObject, interactionWrapperValues);
        }

        return multiObjectWrapperMap.getIData();

    }

    /**
     * Sets the multi business object interaction from an IData object
     * 
     * @param data
     */
    public void setFromData(
            IData data) {

        // In this class setIData does nothing, so this only has an effect in subclasses.
        setIData(data);
    }

    /**
     * Sets the multi business object interaction from an IData object; does nothing here,
     * subclasses override it.
     * 
     * @param data
     */
    @Override
    public void setIData(
            IData data) {
    }

    @Override
    public Values getValues() {

        IData data = getIData();
        return Values.use(data);
    }

    @Override
    public void setValues(
            Values values) {

        // A null argument is ignored and leaves the state unchanged.
        if (values == null) {
            return;
        }
        IData data = values.getIData();
        setIData(data);
    }

    /**
     * This interaction is empty if no abstract objects have been added.
     * 
     */
    public boolean isEmpty() {

        // A name stays mapped after its last wrapper is removed, so once anything has been added
        // this stays false.
        return wrapperMap.size() > 0 ? false : true;
    }

}
