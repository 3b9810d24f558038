/*
 * Groups connection fields under a display name and a type, and converts the group to and from
 * IData with each CustomField nested as an IData in a "fields" array. getAsData flattens the group
 * differently, into one document mapping each field's name to its current value. The copy
 * constructor copies each field through CustomField's copy constructor, while clone shares the
 * fields array. The Values methods and setFromData carry no content.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of CloudStreams connection fields.
 * 
 */

public class CustomConnectionGroup implements ValuesCodable,IDataPortable,IDataCodable,Cloneable{
	
	 private String groupDisplayName;
	  private String groupType;
	  private CustomField[] fields;
	
	  /**
	   * Constructs a new CustomConnectionGroup. 
	   *
	   * @param displayName A Group name for UI.
	   * @param groupType Describes why this group exists. 
	   */
	  public CustomConnectionGroup(String displayName, String groupType)
	  {
	    this.groupDisplayName = displayName;
	    this.groupType = groupType;
	  }
	
	  public CustomConnectionGroup()
	  {
	  }
	  
	  /**
	   * Copies a CustomConnectionGroup. 
	   * 
	   * @param group Group to copy.
	   */
	  public CustomConnectionGroup(CustomConnectionGroup group)
	  {
	    this.groupDisplayName = group.getGroupDisplayName();

	    this.groupType = group.getGroupType();

	    // The source group's fields array must be non-null; each entry is copied with new
	    // CustomField, so setters on the copied fields leave the source's fields as they were.
	    this.fields = new CustomField[group.getFields().length];
	    int i = 0;
	    for (CustomField field : group.getFields())
	    {
	      this.fields[i] = new CustomField(field);
	      i++;
	    }
	  }

	  /**
	   * @return Group display name.
	   */
	  public String getGroupDisplayName()
	  {
	    return this.groupDisplayName;
	  }

	  /**
	   * Sets the group displayname.
	   * 
	   * @param groupDisplayName Display-name.
	   */
	  public void setGroupDisplayName(String groupDisplayName)
	  {
	    this.groupDisplayName = groupDisplayName;
	  }

	  /**
	   * @return Group type.
	   */
	  public String getGroupType()
	  {
	    return this.groupType;
	  }

	  public void setGroupType(String groupType)
	  {
	    this.groupType = groupType;
	  }

	  /**
	   * @return List of fields.
	   */
	  public CustomField[] getFields()
	  {
	    return this.fields;
	  }

	  public void setFields(CustomField[] fields)
	  {
	    this.fields = fields;
	  }

	  @Override
	  public IData getIData() {
		IData idata = IDataFactory.create();
	    IDataCursor cursor = idata.getCursor();
	    IDataUtil.put(cursor, "groupDisplayName", this.groupDisplayName);

	    IDataUtil.put(cursor, "groupType", this.groupType);
	    // With no fields array the "fields" key is left out; an empty array is still written.
	    if (this.fields != null)
	    {
	      IData[] fieldsIData = new IData[this.fields.length];
	      int i = 0;
	      for (CustomField field : this.fields)
	      {
	        fieldsIData[i] = field.getIData();
	        i++;
	      }
	      IDataUtil.put(cursor, "fields", fieldsIData);
	    }
	    
		cursor.destroy();
		return idata;
	  }

	  @Override
	  public void setIData(IData idata) {
		  IDataCursor cursor = idata.getCursor();
		  this.groupDisplayName = IDataUtil.getString(cursor, "groupDisplayName");

		  this.groupType = IDataUtil.getString(cursor, "groupType");

		  IData[] fieldsIData = IDataUtil.getIDataArray(cursor, "fields");
		  // The cursor is no longer needed once the array has been fetched, so it is released
		  // before the loop.
		  cursor.destroy();
		  // When the document has no "fields" key, the existing fields array is kept.
		  if (fieldsIData != null)
		  {
			  this.fields = new CustomField[fieldsIData.length];
		      int i = 0;
		      for (IData data : fieldsIData)
		      {
		    	  CustomField field = new CustomField();
		    	  field.setIData(data);
		    	  this.fields[i] = field;
		    	  i++;
		      }
		}  
		  
	  }

	  public IData getAsData() {
		  // Returns null, not an empty document, when there are no fields.
		  if ((this.fields == null) || (this.fields.length == 0)) {
		      return null;
		    }
		    IData data = IDataFactory.create();
		    for (CustomField field : this.fields) {
		      IDataCursor cursor = data.getCursor();
		      // Field names become keys and current values become values; for fields named host
		      // and port with values "h1" and "443", the result holds host="h1" and port="443".
		      IDataUtil.put(cursor, field.getName(), field.getValue());
		      cursor.destroy();
		    }
		    return data;
	  }

	  public void setFromData(IData data) {
	  }

	  
	  @Override
	  public Values getValues() {
		  return null;
	  }

	  @Override
	  public void setValues(Values values) {
	  }

	  public List<CustomField> getDynamicFields()
	  {
	    List<CustomField> dynamicFields = new ArrayList<CustomField>();
	    // Requires a non-null fields array; the returned list holds the same CustomField objects,
	    // not copies.
	    for (CustomField field : this.fields) {
	      if (field.isDynamic())
	    	  dynamicFields.add(field);
	    }
	    return dynamicFields;
	  }

	  public Object clone()
	  {
	    try
	    {
	      // Shallow copy: the clone and the original share the fields array and its CustomField
	      // objects.
	      return super.clone();
	    }
	    catch (CloneNotSupportedException e) {
	    }
	    return null;
	  }
}
