/*
 * Holds one business object definition: its name, display name, path, type, attributes, business
 * parameters and custom business parameters. setIData fills these fields from a document keyed
 * "boName", "boDisplayName", "boPath", "boType", "boAttributes", "businessParams" and
 * "customBusinessParams". getIData writes the same keys back. The Values and legacy data methods
 * both route through that pair. getFieldList flattens the parameter tree into dotted field paths.
 * getAsNSRecord and getFields expose the parameters as a namespace record and as field metadata.
 * equals compares the serialized documents.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.ext.Parameterizable;
import com.zallador.cloudstreams.client.controller.SignatureHelper;
import com.zallador.cloudstreams.client.custom.api.BusinessObjectFieldMetadata;
import com.zallador.cloudstreams.client.custom.api.BusinessObjectMetadata;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Business object definition with its parameters, custom parameters and attributes.
 */
public class BusinessObject implements ValuesCodable,
		IDataPortable, IDataCodable, Parameterizable, BusinessObjectMetadata {

    private String businessObjectName;

    private String businessObjDisplayName;

    /**
     * Top-level parameters. A parameter with a relationship and child records is a nested object,
     * which getFieldList walks recursively.
     */
    private List<BusinessParameterData> parameters;
    
    /**
     * Custom parameters are only copied to and from IData. No other method in this class reads
     * them.
     */
    private List<CustomBusinessParameterData> customParameters;
    
    private String businessObjectPath;
    
    private String businessObjectType;
    
    private List<BusinessObjectAttribute> businessObjectAttributes;
    
    /**
     * Constructor
     */
    public BusinessObject() {

    }

    /**
     * Constructor
     * 
     * @param name
     *            name of Business Object
     * @param params
     *            list of BusinessObjectParams
     */
    public BusinessObject(final String name, final List<BusinessParameterData> params) {
        this.businessObjectName = name;
        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show up in this object.
        setParameters(params);
    }

    /**
     * to set name of Business Object
     * @param name
     */
    public void setBusinessObjectName(final String name) {
        this.businessObjectName = name;
    }

    /**
     * to get name of Business Object
     * @return businessObjectName
     */
    public String getBusinessObjectName() {
        return businessObjectName;
    }

    /**
     * to set params
     * @param parameters
     */
    public void setParameters(final List<BusinessParameterData> parameters) {
        this.parameters = parameters;
    }

    /**
     * to get params
     * @return parameters
     */
    public List<BusinessParameterData> getParameters() {
        // Returns the internal list itself, or null if neither a constructor nor setIData has set
        // it.
        return parameters;
    }

    
    public String getBusinessObjDisplayName() {
        return businessObjDisplayName;
    }

    public void setBusinessObjDisplayName(String businessObjDisplayName) {
        this.businessObjDisplayName = businessObjDisplayName;
    }

    public List<BusinessObjectAttribute> getBusinessObjectAttributes() {
        return businessObjectAttributes;
    }

    public void setBusinessObjectAttributes(List<BusinessObjectAttribute> businessObjectAttributes) {
        this.businessObjectAttributes = businessObjectAttributes;
    }
    
    
    @Deprecated
    @Override
    public IData getAsData() {
        // Delegates to getIData, so the legacy and current forms always carry the same keys.
        return getIData();
    }

    @Deprecated
    @Override
    public void setFromData(final IData data) {
        setIData(data);
    }

    @Override
    public void setValues(final Values vals) {

        // A null Values is ignored and leaves every field unchanged.
        if (vals == null) {
            return;
        }

        final IData data = vals.getIData();
        setIData(data);
    }

    @Override
    public Values getValues() {

        final IData data = getIData();
        // Wraps a freshly built document, so changes to the returned Values do not reach this
        // object.
        return Values.use(data);
    }

    @Override
    public Serializable getParameterValue() {
        // The business object name serves as the value when this object is used as a parameter.
        return getBusinessObjectName();
    }
    
    /**
     * Produces one entry per leaf field. Plain parameters contribute their field name.
     * Relationship parameters with child records contribute the child paths prefixed by the
     * relationship name. Relationship parameters with a null or empty record list contribute
     * nothing.
     */
    public String[] getFieldList() {
    	Collection<String> fieldList = new ArrayList<String>();
        if(parameters != null) {
        	for(final BusinessParameterData bpd : parameters) {
        		List<BusinessParameterData> recordList = bpd.getRecordList();
        		// A parameter counts as nested only when it has a relationship and a non-empty
        		// record list. A record list without a relationship falls through to the
        		// plain-field branch.
        		if(recordList != null && bpd.getBoRelationship() != null && recordList.size() > 0) {
        			populateFieldList(fieldList, recordList, bpd.getBoRelationship().getName());
        		} else if(bpd.getBoRelationship() != null) {
        			// relationships without child records are skipped
        			continue;
        		} else {
        			fieldList.add(bpd.getField());
        		}
        	}
        }
		// A null parameter list gives an empty array, not null.
		return fieldList.toArray(new String[]{});
    }

	/**
	 * Recursive helper that prefixes each child with the path accumulated so far. For example,
	 * relationship "Account" holding relationship "Owner" with field "Id" yields
	 * "Account.Owner.Id", and field "Name" directly under "Account" yields "Account.Name".
	 */
	private void populateFieldList(Collection<String> fieldList,
			List<BusinessParameterData> childParams, String path) {
		for(final BusinessParameterData bpd : childParams) {
    		List<BusinessParameterData> recordList = bpd.getRecordList();
    		if(recordList != null && bpd.getBoRelationship() != null && recordList.size() > 0) {
    			// The prefix grows by one relationship name per level of nesting, so the depth of
    			// the output path matches the depth of the tree.
    			populateFieldList(fieldList, recordList, path + "." + bpd.getBoRelationship().getName());
    		} else if(bpd.getBoRelationship() != null) {
				// relationships without child records are skipped
				continue;
			} else {
    			fieldList.add(path + "." + bpd.getField());
    		}
    	}
	}

	@Override
	public void setIData(IData idata) {

        IDataCursor cursor = idata.getCursor();
        
        // The four scalar fields are always overwritten, even when the document lacks their keys.
        this.businessObjectName = IDataUtil.getString(cursor, "boName");
        this.businessObjDisplayName = IDataUtil.getString(cursor, "boDisplayName");
        this.businessObjectPath = IDataUtil.getString(cursor, "boPath");
        this.businessObjectType = IDataUtil.getString(cursor, "boType");
      
        IData[] attributes = IDataUtil.getIDataArray(cursor, "boAttributes");
        
        // Each list is rebuilt only when its array key is present. If the key is absent, the list
        // already held by this object stays as it was.
        if (attributes != null)  {
            this.businessObjectAttributes = new ArrayList<BusinessObjectAttribute>();
            for (IData iData : attributes) {
                BusinessObjectAttribute attribute = new BusinessObjectAttribute(iData);
                businessObjectAttributes.add(attribute); 
            }
        }
        
        IData[] businessParameters = IDataUtil.getIDataArray(cursor, "businessParams");
        
        if (businessParameters != null)  {
            this.parameters = new ArrayList<BusinessParameterData>();
            for (IData iData : businessParameters) {
                BusinessParameterData param = new BusinessParameterData(iData);
                parameters.add(param); 
            }
        }
        
        IData[] customBusinessParameters = IDataUtil.getIDataArray(cursor, "customBusinessParams");
        
        if (customBusinessParameters != null)  {
            this.customParameters = new ArrayList<CustomBusinessParameterData>();
            for (IData iData : customBusinessParameters) {
                CustomBusinessParameterData param = new CustomBusinessParameterData(iData);
                customParameters.add(param); 
            }
        }
        
        // The cursor is released only after all seven keys have been read.
        cursor.destroy();
   
	}

	@Override
	public IData getIData() {
		// Always builds a new document and writes all seven keys. A null list is stored as a null
		// array under its key rather than being left out.
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "boName", this.businessObjectName);
		IDataUtil.put(cursor, "boDisplayName", this.businessObjDisplayName);
		IDataUtil.put(cursor, "boPath", this.businessObjectPath);
		IDataUtil.put(cursor, "boType", this.businessObjectType);
		
		Values[] businessAttributeVals = null;
        if (businessObjectAttributes != null) {
            businessAttributeVals = new Values[businessObjectAttributes.size()];
            for (int i=0;i<businessObjectAttributes.size();i++) {
                // Each element is serialized through its own getIData and then converted to
                // Values, so the nested arrays hold Values rather than IData.
                businessAttributeVals[i] = CloudstreamNodeUtils.iDataToValues(businessObjectAttributes.get(i).getIData());
            }
        }
        IDataUtil.put(cursor, "boAttributes", businessAttributeVals);
        
        Values[] businessParamVals = null;
        if (parameters != null) {
            businessParamVals = new Values[parameters.size()];
            for (int i=0;i<parameters.size();i++) {
                businessParamVals[i] = CloudstreamNodeUtils.iDataToValues(parameters.get(i).getIData());
            }
        }
        IDataUtil.put(cursor, "businessParams", businessParamVals);
		
        Values[] customBusinessParamVals = null;
        if (customParameters != null) {
            customBusinessParamVals = new Values[customParameters.size()];
            for (int i=0;i<customParameters.size();i++) {
                customBusinessParamVals[i] = CloudstreamNodeUtils.iDataToValues(customParameters.get(i).getIData());
            }
        }
        IDataUtil.put(cursor, "customBusinessParams", customBusinessParamVals);
		cursor.destroy();
		return data;
	}

    public List<CustomBusinessParameterData> getCustomParameters() {
        return this.customParameters;
    }
    
    public void setCustomParameters(List<CustomBusinessParameterData> customParameters) {
        this.customParameters = customParameters;
    }
    
    public String getBusinessObjectPath(){
        return this.businessObjectPath;
    }

    public void setBusinessObjectPath(String businessObjectPath) {
        this.businessObjectPath = businessObjectPath;
    }

    public String getBusinessObjectType() {
        return businessObjectType;
    }

    public void setBusinessObjectType(String businessObjectType) {
        this.businessObjectType = businessObjectType;
    }
    
    public NSRecord getAsNSRecord(Namespace namespace) {
        NSRecord bo = new NSRecord(namespace);
        // The record takes the object name, and the display name is stored as the record comment.
        bo.setName(getBusinessObjectName());
        bo.setComment(getBusinessObjDisplayName());
        // The record and the parameter list are passed to SignatureHelper.getAsNSRecord, which
        // works on the record created above.
        SignatureHelper.getAsNSRecord(bo, getParameters());
        return bo;
    }

    @Override
    public String getName() {
        return getBusinessObjectName();
    }

    @Override
    public String getDisplayName() {
        return getBusinessObjDisplayName();
    }

    @Override
    public List<BusinessObjectFieldMetadata> getFields() {
        List<BusinessParameterData> parameters = getParameters();
        // Each BusinessParameterData is added directly as field metadata. The result is a new
        // list, so adding to or removing from it leaves the parameters untouched.
        List<BusinessObjectFieldMetadata> csBOFields = new ArrayList<BusinessObjectFieldMetadata>();
        for (BusinessParameterData businessParameterData : parameters) {
            BusinessObjectFieldMetadata csBusinessObjectField = businessParameterData;
            csBOFields.add(csBusinessObjectField);
        }
        return csBOFields;
    }
    
    @Override
    public boolean equals(Object object)
    {
          // Requires the exact class, so a subclass instance never equals a BusinessObject.
          // Equality is then decided by comparing the two fully serialized documents.
          if (object != null && object.getClass() == BusinessObject.class) {
              if(IDataUtil.equals(this.getIData(), ((BusinessObject)object).getIData()))
              {
            	  return true;
              } else {
            	  return false;
              }
          } else {
        	  return false;
          }
    }

    @Override
    public int hashCode()
    {
        // The hash uses only the name, which is one of the keys that equals compares.
        return businessObjectName == null ? 0 : businessObjectName.hashCode();
    }

}
