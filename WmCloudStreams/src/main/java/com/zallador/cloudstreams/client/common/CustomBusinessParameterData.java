/*
 * Adds a parentPath string to business parameter data: the constructor reads it from the same
 * IData the base class uses, and getIData writes it back, so a round trip keeps it. Record lists
 * are rebuilt as instances of this subclass, so each child also keeps and re-emits its own
 * parentPath.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;

public class CustomBusinessParameterData extends BusinessParameterData {

	private String parentPath;
	public static final String PARENT_PATH="parentPath";

	public CustomBusinessParameterData(IData iData) {
		super(iData);
		IDataCursor cursor= iData.getCursor();
		parentPath=IDataUtil.getString(cursor, PARENT_PATH);
		cursor.destroy();
	}
	
	@Override
	public void setIData(IData idata)
	{
		super.setIData(idata);
	}
	
	@Override
	public IData getIData ()
	{
		// add parentPath to the IData of the base class
		IDataMap convertIDataMap = new IDataMap (super.getIData());
		convertIDataMap.put(PARENT_PATH, parentPath);
		return convertIDataMap.getIData();

	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
	
	@Override
	protected void setRecordListFromIData(IData[] recordList) {
		this.recordList = new ArrayList<>();
		for (int i = 0;i < recordList.length;i++ ) {
			CustomBusinessParameterData businessParameterData = new CustomBusinessParameterData(recordList[i]); 
			this.recordList.add(businessParameterData);
		}
	}
	
	@Override
	protected IData[] getBusinessParameterAsIData()
	{
		// The typed toArray stores each entry in a CustomBusinessParameterData array, so any plain
		// BusinessParameterData in recordList would throw ArrayStoreException here.
		CustomBusinessParameterData [] bpData=recordList.toArray (new CustomBusinessParameterData[] {});
	    IData [] bpIData=new IData[bpData.length];
	    for(int i=0;i<bpData.length;i++)
	    {
	    	bpIData[i]=bpData[i].getIData ();
	    }
	    return bpIData;
	}

}
