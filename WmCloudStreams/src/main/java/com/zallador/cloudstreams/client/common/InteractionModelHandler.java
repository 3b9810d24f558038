package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.flow.IDataWmPathProcessor;

/**
 * Holds the namespace name, type and references of an interaction model handler.
 *
 */
public class InteractionModelHandler {

    // Constants
    public static final String NS_NAME = "nsName";
    public static final String NS_TYPE = "type";

    // Members
    private String nsName = null;
    private String type = null;
    private IData [] refList = null;
    /**
     * This field is package-private and is filled only by setAsIData.
     */
    InteractionModelHandlerRef[] handlerRefArray = null;

    public String getNSName() {
        return nsName;
    }

    public void setNSName(String nsName) {
        this.nsName = nsName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public InteractionModelHandlerRef[] getRef() {
        return handlerRefArray;
    }

    /**
     * Utility method to set Interaction Handler using the IData
     *
     * @param input
     *            The Interaction Handler in IData format.
     */
    public void setAsIData(IData input) {

        IDataMap map = new IDataMap(input);
        nsName = map.getAsString(NS_NAME);
        type = map.getAsString(NS_TYPE);

        // The "references[]" path yields the references list as an IData array, or null when it is
        // absent.
        refList = (IData[]) IDataWmPathProcessor.getNode(input, "references[]");

        // The array is rebuilt only when a references list is present. Otherwise handlerRefArray
        // becomes null, as refList does.
        handlerRefArray = null;
        if (null !=  refList && refList.length >= 0) {
            // Builds one InteractionModelHandlerRef per reference, in the same order as the input.
            handlerRefArray = new InteractionModelHandlerRef[refList.length];
            int i = 0;
            for (IData refIData : refList) {
                InteractionModelHandlerRef interactionModelHandlerRef = new InteractionModelHandlerRef();
                interactionModelHandlerRef.setAsIData(refIData);
                handlerRefArray[i++] = interactionModelHandlerRef;
            }
        }
    }

    /**
     * Utility Method to get the Interaction Handler in the IData format.
     *
     * @return The Interaction Handler in IData format.
     */
    public IData getAsIData() {

        IData input = null;
        IDataMap map = new IDataMap();

        map.put(NS_NAME, nsName);
        map.put(NS_TYPE, type);

        // This writes the raw refList received by setAsIData, not handlerRefArray. References
        // appear here only after setAsIData was given some.
        if (null !=  refList && refList.length >= 0) {
            map.put("references",refList);
        }

        input = map.getIData();

        return input;
    }

}
