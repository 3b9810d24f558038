package com.zallador.cloudstreams.client.common;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

/**
 * A special Part-Spec pointing to a document as top-element for a complex Type.
 * 
 * 
 * @param <T>
 *           T= NSRecord or String
 */
public class DocumentPart<T> extends Part
{
	// arbitrary type for serialization and deserialization from the UI point of view
	T t;
	
	String docRef;

	protected DocumentPart(String key, String type, InternalType internalType, T value)
	{
		super(key, type, internalType);
		this.t = value;
	}

	public DocumentPart(String key, String type,T value)
	{
		// Public construction always uses InternalType.DOCUMENT.
		this(key, type, InternalType.DOCUMENT, value);
	}


	/**
	 * @return the value
	 */
	public T getValue()
	{
		return t;
	}

	/**
	 * @param value
	 */
	public void setValue(T value)
	{
		this.t = value;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" value: " + this.t);
		return sb.toString();
	}

   @Override
   public IData getIData()
   {
      IData docPartIData = super.getIData();
      IDataCursor cursor = docPartIData.getCursor();
      // The value is stored under "value" as it stands, either an NSRecord or a String, with no
      // conversion.
      cursor.insertAfter("value", getValue());
      cursor.destroy();

      return docPartIData;
   }

   @Override
   public void setIData(IData partIData)
   {
      // Null input leaves the part unchanged.
      if (partIData != null)
      {
         super.setIData(partIData); 
         // optimistic casting because class information is lost (nothing stored anyway)
         T value = (T) ValuesEmulator.get(partIData, "value");
         if (value == null)
         {
            value = (T) ValuesEmulator.get(partIData, "defaultValue");
         }

         setValue(value);
      }

   }

	
	public String getDocRef(){
		return docRef;
	}
	
	public void setDocRef(String docRef){
		this.docRef = docRef;
	}


   @Override
   public NSRecord getAsNSRecord()
   {
      NSRecord docNsRecord = super.getAsNSRecord();

      // The root record is named "value" to match the key used in getIData.
      NSRecord root = new NSRecord(null, "value", 0);
      // Only a String value is resolved as a namespace name, and it must name a record node in the
      // current namespace. Any other value yields an empty "value" record.
      if(t instanceof String)
      {
         NSRecord nsRecord = (NSRecord) Namespace.current().getNode(NSName.create((String) t));
         for (NSField nsField : nsRecord.getFields())
            root.addField(nsField);
      }
      docNsRecord.addField(root);

      return docNsRecord;
   }

}
