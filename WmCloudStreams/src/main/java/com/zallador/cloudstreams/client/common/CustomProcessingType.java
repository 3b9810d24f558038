/*
 * Holds a processing type's code, serialization type and parsing type, and converts them to and
 * from IData. The IData keys differ from the field names: serializationType is stored as
 * "messageFormatterType" and parsingType as "builderType". getValues, setValues, getAsData and
 * setFromData all go through getIData and setIData.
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
 * A ProcessingType (UI representation of the DocumentBuilder-framework)
 *
 */ 
public class CustomProcessingType implements  ValuesCodable,IDataPortable,IDataCodable
{
	private String code;
	private String serializationType;
	private String parsingType;
	
	/**
	 * Constructs a new CustomProcessingType
	 */
	public CustomProcessingType()
	{
		
	}

	/**
	 * @return Returns the MessageFormatterType which is the serialization of the message.
	 */
	public String getSerializationType()
	{
		return serializationType;
	}

	public void setSerializationType(String serializationType)
	{
		this.serializationType = serializationType;
	}
	
	/**
	 * @return Returns the BuilderType which is how the message is parsed
	 */
	public String getParsingType()
	{
		return parsingType;
	}

	public void setParsingType(String parsingType)
	{
		this.parsingType = parsingType;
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
      // A null Values leaves every field as it was.
      if (values == null)
         return;

      IData data = values.getIData();
      setIData(data);
   }
   
	public void setCode(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	@Override
	public void setIData(IData idata)
	{
		// Every field is overwritten, so a key missing from the document sets that field to null.
		IDataCursor cursor = idata.getCursor();
		this.serializationType = IDataUtil.getString(cursor, "messageFormatterType");

		this.parsingType = IDataUtil.getString(cursor, "builderType");
		this.code = IDataUtil.getString(cursor, "code");	
		cursor.destroy();
	}

	@Override
	public IData getIData()
	{
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		// code is written only when set, so setIData on the result restores null for it.
		if (this.code != null)
			IDataUtil.put(cursor,"code", this.code);
		
		IDataUtil.put(cursor, "messageFormatterType", this.serializationType);
		IDataUtil.put(cursor, "builderType", this.parsingType);
		cursor.destroy();
		return data;
	}
}
