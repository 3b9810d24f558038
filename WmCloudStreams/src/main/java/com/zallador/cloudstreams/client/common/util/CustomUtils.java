/*
 * Writes the default values declared in the running service's input signature into the pipeline.
 * The service is taken from the last line of the current call stack, and its record at
 * "<node>Input/requestBody" is scanned recursively. Each leaf field that has a default becomes a
 * map entry from its slash path, relative to requestBody, to that default. Each entry is then
 * written by putValue, which works with insertContainer and insertValue to walk the path one
 * segment at a time. Along the way it creates missing IData or IData[] containers and places each
 * new key at the position its field has in the record.
 */
package com.zallador.cloudstreams.client.common.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.ValidationException;

import java.util.HashMap;

public class CustomUtils {
	public static final void fillDefaultValuesInPipeline(IData pipeline)
			throws ServiceException {
		// The call stack text holds one service name per line. Without a stack, the method returns
		// and leaves the pipeline unchanged.
		String callStacjAsStr=InvokeState.getCurrentState().getCallStackAsString();
		
		if(callStacjAsStr == null || StringUtil.isEmpty(callStacjAsStr))
			return;
		
		String callStack[] = callStacjAsStr.trim().split("\\n");

		// The last line of the stack is treated as the service whose signature is used.
		String nsName = callStack[callStack.length - 1];

		NSName cCSNsName = NSName.create(nsName);
		NSService service = Namespace.getService(cCSNsName);
		// For a node named "uploadFile" this looks up "uploadFileInput/requestBody".
		NSRecord input = (NSRecord) NSRecordWmPathProcessor.getByPathName(
				service.getSignature().getInput(), cCSNsName
						.getNodeName().toString()+"Input/requestBody");
		
		HashMap<String, Object> xpathToValue=new HashMap<String, Object>();
		populateXPathToDefaultValue(xpathToValue, (NSField)input);
		
		String paths[]=xpathToValue.keySet().toArray(new String[0]);
		
		for (String fullPath : paths) {
			try {
				// Each default is passed on as a String, so a stored default must be a String.
				putValue(input, fullPath, (String)xpathToValue.get(fullPath), pipeline, true);
			} catch (ValidationException e) {
				throw new ServiceException(e);
			}
			
		}
		
	}
	
	private static void populateXPathToDefaultValue(HashMap<String, Object> xpathToValue, NSField input)
	{
		if(input instanceof NSRecord)
		{
			NSField[] fields=((NSRecord)input).getFields();
	
			for (NSField nsField : fields) 
			{
				if(nsField instanceof NSRecord)
				{
					populateXPathToDefaultValue(xpathToValue, nsField);
				}
				else
				{
					Object defaultValue=nsField.getDefaultValue();
					
					if(defaultValue!=null)
					{
						String path=nsField.getPath();
						
						WmPathItem[] parsePath = WmPathInfo.parsePath(path);
						
						if(parsePath==null || parsePath.length<1)
						{
							continue;
						}
						
						// Joins the path item names with "/", for example
						// "uploadFileInBoxInput/requestBody/parts/part1/key".
						StringBuffer xpath=new StringBuffer();
						
						xpath.append(parsePath[0].getName());
						
						for(int i=1;i<parsePath.length;i++)
						{
							xpath.append("/"+parsePath[i].getName());
						}
						
						String REQUESTBODY="requestBody/";
						
						// keep only the part of the path below the request body
						if(xpath.toString().contains(REQUESTBODY))
						{
							String temp=xpath.toString();
							// For the path above, index points just past "requestBody/", which is
							// 12 characters, so the stored key becomes "parts/part1/key".
							int index=temp.indexOf(REQUESTBODY)+REQUESTBODY.length();
							
							temp=temp.substring(index);
							
							xpath=new StringBuffer(temp);
						}
						
						// If two fields give the same path, the later default replaces the earlier
						// one.
						xpathToValue.put(xpath.toString(), defaultValue);
					}
					
				}
			}
		}
		
	}

	/**
	 * A path with no slash names a leaf, whose value is written into the container. When that
	 * record's dimensions are nonzero, the container is treated as IData[] and the value goes into
	 * each element. Any other path is split off at its first segment and walked down through
	 * insertContainer.
	 */
	private static void putValue(NSRecord nsRecord, String xpath,
			String value, Object container,
			boolean strictProcessingMode) throws ValidationException {

		if (nsRecord instanceof NSField && xpath.indexOf("/") == -1) {
			NSField f = (NSField) nsRecord;

			if (f.getDimensions() == 0) {

				insertValue(nsRecord, (IData) container, xpath,
						value, strictProcessingMode);

			} else {

				IData[] collection = (IData[]) container;
				for (final IData collectionPart : collection) {

					insertValue(nsRecord, collectionPart, xpath,
							value, strictProcessingMode);
				}
			}
		} else {

			// For "parts/part1/key" the record token is "parts".
			final String recordToken = xpath.substring(0, xpath
					.indexOf("/"));

			// A container that is neither IData nor IData[] receives nothing.
			if (container instanceof IData) {

				insertContainer(xpath, value, recordToken, nsRecord,
						(IData) container, strictProcessingMode);

			} else if (container instanceof IData[]) {
				IData containerArray[] = (IData[]) container;
				for (IData iData : containerArray) {

					insertContainer(xpath, value, recordToken,
							nsRecord, iData,
							strictProcessingMode);

				}
			}

		}
	}

