package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Rest Response document type
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RESTResponseType"
)
public class RESTResponseType{

    /**
     * All fields are XML attributes. They are null when absent, and toIData writes only the
     * non-null ones, apart from name.
     */
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "code")
    protected String code;
    @XmlAttribute(name = "messageFormatterType")
    protected String messageFormatterType;
    @XmlAttribute(name = "builderType")
    protected String builderType;
    @XmlAttribute(name = "documentRef")
    protected String documentRef;
    @XmlAttribute(name = "excludeRoot")
    protected Boolean excludeRoot;
    @XmlAttribute(name = "dimension")
    protected Integer dimension;
    @XmlAttribute(name = "isErrorDocument")
    protected Boolean isErrorDocument;
     
    
    

    
    /**
     * Returns the dimension
     * 
     * @return dimension
     */
    public Integer getDimension() {
        return dimension;
    }
    /**
     * Sets the dimension
     * 
     * @param dimension
     */
    public void setDimension(Integer dimension) {
        this.dimension = dimension;
    }
    
    /**
     * Response Name
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets Response Name
     *
     * @param value Name
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Response code
     *
     * @return code
     */
    public String getCode() {
      return code;
    }

    /**
     * Sets the Response code
     *
     * @param value code
     */
    public void setCode(String value) {
        this.code = value;
    }
    
    /**
     * Returns the MessageFormatterType
     * 
     * @return the messageFormatterType
     */
    public String getMessageFormatterType() {
        return messageFormatterType;
    }
    /**
     * Sets the MessageFormatterType
     * 
     * @param value the messageFormatterType
     */
    public void setMessageFormatterType(String value) {
        this.messageFormatterType = value;
    }

    /**
     * Returns the Builder Type
     * 
     * @return the Builder Type
     */
    public String getBuilderType() {
        return builderType;
    }

    /**
     * Sets the Builder Type
     * 
     * @param value the Builder Type
     */
    public void setBuilderType(String value) {
        this.builderType = value;
    }

    /**
     * Returns the DocumentRef Name
     *
     * @return the DocumentRef Name
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * Sets the DocumentRef Name
     *
     * @param value the DocumentRef Name
     */
    public void setDocumentRef(String value) {
        this.documentRef = value;
    }

    /**
     * Returns if the root node is excluded
     *
     * @return true for excluded or false for not excluded
     */
    public boolean getExcludeRoot() {
    	
    	// An absent attribute reads as false, while toIData omits the key, so the two views differ
    	// for a missing value.
    	if(excludeRoot == null){
    		return false;
    	}
    	
        return excludeRoot;
    }

    /**
     * Sets if the root node is excluded
     *
     * @param excludeRoot true for excluded and false for not excluded
     */
    public void setExcludeRoot(Boolean excludeRoot) {
        this.excludeRoot = excludeRoot;
    }


    /**
     * The declared type is Boolean, but this getter never returns null because a missing attribute
     * becomes false.
     */
    public Boolean getIsErrorDocument() {
    	
		if(isErrorDocument == null){
			return false;
		}
		
    	return isErrorDocument;
    }
    
    public void setIsErrorDocument(Boolean isErrorDocument) {
		this.isErrorDocument = isErrorDocument;
    }
	

    /**
    * Returns the IData representation of the RestResponseType object
    */
    public IData toIData()
    {

    	IData idata = IDataFactory.create();
        IDataCursor cursor = idata.getCursor();
        // name is written even when null. Every later key depends on its field being set.
        cursor.insertAfter("name", name);
        
        // code is kept as a string, exactly as given in the attribute, and is not parsed as a
        // number here.
        if (code != null) {
        	cursor.insertAfter("code", code);
        }
        
        if (messageFormatterType != null) {
            cursor.insertAfter("messageFormatterType", messageFormatterType);
        }
        if (builderType != null) {
        	cursor.insertAfter("builderType", builderType);
        }
        if (documentRef != null) {
        	cursor.insertAfter("documentRef", documentRef);
           
        }
        if (excludeRoot != null) {
        	cursor.insertAfter("excludeRoot", excludeRoot.toString());
        }
      
        // Both numeric and boolean values are written as strings, so a dimension of 1 becomes "1"
        // and isErrorDocument becomes "true" or "false".
        if (dimension != null) {
    	    cursor.insertAfter("dimension", String.valueOf(dimension));
        }  
        
        if (isErrorDocument != null) {
    	    cursor.insertAfter("isErrorDocument", String.valueOf(isErrorDocument));
        }
         
        cursor.destroy();
        return idata;
    }
}
