/*
 * Holds one connection parameter's definition and its current value, and converts it to and from
 * an IData document through setIData and getIData. Both conversions use the same keys, except that
 * when isEncrypted is true the propertyValue key is neither read nor written, so an encrypted
 * value never enters or leaves through IData. The copy constructor, by contrast, carries the value
 * across whatever the flag, and clone makes a shallow copy. The Values and legacy data methods
 * return null or do nothing, so only the IData pair carries content.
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

/**
 * The definition of an arbitrary (props-only) connection parameter. 
 */

public class CustomField implements ValuesCodable, IDataPortable,IDataCodable,Cloneable {
	  
	private String displayName;
	private String propertyKey;
	private String propertyValue;
	private String defaultValue;
	private String schemaType;
	private String modelType;
	private boolean isEncrypted;
	private boolean isHidden;
	private boolean isRequired;
	/**
	 * Package-visible, unlike the other fields; getAllowedValues and setAllowedValues hand out and
	 * take in this same array reference.
	 */
	String[] allowedValues;
	private boolean isDynamic;
	  
	/**
	 * Copies each property through the source's accessors and needs a non-null source. The
	 * allowedValues array is assigned, not duplicated, so both objects share one array and a
	 * change to its elements shows in both.
	 */
	public CustomField(CustomField field){
		displayName = field.getDisplayName();
		propertyKey = field.getName();             
		defaultValue = field.getDefaultValue();
		isEncrypted = field.isEncrypted;
		if(!isEncrypted) {
		}
		this.propertyValue = field.getValue();
		schemaType = field.getSchemaType();
		isRequired = field.isRequired();
		isHidden = field.isHidden();
		modelType = field.getModelType();
		allowedValues = field.getAllowedValues();
		isDynamic = field.isDynamic;
	}
	  
	public CustomField(){
		
	}
	  
	public String getDisplayName()
	{
	    return this.displayName;
	}

	public void setDisplayName(String displayName)
	{
	    this.displayName = displayName;
	}

	/**
	 * getName and setName read and write propertyKey, the key under which getIData stores the
	 * name.
	 */
	public String getName()
	{
	    return this.propertyKey;
	}

	public void setName(String name)
	{
	    this.propertyKey = name;
	}
	
	public String getValue(){
		return this.propertyValue;
	}

	public void setValue(String value){
		this.propertyValue = value;
	}
	
	   public String getDefaultValue()
	   {
		  return this.defaultValue;
	   }
	   
	   public void setDefaultValue(String defaultValue)
	   {
		   this.defaultValue = defaultValue;
	   }
	   
	   public String getSchemaType()
	   {
		    return this.schemaType;
	   }
	   
	   public void setSchemaType(String schemaType)
	   {
		    this.schemaType = schemaType;
	   }
	   
	   public String getModelType()
	   {
		    return this.modelType;
	   }
	   
	   public void setModelType(String modelType)
	   {
		    this.modelType = modelType;
	   }
	   
	   
	   public boolean isEncrypted() {
		  return this.isEncrypted;
	   }
	  
	   public void setEncrypted(boolean isEncrypted)
	   {
		   this.isEncrypted = isEncrypted ;
	   }
	   
	   public boolean isHidden()
	   {
		    return this.isHidden;
	   }
	   
	   public void setHidden(boolean isHidden)
	   {
		   this.isHidden = isHidden;
	   }
	   
	   public boolean isRequired()
	   {
		   return isRequired;
	   }

	   public void setRequired(boolean isRequired)
	   {
	    this.isRequired = isRequired;
	   }


	   public boolean isDynamic()
	   {
			return isDynamic;
	   }

	   public void setDynamic(boolean isDynamic)
	   {
		 this.isDynamic = isDynamic;
	   }

	  
	public String[] getAllowedValues()
	  {
	    return this.allowedValues;
	  }

	  public void setAllowedValues(String[] allowedValues)
	  {
	    this.allowedValues = allowedValues;
	  }

	@Override
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();
	      this.displayName = IDataUtil.getString(cursor, "displayName");
	      this.propertyKey = IDataUtil.getString(cursor, "propertyKey");
	      this.defaultValue = IDataUtil.getString(cursor, "defaultValue");
	      // Read before propertyValue because it decides whether that key is read at all; on an
	      // encrypted field propertyValue keeps whatever it held before, which is null on a fresh
	      // object.
	      this.isEncrypted = IDataUtil.getBoolean(cursor, "isEncrypted");
	      //Password should be hidden
	      if(!this.isEncrypted)
	         this.propertyValue = IDataUtil.getString(cursor, "propertyValue");  
	      this.schemaType = IDataUtil.getString(cursor, "schemaType");
		  this.isRequired = IDataUtil.getBoolean(cursor, "isRequired");
		  this.isHidden = IDataUtil.getBoolean(cursor, "isHidden");
		  this.modelType = IDataUtil.getString(cursor, "modelType");
		  // The key comes from CloudstreamRuntimeGlobals, so it matches the one getIData writes.
		  this.allowedValues = IDataUtil.getStringArray(cursor, CloudstreamRuntimeGlobals.ALLOWED_VALUES);
		  this.isDynamic = IDataUtil.getBoolean(cursor, "isDynamic");
	      cursor.destroy();
	}

	@Override
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
	      IDataUtil.put(cursor, "displayName", this.displayName);
	      IDataUtil.put(cursor, "propertyKey", this.propertyKey);
	      IDataUtil.put(cursor, "defaultValue", this.defaultValue);
	      // Written as the string "true" or "false", as is isDynamic below.
	      IDataUtil.put(cursor, "isEncrypted", String.valueOf(this.isEncrypted));
	      //Encrypted password should not be displayed
	      if(!this.isEncrypted)
	    	 IDataUtil.put(cursor, "propertyValue", this.propertyValue);
		  IDataUtil.put(cursor, "schemaType", this.getSchemaType());
	      IDataUtil.put(cursor, "isHidden", this.isHidden());
	      IDataUtil.put(cursor, "isRequired", this.isRequired);
	      IDataUtil.put(cursor, "modelType", this.modelType);
	      // A null or empty array is left out entirely, so reading the document back through
	      // setIData yields null rather than an empty array.
	      if ((this.allowedValues != null) && (this.allowedValues.length > 0)) {
	        IDataUtil.put(cursor, CloudstreamRuntimeGlobals.ALLOWED_VALUES, this.allowedValues);
	      }
	      IDataUtil.put(cursor, "isDynamic",String.valueOf( this.isDynamic));
	      cursor.destroy();
	    return data;
	}
	
	  public IData getAsData()
	  {
	    return null;
	  }

	  public void setFromData(IData data)
	  {
	  }

	  public void setValues(Values values)
	  {
	  }

	  public Values getValues()
	  {
	    return null;
	  }

	  /**
	   * Object.clone gives a shallow copy: the String fields are immutable, but allowedValues is
	   * the same array in both objects.
	   */
	  public Object clone()
	  {
	    try
	    {
	      return super.clone();
	    }
	    catch (CloneNotSupportedException e) {
	    }
	    return null;
	  }

}