	/**
	 * Finds or creates the child container named by recordToken, then recurses into it with the
	 * rest of the path. In strict mode, a token that is not a field of parentRecord throws
	 * ValidationException.
	 */
	private static void insertContainer(String xpath, String value,
			String recordToken, NSRecord parentRecord, IData recordContainer,
			boolean strictProcessingMode) throws ValidationException {

		int fieldIndex = getIndex(parentRecord, recordToken);

		if (fieldIndex == -1) {

			String msg = "Invalid object";

			if (strictProcessingMode) {
				throw new ValidationException(msg);
			}
		}

		String subPath = xpath.substring(xpath.indexOf("/") + 1);
		NSField recordField = parentRecord.getFieldByName(recordToken);

		IDataCursor cursor = recordContainer.getCursor();

		Object part = null;

		if (cursor.first(recordToken)) {
			part = cursor.getValue();
		}

		if (part == null) {

			part = createContainer(recordField);

			boolean partInserted = false;

			// Places a new container before the first key whose field comes later in the record,
			// which keeps the record's field order.
			while (cursor.next()) {

				int currentIndex = getIndex(parentRecord,
						cursor.getKey());

				if (currentIndex > fieldIndex) {
					cursor.insertBefore(recordToken, part);
					partInserted = true;
					break;
				}
			}

			if (!partInserted) {
				// If no later key is found, the new container is inserted after the scan.
				cursor.insertAfter(recordToken, part);
			}
		}

		cursor.destroy();

		// The container is null when the field has more than one dimension, and then nothing is
		// written below it.
		if (part != null) {
			putValue((NSRecord) recordField, subPath, value, part,
					strictProcessingMode);
		}
	}

	/**
	 * Dimension 0 gives one IData, dimension 1 gives a one-element IData[], and any other
	 * dimension gives null.
	 */
	private static Object createContainer(NSField recordField) {

		Object container = null;

		switch (recordField.getDimensions()) {

		case 0:
			IData idata=IDataFactory.create();
			container = idata;
			break;

		case 1:
			IData partObject[]=new IData[1];
			partObject[0]=IDataFactory.create();
			
			container = partObject;
			break;

		default:
			break;
		}

		return container;
	}

	/**
	 * Wraps the value to match the field's dimensions: a String, a String[] of one, or a
	 * String[][] of one. Any other dimension gives null.
	 */
	private static Object createObject(NSField recordField, String value) {

		Object object = null;

		switch (recordField.getDimensions()) {

		case 0:
			object = value;
			break;

		case 1:
			object = new String[] { value };
			break;

		case 2:
			object = new String[][] { { value } };
			break;

		default:
			break;
		}

		return object;
	}

	/**
	 * The key "*body" is not a field of the record, so it is written through ValuesEmulator.put.
	 * In strict mode, any other unknown key throws ValidationException.
	 */
	private static void insertValue(NSRecord record, IData container,
			String key, String value, boolean strictProcessingMode)
			throws ValidationException {

		int fieldIndex = getIndex(record, key);

		if (fieldIndex == -1) {

			if (key.equals("*body")) {

				ValuesEmulator.put(container, key, value);
				return;

			} else {

				String msg = "Invalid object";

				if (strictProcessingMode) {
					throw new ValidationException(msg);
				}
			}
		}

		IDataCursor cursor = container.getCursor();

		// advance to the first key that does not precede the field in the record
		while (cursor.next()) {
			if (fieldIndex <= getIndex(record, cursor.getKey())) {
				break;
			}
		}

		NSField fields[] = record.getFields();

		Object insertValue = createObject(fields[fieldIndex], value);

		// With fields [a,b,c], a container holding a and c, and key b at index 1: the scan stops
		// at c, index 2, so b is inserted before c. If the scan passes every key, getKey gives -1
		// and the value is inserted after. When the key already exists, the indexes are equal and
		// the existing value is kept.
		int currentKeyIndex = getIndex(record, cursor.getKey());

		if (fieldIndex > currentKeyIndex) {

			cursor.insertAfter(key, insertValue);

		} else if (fieldIndex < currentKeyIndex) {

			cursor.insertBefore(key, insertValue);
		}

		cursor.destroy();
	}

	/**
	 * Returns the position of the first field named key in the record. Returns -1 for a null key
	 * or a name that is not there.
	 */
	private static int getIndex(NSRecord record, String key) {

		if (key == null) {
			return -1;
		}

		int fieldIndex = -1;

		NSField fields[] = record.getFields();

		for (int i = 0; i < fields.length; i++) {

			if (fields[i].getName().equals(key)) {
				fieldIndex = i;
				break;
			}
		}
		return fieldIndex;
	}
	
	/**
	 * Applies the same requestBody trimming to a sample path, which yields "parts/part1/key"; the
	 * result is not printed.
	 */
	public static void main(String[] args) {
		StringBuffer sbf=new StringBuffer(
				"uploadFileInBoxInput/requestBody/parts/part1/key");
		String test=sbf.toString();
		int index=test.indexOf("requestBody/")+"requestBody/".length();
		test=test.substring(index);
	}
	
}
