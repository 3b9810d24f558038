/*
 * Describes a service or trigger parameter, with its name, data type, kind, default, description,
 * flags, an optional document reference and an optional formatter, and converts it to and from
 * IData. setIData and getIData do the real work; getValues, setValues, getAsData and setFromData
 * all delegate to them. The formatter travels as a nested IData document that setFormatter turns
 * into a FormatterType. clone makes a shallow copy, so the formatter object is shared between the
 * original and the copy.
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
 * A service or trigger Parameter in the context of CloudStreams.
 */
public class CustomParameter implements ValuesCodable, IDataPortable,IDataCodable, Cloneable
{
	  
	private String name;
	private String dataType;
	private String type;
	private String defaultValue;
	private String description;
	private boolean isRequired;
	/**
	 * False unless the six-argument constructor, setFixed or setIData sets it.
	 */
	private boolean isFixed = false;
	private boolean isActive;
	private String documentRef;
	private FormatterType formatter;
	
	/**
	 * Stays null until setFormatter receives a non-null document.
	 */
	public FormatterType getFormatter()
	{
		return formatter;
	}

	public CustomParameter()
	{
		
	}
	
	public CustomParameter(String name, String dataType, String type,String defaultValue, String description)
	{
		super();
		this.name = name;
		this.dataType = dataType;
		this.type = type;
		this.defaultValue = defaultValue;
		this.description = description;
		this.isRequired = false;
		// isRequired was just set to false, so this makes the parameter inactive too; both flags
		// start false.
		this.isActive = this.isRequired;
	}
	
	public CustomParameter(String name, String dataType, String type,String defaultValue, String description,boolean isFixed)
	{
		super();
		this.name = name;
		this.dataType = dataType;
		this.type = type;
		this.defaultValue = defaultValue;
		this.description = description;
		this.isRequired = false;
		this.isActive = this.isRequired;
		this.isFixed = isFixed;
	}

	@Deprecated 
	   public IData getAsData() {return getIData();}
	@Deprecated
	   public void setFromData(IData data) {setIData(data);}
	   
	   @Override
	   public Values getValues()
	   {
	      IData data = getIData();
	      return Values.use(data);

	   }
	   @Override
	   public void setValues(Values values)
	   {
	      // A null Values leaves the parameter unchanged.
	      if (values == null)
	         return;

	      IData data = values.getIData();
	      setIData(data);
	   }
	   
	public String getName()
	{
		return this.name;
	}
	
	public String getDataType()
	{
		return this.dataType;
	}

	public String getType()
	{
		return this.type;
	}

	public String getDefaultValue()
	{
		return this.defaultValue;
	}

	public String getDescription()
	{
		return this.description;
	}

	public boolean isRequired()
	{
		return this.isRequired;
	}

	public void setRequired(boolean isRequired)
	{
		this.isRequired = isRequired;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object clone()
	{
		Object clone = null;

		try
		{
			// Object.clone copies fields shallowly: formatter, if set, is the same FormatterType
			// in both objects.
			clone = super.clone();
		}
		catch (CloneNotSupportedException ex)
		{

		}
	
		return clone;
	}

	/**
	 * @return the isActive
	 */
	public boolean isActive()
	{
		return isActive;
	}

	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	/**
	 * @return the documentRef
	 */
	public String getDocumentRef()
	{
		return documentRef;
	}

	/**
	 * @param documentRef the documentRef to set
	 */
	public void setDocumentRef(String documentRef)
	{
		this.documentRef = documentRef;
	}
	
	public void setFormatter(IData idata)
	{
		// A null document is ignored, so the current formatter is kept rather than cleared.
		if(idata==null)
			return;
		// Each non-null call builds a fresh FormatterType and fills it from the document,
		// replacing any previous one.
		this.formatter = new FormatterType();
		this.formatter.fromIData(idata);
	}
	
   public boolean isFixed()
   {
      return this.isFixed;
   }
   
   public void setFixed(boolean isFixed)
   {
      this.isFixed = isFixed;
   }

   /**
    * The document must be non-null; every key read here matches one written by getIData.
    */
   public void setIData(IData idata)
   {
      IDataCursor cursor = idata.getCursor();
      this.name = IDataUtil.getString(cursor, "name");
      this.dataType = IDataUtil.getString(cursor, "dataType");
      this.type = IDataUtil.getString(cursor, "type");
      this.defaultValue = IDataUtil.getString(cursor, "defaultValue");
      this.description = IDataUtil.getString(cursor, "description");
      this.isRequired = IDataUtil.getBoolean(cursor, "isRequired");
      this.isActive = IDataUtil.getBoolean(cursor, "isActive");
      this.documentRef = IDataUtil.getString(cursor, "documentRef");
      this.isFixed = IDataUtil.getBoolean(cursor, "isFixed");
      
      // Called last; when the document has no formatter key the argument is null, and the
      // formatter set earlier, if any, survives.
      setFormatter(IDataUtil.getIData(cursor, "formatter"));
      cursor.destroy();

   }

   public IData getIData()
   {
      IData data = IDataFactory.create();
      IDataCursor cursor = data.getCursor();
      IDataUtil.put(cursor, "name", this.name);
      IDataUtil.put(cursor, "dataType", this.dataType);
      IDataUtil.put(cursor, "type", this.type);
      IDataUtil.put(cursor, "defaultValue", this.defaultValue);
      IDataUtil.put(cursor, "description", this.description);
      // Flags go out as "true" or "false" strings, which setIData reads back with getBoolean.
      IDataUtil.put(cursor, "isRequired", String.valueOf(this.isRequired));
      IDataUtil.put(cursor, "isActive", String.valueOf(this.isActive));
      IDataUtil.put(cursor, "isFixed", String.valueOf(this.isFixed));
      // documentRef and formatter are written only when set, so a parameter without them produces
      // a document with neither key.
      if (this.documentRef != null)
         IDataUtil.put(cursor, "documentRef", this.documentRef);
      if (this.formatter != null)
      {
         IDataUtil.put(cursor, "formatter", this.formatter.toIData());
      }
      cursor.destroy();
      return data;
   }

}
