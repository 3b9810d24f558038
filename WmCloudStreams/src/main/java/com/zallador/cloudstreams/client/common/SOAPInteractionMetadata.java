/*
 * Builds SOAP interaction metadata from an IData whose "signature" record holds "input" and
 * "output" records. The full constructor passes the input and mappings to the superclass. It then
 * registers header doc types in inputHeaders and outputHeaders, merges the SOAP header mappings
 * into each CustomHeader, and finally reads the body doc types, SOAP action and fault doc types.
 * The header queries filter mapModels against those header maps, so they only see headers that
 * initHeader registered.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SOAPInteractionMetadata extends AbstractInteractionMetadata {
	private String inputBodyDocType;
	private String outputBodyDocType;
	private List<String> faultDocTypes;
	private String defaultHeaderName;
	private String soapAction;

	/**
	 * Only faultDocTypes is created here, so getFaultSignatureInfo returns an empty array while
	 * the body doc types and soapAction stay null.
	 */
	public SOAPInteractionMetadata() {
		faultDocTypes = new ArrayList<String>();
	}

	@Deprecated
	public SOAPInteractionMetadata(IData input, List<MappingsModel> globalMappings) {
		this(input, globalMappings, null);
	}

	/**
	 * initHeader runs first and pulls mappings through getHeaderMappingModels, so header flags and
	 * default values are built from whatever mapModels holds once the superclass constructor
	 * returns.
	 */
	public SOAPInteractionMetadata(IData input, List<MappingsModel> globalMappings, Map<String, LookupModel> globalLookups) {
		super(input, globalMappings, globalLookups, MappingsModel.SOURCE.SOAP);
		initHeader(input);
		initBody(input);
		initFaults(input);
	}

	private void initFaults(IData input) {
		// The list is created before any lookup, so a missing signature or output record gives an
		// empty list rather than null; names keep array order and duplicates are kept.
		faultDocTypes = new ArrayList<String>();
		IDataCursor cursor = input.getCursor();
		IData signatureData = IDataUtil.getIData(cursor, "signature");
		if (signatureData == null)
			return;
		IDataCursor signatureCursor = signatureData.getCursor();
		IData outputData = IDataUtil.getIData(signatureCursor, "output");
		if (outputData == null)
			return;
		IDataCursor outputCursor = outputData.getCursor();
		String[] stringArray = IDataUtil.getStringArray(outputCursor, "faultDocTypes");
		if (stringArray != null) {
			for (int i = 0 ; i < stringArray.length; i++) {
				String header = stringArray[i];
				faultDocTypes.add(header);
			}
		}
		outputCursor.destroy();
		signatureCursor.destroy();
		cursor.destroy();
	}

	/**
	 * Everything here depends on "signature/input": if it is missing the method returns before
	 * reading soapAction or the output body type, so all three stay null.
	 */
	private void initBody(IData input) {
		IDataCursor cursor = input.getCursor();
		IData signatureData = IDataUtil.getIData(cursor, "signature");
		if (signatureData == null)
			return;
		IDataCursor signatureCursor = signatureData.getCursor();
		IData inputData = IDataUtil.getIData(signatureCursor, "input");
		if (inputData == null)
			return;
		IDataCursor inputCursor = inputData.getCursor();
		inputBodyDocType = IDataUtil.getString(inputCursor, "bodyDocType");
		inputCursor.destroy();
		// soapAction is read from the signature record itself, not from its input or output child.
		soapAction = IDataUtil.getString(signatureCursor, "soapAction");
		IData outputData = IDataUtil.getIData(signatureCursor, "output");
		if (outputData == null)
			return;
		IDataCursor outputCursor = outputData.getCursor();
		outputBodyDocType = IDataUtil.getString(outputCursor, "bodyDocType");
		outputCursor.destroy();
		signatureCursor.destroy();
		cursor.destroy();
	}

	/**
	 * Creates one CustomHeader per name in headerDocTypes, keyed by name, so a repeated name
	 * replaces the earlier entry.
	 */
	protected void initHeader(IData input) {
		IDataCursor cursor = input.getCursor();
		IData signatureData = IDataUtil.getIData(cursor, "signature");
		if (signatureData == null)
			return;
		IDataCursor signatureCursor = signatureData.getCursor();
		IData inputData = IDataUtil.getIData(signatureCursor, "input");
		if (inputData == null)
			return;
		IDataCursor inputCursor = inputData.getCursor();
		String[] stringArray = IDataUtil.getStringArray(inputCursor, "headerDocTypes");
		if (stringArray != null) {
			for (int i = 0 ; i < stringArray.length; i++) {
				String header = stringArray[i];
				CustomHeader headerModel = new CustomHeader(header);
				inputHeaders.put(header, headerModel);
			}
		}
		inputCursor.destroy();
		// Input headers are merged before the output record is looked up, so without an output
		// record the output headers are neither registered nor merged.
		initHeaderModel(inputHeaders, MappingsModel.CONTEXT.IN);
		// output
		IData outputData = IDataUtil.getIData(signatureCursor, "output");
		if (outputData == null)
			return;
		IDataCursor outputCursor = outputData.getCursor();
		stringArray = IDataUtil.getStringArray(outputCursor, "headerDocTypes");
		if (stringArray != null) {
			for (int i = 0 ; i < stringArray.length; i++) {
				String header = stringArray[i];
				CustomHeader headerModel = new CustomHeader(header);
				outputHeaders.put(header, headerModel);
			}
		}
		outputCursor.destroy();
		signatureCursor.destroy();
		cursor.destroy();

		initHeaderModel(outputHeaders, MappingsModel.CONTEXT.OUT);
	}

	/**
	 * Mappings can only raise flags: required and fixed are ORed with the header's current values.
	 * Example: mapping required=false and header mandatory=true give mandatory=true, and active is
	 * set to that same merged value.
	 */
	private void initHeaderModel(Map<String, CustomHeader> headerModelMap, MappingsModel.CONTEXT context) {
		List<MappingsModel> mappings = getHeaderMappingModels(context);
		for (MappingsModel mapping : mappings) {
			String docref = mapping.getDocumentRefName();
			if ((docref != null) && (headerModelMap.containsKey(docref))) {
				CustomHeader headerModel = headerModelMap.get(docref);
				boolean isRequired = mapping.isRequired() | headerModel.isMandatory();
				headerModel.setMandatory(isRequired);
				headerModel.setActive(isRequired);
				// decide if value is fixed, based on mappings
				boolean isFixed = mapping.isFixed() | headerModel.isFixed();
				headerModel.setFixed(isFixed);
				// For XPATH targets the default value becomes an IData (a new one if it was null
				// or not IData), and each such mapping writes its value and name into it through
				// putNode, so several XPATH mappings on one header add to one document.
				if ("XPATH".equals(mapping.getTargetMapType())) {
					Object defaultValue = headerModel.getDefaultValue();
					if (defaultValue == null || !(defaultValue instanceof IData)) {
						defaultValue = IDataFactory.create();
					}
					IDataWmPathProcessor.putNode((IData) defaultValue, mapping.getValue(), mapping.getName());
					headerModel.setDefaultValue(defaultValue);
				}
			}
		}
	}

	/**
	 * Adds one entry per matching IN mapping rather than per header, so two IN mappings
	 * referencing header H give [H, H].
	 */
	@Override
	public Collection<String> getDefaultHeaderInputDocTypes() {
		List<String> temp = new ArrayList<String>();
		for (MappingsModel model : mapModels) {
			if (model.getDocumentRefName() != null) {
				if ((model.getContext() == MappingsModel.CONTEXT.IN) && (inputHeaders.containsKey(model.getDocumentRefName()))) {
					temp.add(model.getDocumentRefName());
				}
			}
		}
		return temp;
	}

	@Override
	public Collection<String> getDefaultHeaderOutputDocTypes() {
		List<String> temp = new ArrayList<String>();
		for (MappingsModel model : mapModels) {
			if (model.getDocumentRefName() != null) {
				if ((model.getContext() == MappingsModel.CONTEXT.OUT) && (outputHeaders.containsKey(model.getDocumentRefName()))) {
					temp.add(model.getDocumentRefName());
				}
			}
		}
		return temp;
	}

	@Override
	public String getInputBodyDocType() {
		return inputBodyDocType;
	}

	@Override
	public String getOutputBodyDocType() {
		return outputBodyDocType;
	}

	/**
	 * Returns the live list, so changes a caller makes also show up in getFaultSignatureInfo.
	 */
	@Override
	public List<String> getFaultDocTypes() {
		return faultDocTypes;
	}

	public String getDefaultHeaderName() {
		return defaultHeaderName;
	}

	public void setDefaultHeaderName(String defaultHeaderName) {
		this.defaultHeaderName = defaultHeaderName;
	}

	/**
	 * Always a one-element array, whose element is null when no input body doc type was read.
	 */
	@Override
	public String[] getInputBodySignatureInfo() {
		return new String[]{inputBodyDocType};
	}

	@Override
	public String[] getOutputBodySignatureInfo() {
		return new String[]{outputBodyDocType};
	}

	@Override
	public String[] getFaultSignatureInfo() {
		return faultDocTypes.toArray(new String[faultDocTypes.size()]);
	}

	public String getSoapAction() {
		return soapAction;
	}

	@Override
	protected MappingsModel.SOURCE mappingModelType() {
		return MappingsModel.SOURCE.SOAP;
	}

	/**
	 * A null context matches any mapping whose document is a registered input or output header,
	 * whatever the mapping's own context. IN or OUT also requires the mapping's context to match
	 * and the document to be in that direction's map. Mappings without a document reference are
	 * never returned.
	 */
	@Override
	public List<MappingsModel> getHeaderMappingModels(MappingsModel.CONTEXT context) {
		List<MappingsModel> list = new ArrayList<MappingsModel>();
		for (MappingsModel model : mapModels) {
			String refDoc = model.getDocumentRefName();
			if (refDoc == null)
				continue;
			if (context == null && (inputHeaders.containsKey(refDoc) || outputHeaders.containsKey(refDoc)))
				list.add(model);
			else if (context == MappingsModel.CONTEXT.IN && context == model.getContext() && inputHeaders.containsKey(refDoc))
				list.add(model);
			else if (context == MappingsModel.CONTEXT.OUT && context == model.getContext() && outputHeaders.containsKey(refDoc))
				list.add(model);
		}
		return list;
	}
}
