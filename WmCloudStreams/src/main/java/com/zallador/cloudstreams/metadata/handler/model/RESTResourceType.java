package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Resource type
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RESTResourceType"
, propOrder = {
   
    "request",
    "responses"
})
public class RESTResourceType extends InteractionType {

    // request is optional, so the nested request key appears in toIData only when a request
    // element was present.
    @XmlElement(required = false)
    protected RESTRequestType request;
    @XmlElementWrapper(name = "responses")
    @XmlElement(name = "response", required = true)
    protected List<RESTResponseType> responses;
    // method is marked required for XML binding, yet toIData still checks for null because a
    // setter can clear it.
    @XmlAttribute(name = "method", required = true)
    protected String method;
    @XmlAttribute(name = "path")
    protected String path;
    @XmlAttribute(name = "auth")
    protected String auth;

    /**
     * Returns request type for this rest resource
     * @return Returns the restRequest type
     */
    public RESTRequestType getRequest() {
        return request;
    }
    /**
     * Sets request type for this rest resource
     * @param value restRequestType
     */
    public void setRequest(RESTRequestType value) {
        this.request = value;
    }

    /**
     * RestResource responses. It returns set of RestResponse type
     *
     * @return Responses
     */
    public List<RESTResponseType> getResponse() {
        // The list is created on first access, so this never returns null and callers can add to
        // it directly. setResponses(null) undoes that until the next call.
        if (responses == null) {
            responses = new ArrayList<RESTResponseType>();
        }
        return this.responses;
    }
    
    // This is an alias for getResponse, so both names return the same list instance.
    public List<RESTResponseType> getResponses() {
    	return getResponse();
    }
    
    /**
     * Set the RestResponse objects for Resource
     *
     * @param value List
     */
    public void setResponses(List<RESTResponseType> value) {
        this.responses = value;
    }
    /**
     * Returns the method type
     * 
     * @return method
     */
    public String getMethod() {
        return method;
    }
    /**
     * Sets the method type
     * @param value method type
     */
    public void setMethod(String value) {
        this.method = value;
    }
    /**
     * Returns the URL value set for the rest resource
     * @return URL
     */
    public String getPath() {
        return path;
    }
    /**
     * Sets the URL value for the rest resource
     * @param value URL
     */
    public void setPath(String value) {
        this.path = value;
    }
    /**
     * Returns the authentication type set for the rest resource
     * @return authentication type
     */
    public String getAuth() {
        return auth;
    }
    /**
     * Sets the authentication type for the rest resource
     * @param value authentication type
     */
    public void setAuth(String value) {
        this.auth = value;
    }
    
    
    /**
     * Returns the responses as IData
     * @return responses as IData
     */   
    
    private IData[] responsesIData() {
      // Only reached when responses is non-null and non-empty. Indexing keeps the array in the
      // same order as the list.
      IData[] responseIData = new IData[responses.size()];  
      for(int i = 0;i < responseIData.length;i++)
      {
        responseIData[i] = responses.get(i).toIData();
      }
      return responseIData;
     }
    
    /**
    * Returns the IData representation of the RestResourceType object
    */
    @Override
    public IData toIData()
    {
    	
    	// Starts from the map built by the parent type and adds the REST-specific keys to it. The
    	// parent's keys are therefore kept.
    	IData idata = super.toIData();
        IDataCursor cursor = idata.getCursor();
        
        if (request != null)
        {
        	cursor.insertAfter("request", request.toIData());
        }
         
        // An empty responses list is skipped, so there is no responses key rather than an empty
        // array.
        if (responses != null && responses.size() > 0)
     {
     	cursor.insertAfter("responses", responsesIData());
     }
     if (method != null) {
     	cursor.insertAfter("method", method);
     }
     if (path != null) {
     	cursor.insertAfter("path", path);
     }
     if (auth != null) {
     	cursor.insertAfter("auth", auth);
     }
     
     
     cursor.destroy();
     return idata;
    }
    
}
