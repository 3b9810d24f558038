/*
 * Writes a SOAP service node's custom headers, parameters, doc type settings, SOAP action and
 * native signatures into a custom-data IData, and reads them back. getCloudStreamsCustomData and
 * setCloudStreamsCustomData use the same keys, so data written by one can be restored by the
 * other. The fields shared with other node types go through the inherited common helpers on the
 * same cursor.
 */
package com.zallador.cloudstreams.client.common;

import com.zallador.cloudstreams.client.common.ext.ParameterType;
import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

public class SOAPServiceNodeModel extends ServiceNodeModel {

	@ParameterType(name = "soapAction")
	private String soapAction;

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(final String soapAction) {
		this.soapAction = soapAction;
	}

	/**
	 * Each array element is turned into IData by its own getIData, then into Values with
	 * CloudstreamNodeUtils.iDataToValues, keeping array order; a null array stays null.
	 */
	@Override
	public IData getCloudStreamsCustomData() {
		final IData customData = IDataFactory.create();
		final IDataCursor cursor = customData.getCursor();
		Values[] headerList_IN = null;
		if (this.customInputHeaders != null) {
			headerList_IN = new Values[this.customInputHeaders.length];
			for (int i = 0; i < this.customInputHeaders.length; i++) {
				headerList_IN[i] = CloudstreamNodeUtils.iDataToValues(this.customInputHeaders[i].getIData());
			}
		}
		Values[] headerList_OUT = null;
		if (this.customOutputHeaders != null) {
			headerList_OUT = new Values[this.customOutputHeaders.length];
			for (int i = 0; i < this.customOutputHeaders.length; i++) {
				headerList_OUT[i] = CloudstreamNodeUtils.iDataToValues(this.customOutputHeaders[i].getIData());
			}
		}
		Values[] parameterList = null;
		if (this.customParameters != null) {
			parameterList = new Values[this.customParameters.length];
			for (int i = 0; i < this.customParameters.length; i++) {
				parameterList[i] = CloudstreamNodeUtils.iDataToValues(this.customParameters[i].getIData());
			}
		}
		// Headers and parameters are put without a null check, whereas the doc type settings below
		// are only written when their arrays are non-null.
		IDataUtil.put(cursor, "customInputHeaders", headerList_IN);
		IDataUtil.put(cursor, "customOutputHeaders", headerList_OUT);
		IDataUtil.put(cursor, "customParameters", parameterList);
		Values[] docTypeList_IN = null;
		if (this.customInputDocTypes != null) {
			docTypeList_IN = new Values[this.customInputDocTypes.length];
			for (int i = 0; i < this.customInputDocTypes.length; i++) {
				docTypeList_IN[i] = CloudstreamNodeUtils.iDataToValues(this.customInputDocTypes[i].getIData());
			}
			// Input doc types go under customInputTypeSetting, the key setCloudStreamsCustomData
			// reads them back from.
			IDataUtil.put(cursor, "customInputTypeSetting", docTypeList_IN);
		}
		Values[] docTypeList_OUT = null;
		if (this.customOutputDocTypes != null) {
			docTypeList_OUT = new Values[this.customOutputDocTypes.length];
			for (int i = 0; i < this.customOutputDocTypes.length; i++) {
				docTypeList_OUT[i] = CloudstreamNodeUtils.iDataToValues(this.customOutputDocTypes[i].getIData());
			}
			IDataUtil.put(cursor, "customOutputTypeSetting", docTypeList_OUT);
		}
		fillCloudStreamsCommonCustomData(cursor);
		if (this.soapAction != null) {
			IDataUtil.put(cursor, "soapAction", this.soapAction);
		}
		if (this.nativeInputSignature != null) {
			IDataUtil.put(cursor, "nativeInputSignature", this.nativeInputSignature);
		}
		if (this.nativeOutputSignature != null) {
			IDataUtil.put(cursor, "nativeOutputSignature", this.nativeOutputSignature);
		}
		cursor.destroy();
		return customData;
	}

	@Override
	protected void setCloudStreamsCustomData(final IData customData) {
		// A null customData leaves every field unchanged.
		if (customData == null) {
			return;
		}
		final IDataCursor cursor = customData.getCursor();
		// Headers, parameters and doc types are only replaced when their key holds an array, so
		// absent keys keep the node's current values.
		IData[] headers = IDataUtil.getIDataArray(cursor, "customInputHeaders");
		if (headers != null) {
			this.customInputHeaders = (CustomHeader[]) CloudstreamNodeUtils.iDataToObject(headers, CustomHeader.class);
		}
		headers = IDataUtil.getIDataArray(cursor, "customOutputHeaders");
		if (headers != null) {
			this.customOutputHeaders = (CustomHeader[]) CloudstreamNodeUtils.iDataToObject(headers, CustomHeader.class);
		}
		final IData[] parameters = IDataUtil.getIDataArray(cursor, "customParameters");
		if (parameters != null) {
			this.customParameters = (CustomParameter[]) CloudstreamNodeUtils.iDataToObject(parameters,
					CustomParameter.class);
		}
		final IData[] customInputTypeSetting = IDataUtil.getIDataArray(cursor, "customInputTypeSetting");
		if (customInputTypeSetting != null) {
			this.customInputDocTypes = (CustomDocType[]) CloudstreamNodeUtils.iDataToObject(customInputTypeSetting,
					CustomDocType.class);
		}
		final IData[] customOutputTypeSetting = IDataUtil.getIDataArray(cursor, "customOutputTypeSetting");
		if (customOutputTypeSetting != null) {
			this.customOutputDocTypes = (CustomDocType[]) CloudstreamNodeUtils.iDataToObject(customOutputTypeSetting,
					CustomDocType.class);
		}
		// The common fields are restored from the same cursor before the SOAP-specific ones.
		setCloudStreamsCommonCustomData(cursor);
		// Unlike the arrays above, soapAction and both native signatures are assigned whether or
		// not their keys are present, so customData lacking these keys sets them to null.
		final String soapActionData = IDataUtil.getString(cursor, "soapAction");
		this.soapAction = soapActionData != null ? soapActionData : null;
		final IData realInputSignatureRecordAsIData = IDataUtil.getIData(cursor, "nativeInputSignature");
		this.nativeInputSignature = realInputSignatureRecordAsIData;
		final IData realOutputSignatureRecordAsIData = IDataUtil.getIData(cursor, "nativeOutputSignature");
		this.nativeOutputSignature = realOutputSignatureRecordAsIData;
		cursor.destroy();
	}

}
