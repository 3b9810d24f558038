/*
 * Holds REST operation metadata and converts it to and from IData documents, on top of the keys
 * handled by AbstractMetadata. setIData first lets the superclass read its part of the pipeline,
 * then builds a Request, an array of Response objects, and the method, path and auth strings.
 * getIData reverses this, starting from the superclass document. The array helpers convert element
 * by element between IData arrays and model arrays, keeping length and order and turning null into
 * null.
 */
package com.zallador.cloudstreams.ext.model.rest;

import com.zallador.cloudstreams.ext.model.AbstractMetadata;
import com.zallador.cloudstreams.ext.model.soap.AbstractDefinition;
import com.zallador.cloudstreams.ext.model.soap.Mappings;
import com.zallador.cloudstreams.ext.model.soap.Parameters;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;

/**
 * This class represents the structure of the REST metadata.
 */
public class Metadata extends AbstractMetadata {

    private Request request;

    private Response[] response;

    private String method;

    /**
     * Read with its current value as the default, so a later setIData without a path key keeps the
     * old path; auth is defaulted the same way.
     */
    private String path;

    private String auth;

    @Override
    public void setIData(IData pipeline) throws ValidationException {
        // The superclass reads its own keys first; getIData mirrors this by starting from
        // super.getIData().
        super.setIData(pipeline);

        IDataMap map = new IDataMap(pipeline);

        //request
        IData tempData = (IData) ValidationsUtil.getObject(map, "request", "request", IData.class, null);
        // The null default makes request optional: a present document replaces the field with a
        // freshly parsed Request, while an absent one leaves any earlier Request in place.
        if (tempData != null) {
            request = new Request();
            request.setIData(tempData);
        }

        //responses
        IData[] responsesData = (IData[]) ValidationsUtil.getObject(map, "responses", "response", IData[].class, null);
        // responses is tried first with a null default, and response is read, with no default,
        // only when responses is missing. Feeding getIData's output back in takes this second
        // path, because getIData writes the array under response.
        if (responsesData == null) {
            responsesData = (IData[]) ValidationsUtil.getObject(map, "response", "response", IData[].class);
        }
        // A null array stays null; otherwise each element becomes a Response, and a
        // ValidationException from any element aborts the whole call.
        this.response = this.getResponsesArray(responsesData);

        //method
        this.method = ValidationsUtil.getString(map, "method", "method");
        // Example: PATCH is in this list of six names, and any value outside it fails the check on
        // the next line.
        String[] pickList = { "GET", "POST", "PUT", "DELETE", "PATCH", "HEAD" };
        ValidationsUtil.validateStringExistsInList("method", "method", method, pickList);

        //path
        this.path = ValidationsUtil.getString(map, "path", "path", this.path);

        //auth
        this.auth = ValidationsUtil.getString(map, "auth", "auth", this.auth);

    }

    @Override
    public IData getIData() {

        // The REST keys are added to the superclass document rather than to an empty one.
        IDataMap map = new IDataMap(super.getIData());

        // A missing request is still put under the request key, with null as the value, rather
        // than being skipped.
        if (request != null) {
            map.put("request", request.getIData());
        } else {
            map.put("request", request);
        }

        // Written under response, not responses, which is why setIData falls back to reading
        // response.
        map.put("response", this.getResponsesIData(response));

        map.put("method", this.method);

        map.put("path", this.path);

        map.put("auth", this.auth);

        return map.getIData();
    }

    /**
     * Builds one Mappings per document in the same order; null input gives null, an empty array
     * gives an empty array, and a ValidationException from any element propagates and discards the
     * partly filled array.
     */
    @Override
    public Mappings[] getMappingsArray(IData[] inputArray) throws ValidationException {

        if (inputArray != null) {
            int len = inputArray.length;
            Mappings[] mappingsArray = new Mappings[len];

            for (int i = 0; i < len; i++) {
                mappingsArray[i] = new Mappings();
                mappingsArray[i].setIData(inputArray[i]);
            }
            return mappingsArray;

        } else
            return null;
    }

    /**
     * Asks each Mappings for its IData, so every element must be non-null; a null array returns
     * null.
     */
    @Override
    public IData[] getMappingsIData(Mappings[] inputArray) {

        if (inputArray != null) {
            int len = inputArray.length;
            IData[] mappingsArray = new IData[len];

            for (int i = 0; i < len; i++) {
                mappingsArray[i] = inputArray[i].getIData();
            }
            return mappingsArray;
        } else
            return null;
    }

    /**
     * Same element-by-element conversion as getMappingsArray, for Parameters.
     */
    @Override
    public Parameters[] getParametersArray(IData[] inputArray) throws ValidationException {

        if (inputArray != null) {
            int len = inputArray.length;
            Parameters[] parametersArray = new Parameters[len];

            for (int i = 0; i < len; i++) {
                parametersArray[i] = new Parameters();
                parametersArray[i].setIData(inputArray[i]);
            }
            return parametersArray;
        } else
            return null;
    }

    /**
     * Same as getMappingsIData, for Parameters; elements must be non-null.
     */
    @Override
    public IData[] getParametersIData(Parameters[] inputArray) {

        if (inputArray != null) {
            int len = inputArray.length;
            IData[] parametersArray = new IData[len];

            for (int i = 0; i < len; i++) {
                parametersArray[i] = inputArray[i].getIData();
            }
            return parametersArray;
        } else
            return null;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * Example: two response documents give a two-element Response array in the same order, each
     * parsed by Response.setIData.
     */
    public Response[] getResponsesArray(IData[] inputArray) throws ValidationException {

        if (inputArray != null) {
            int len = inputArray.length;
            Response[] responsesArray = new Response[len];

            for (int i = 0; i < len; i++) {
                responsesArray[i] = new Response();
                responsesArray[i].setIData(inputArray[i]);
            }
            return responsesArray;
        } else
            return null;
    }

    /**
     * Used by getIData; every element must be non-null because getIData is called on it.
     */
    public IData[] getResponsesIData(Response[] inputArray) {

        if (inputArray != null) {
            int len = inputArray.length;
            IData[] responsesArray = new IData[len];

            for (int i = 0; i < len; i++) {
                responsesArray[i] = inputArray[i].getIData();
            }
            return responsesArray;
        } else
            return null;
    }

    /**
     * Returns the stored array itself, so changes to its elements show up in later getIData
     * output.
     */
    public Response[] getResponses() {
        return response;
    }

    public void setResponses(Response[] responses) {
        this.response = responses;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    /**
     * One AbstractDefinition per document, in order, with null mapped to null.
     */
    @Override public AbstractDefinition[] getAbstractDefinitionArray(IData[] inputArray) throws ValidationException {

        if (inputArray != null) {
            int len = inputArray.length;
            AbstractDefinition[] abstractDefinitionArray = new AbstractDefinition[len];

            for (int i = 0; i < len; i++) {
                abstractDefinitionArray[i] = new AbstractDefinition();
                abstractDefinitionArray[i].setIData(inputArray[i]);
            }
            return abstractDefinitionArray;
        } else
            return null;
    }

    @Override public IData[] getAbstractDefinitionIData(AbstractDefinition[] inputArray) {

        if (inputArray != null) {
            int len = inputArray.length;
            IData[] abstractDefinitionArray = new IData[len];

            for (int i = 0; i < len; i++) {
                abstractDefinitionArray[i] = inputArray[i].getIData();
            }
            return abstractDefinitionArray;
        } else
            return null;
    }
}
