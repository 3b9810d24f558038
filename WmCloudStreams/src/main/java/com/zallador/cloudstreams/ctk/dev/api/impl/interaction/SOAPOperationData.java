/*
 * Holds one SOAP operation's definition and converts it between an IData document and the metadata
 * model types (SOAPOperationType, MapType, ParameterType, SOAPSignature). Building from IData goes
 * through setIData, which validates and rebuilds the mappings, parameters and both signatures,
 * throwing ResourceException on the first missing or invalid required field. Building from a
 * SOAPOperationType goes through load, which assigns the model's values straight to the fields
 * without validation. getIData goes the other way: it takes the superclass document and adds this
 * class's fields to it. The getters return the field instances themselves, so callers share the
 * lists with this object.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.metadata.handler.model.FormatterType;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.ParameterType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPSignature;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.XPathType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SOAPOperationData extends AbstractResourceData {

	private String type;
	private String soapAction;
	private boolean isHidden;
	private List<MapType> mappings;
	private List<ParameterType> parameters;
	/**
	 * Wraps XPathType and MapServiceType values into JAXB-style content elements when loadMapValue
	 * builds a ValueType.
	 */
	private ObjectFactory factory = new ObjectFactory();
	private SOAPSignature inputSignature;
	private SOAPSignature outputSignature;

	/**
	 * Leaves every field unset (null lists and signatures, isHidden false) until setters or
	 * setIData fill it.
	 */
	public SOAPOperationData() {
		
	}
	
	/**
	 * super(operationInfoIData) must run first, so the superclass receives the argument before the
	 * null check. A null argument then raises a missing-required-input error naming
	 * "resourceInfo".
	 */
	public SOAPOperationData(IData operationInfoIData) throws ResourceException {
		super(operationInfoIData);
		if (operationInfoIData == null) {
			throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "resourceInfo");
		} else {
			this.setIData(operationInfoIData);
		}
	}
	
	/**
	 * load dereferences the argument without a null check.
	 */
	public SOAPOperationData(SOAPOperationType soapOperationType) {
		super(soapOperationType);
		this.load(soapOperationType);
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public List<MapType> getMappings() {
		return mappings;
	}

	public void setMappings(List<MapType> mappings) {
		this.mappings = mappings;
	}

	public List<ParameterType> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParameterType> parameters) {
		this.parameters = parameters;
	}

	public ResourceType getResourceType() {
		return ResourceType.SOAP_OPERATION;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public SOAPSignature getInputSignature() {
		return inputSignature;
	}

	public void setInputSignature(SOAPSignature inputSignature) {
		this.inputSignature = inputSignature;
	}

	public SOAPSignature getOutputSignature() {
		return outputSignature;
	}

	public void setOutputSignature(SOAPSignature outputSignature) {
		this.outputSignature = outputSignature;
	}

	/**
	 * Starts from the superclass document and writes this class's keys into it, replacing any
	 * existing values under the same keys.
	 */
	@Override
	public IData getIData() {
		IData operationInfoIData = super.getIData();
		ValuesEmulator.put(operationInfoIData, "properties", this.getPropertiesAsIData());
		ValuesEmulator.put(operationInfoIData, "isHidden", this.isHidden);
		ValuesEmulator.put(operationInfoIData, "mappings", this.getMappingAsIData(this.mappings));
		// getParametersAsIData yields null, not an empty array, when there are no parameters.
		ValuesEmulator.put(operationInfoIData, "parameters", this.getParametersAsIData());
		ValuesEmulator.put(operationInfoIData, "type", this.type);
		ValuesEmulator.put(operationInfoIData, "soapAction", this.soapAction);
		// getSignatureAsIData never returns null, so both signature keys are present even when a
		// signature is unset.
		ValuesEmulator.put(operationInfoIData, "inputSignature", getSignatureAsIData(this.inputSignature));
		ValuesEmulator.put(operationInfoIData, "outputSignature", getSignatureAsIData(this.outputSignature));
		return operationInfoIData;
	}

	/**
	 * Fields are assigned in sequence and are not rolled back. If a later step throws, for example
	 * on a mapping without a name, soapAction, type and isHidden already hold the new values.
	 * Mappings and parameters keep their previous values when the document has no usable array,
	 * but both signatures are always replaced.
	 */
	public void setIData(IData operationInfoIData) throws ResourceException {
		this.soapAction = ValuesEmulator.getString(operationInfoIData, "soapAction");
		this.type = ValuesEmulator.getString(operationInfoIData, "type");
		this.isHidden = ValuesEmulator.getBoolean(operationInfoIData, "isHidden");
		// The casts require arrays of IData and IData values; any other stored type fails with
		// ClassCastException.
		IData[] mappingsData = (IData[]) ValuesEmulator.get(operationInfoIData, "mappings");
		this.loadMappings(mappingsData);
		IData[] parametersData = (IData[]) ValuesEmulator.get(operationInfoIData, "parameters");
		this.loadParameters(parametersData);
		IData inputSignature = (IData) ValuesEmulator.get(operationInfoIData, "inputSignature");
		this.loadInputSignature(inputSignature);
		IData outputSignature = (IData) ValuesEmulator.get(operationInfoIData, "outputSignature");
		this.loadOutputSignature(outputSignature);
	}

	/**
	 * Copies fields directly from the model with no validation, unlike setIData.
	 */
	private void load(SOAPOperationType soapOperationType) {
		this.setProperties(soapOperationType.getProperties());
		this.type = soapOperationType.getType();
		this.soapAction = soapOperationType.getSoapAction();
		this.isHidden = soapOperationType.isHidden();
		this.mappings = soapOperationType.getMappings();
		this.parameters = soapOperationType.getParameters();
		this.inputSignature = soapOperationType.getInputSignature();
		this.outputSignature = soapOperationType.getOutputSignature();
	}

	/**
	 * A null signature produces an empty IData rather than null. Headers and faults are written as
	 * String arrays, and each key is omitted when its list is null. The cursor is destroyed on
	 * both return paths.
	 */
	private IData getSignatureAsIData(SOAPSignature signature) {
		IData sigData = IDataFactory.create();
		IDataCursor cursor = sigData.getCursor();
		if (signature == null) {
			cursor.destroy();
			return sigData;
		}
		IDataUtil.put(cursor, "body", signature.getBody());

		List<String> headers = signature.getHeaders();
		if (headers != null) {
			String[] headersArray = headers.toArray(new String[0]);
			IDataUtil.put(cursor, "headers", headersArray);
		}
		
		List<String> faults = signature.getFaults();
		if (faults != null) {
			String[] faultsArray = faults.toArray(new String[0]);
			IDataUtil.put(cursor, "faults", faultsArray);
		}
		cursor.destroy();
		return sigData;

	}

	/**
	 * Returns null for a null or empty list. Otherwise it returns one IData per parameter, in list
	 * order. The "formatter" key is always written, holding null when the parameter has no
	 * formatter. The "args" key is written only when the formatter has at least one arg.
	 */
	private IData[] getParametersAsIData() {
		IData[] parametersIData = null;
		if (this.parameters != null && this.parameters.size() > 0) {
			parametersIData = new IData[this.parameters.size()];
			int parametersIndex = 0;
			for (ParameterType parameter : this.parameters) {
				IData parameterIData = IDataFactory.create();
				ValuesEmulator.put(parameterIData, "name", parameter.getName());
				ValuesEmulator.put(parameterIData, "description", parameter.getDescription());
				ValuesEmulator.put(parameterIData, "isRequired", parameter.getIsRequired());
				ValuesEmulator.put(parameterIData, "style", parameter.getStyle());
				ValuesEmulator.put(parameterIData, "defaultValue", parameter.getDefaultValue());
				ValuesEmulator.put(parameterIData, "dataType", parameter.getDataType());
				ValuesEmulator.put(parameterIData, "documentRef", parameter.getDocumentRef());
				ValuesEmulator.put(parameterIData, "isFixed", parameter.getIsFixed());
				FormatterType formatter = parameter.getFormatter();
				IData formatterIData = null;
				if (formatter != null) {
					formatterIData = IDataFactory.create();
					ValuesEmulator.put(formatterIData, "service", formatter.getService());
					ValuesEmulator.put(formatterIData, "type", formatter.getType());
					IData[] argsIData = null;
					List<FormatterType.Arg> argsList = formatter.getArg();
					if (argsList != null && argsList.size() > 0) {
						argsIData = new IData[argsList.size()];
						int argsIndex = 0;
						for (FormatterType.Arg arg : argsList) {
							IData argIData = IDataFactory.create();
							ValuesEmulator.put(argIData, "name", arg.getName());
							ValuesEmulator.put(argIData, "value", arg.getValue());
							// argsIndex advances in step with the loop, so an arg list of size 3
							// fills slots 0, 1 and 2 exactly.
							argsIData[argsIndex++] = argIData;
						}
						ValuesEmulator.put(formatterIData, "args", argsIData);
					}
				}
				ValuesEmulator.put(parameterIData, "formatter", formatterIData);
				parametersIData[parametersIndex++] = parameterIData;
			}
		}
		return parametersIData;
	}

	/**
	 * A null or empty array leaves the current mappings untouched. Otherwise the field is replaced
	 * by a new list before any entry is checked. An invalid entry therefore throws with
	 * this.mappings holding only the entries that came before it. The name, a context of IN or
	 * OUT, a source and a target are required.
	 */
	private void loadMappings(IData[] mappingsIData) throws ResourceException {
		if (mappingsIData != null && mappingsIData.length > 0) {
			this.mappings = new ArrayList<MapType>();
			for (IData mappingIData : mappingsIData) {
				MapType mapType = new MapType();
				String mapName = ValuesEmulator.getString(mappingIData, "name");
				if (mapName == null || mapName.isEmpty()) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							"operationInfo/mappings/name");
				} else {
					mapType.setName(mapName);
				}
				// Empty optional strings are treated like absent ones, leaving the model value
				// unset.
				String mapDisplayName = ValuesEmulator.getString(mappingIData, "displayName");
				if (mapDisplayName != null && !mapDisplayName.isEmpty()) {
					mapType.setDisplayName(mapDisplayName);
				}
				String mapDescription = ValuesEmulator.getString(mappingIData, "description");
				if (mapDescription != null && !mapDescription.isEmpty()) {
					mapType.setDescription(mapDescription);
				}
				// Only true is written, so a false flag leaves the MapType default in place.
				boolean requiredMap = ValuesEmulator.getBoolean(mappingIData, "isRequired");
				if (requiredMap) {
					mapType.setRequired(requiredMap);
				}
				boolean fixedMap = ValuesEmulator.getBoolean(mappingIData, "isFixed");
				if (fixedMap) {
					mapType.setFixed(fixedMap);
				}
				String mapContext = ValuesEmulator.getString(mappingIData, "context");
				if (mapContext == null || mapContext.isEmpty()) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							"operationInfo/mappings/context");
				} else if (!"IN".equals(mapContext) && !"OUT".equals(mapContext)) {
					throw ResourceException.createInvalidInputException(this.getResourceType(),
							"operationInfo/mappings/context", mapContext, "'IN' or 'OUT'");
				}
				mapType.setContext(mapContext);

				// Parse Source
				IData sourceIData = (IData) ValuesEmulator.get(mappingIData, "source");
				if (sourceIData == null) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							"operationInfo/mappings/source");
				} else {
					mapType.setSource(this.loadMapValue(sourceIData, "source"));
				}
				// Parse Target
				IData targetIData = (IData) ValuesEmulator.get(mappingIData, "target");
				if (targetIData == null) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							"operationInfo/mappings/target");
				} else {
					mapType.setTarget(this.loadMapValue(targetIData, "target"));
				}
				this.mappings.add(mapType);

			}

		}
	}

	/**
	 * Builds the error path in field as it goes. For example, a target XPATH value without
	 * documentRef reports "operationInfo/mappings/target/documentRef". XPATH requires content and
	 * documentRef, and SERVICE requires a service document with nsName. Any other type stores its
	 * content string as-is, which may be null.
	 */
	private ValueType loadMapValue(IData valueIData, String context) throws ResourceException {
		StringBuffer field = new StringBuffer("operationInfo");
		field.append("/").append("mappings").append("/").append(context).append("/");
		ValueType value = new ValueType();
		String valueType = ValuesEmulator.getString(valueIData, "type");
		if (valueType == null || valueType.isEmpty()) {
			field.append("type");
			throw ResourceException.createMissingRequiredInputException(this.getResourceType(), field.toString());
		} else {
			value.setType(valueType);
			if (valueType.equals("XPATH")) {
				// Content is checked before documentRef, so a value missing both reports only
				// content.
				String content = ValuesEmulator.getString(valueIData, "content");
				if (content == null || content.isEmpty()) {
					field.append("content");
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							field.toString());
				}
				String documentRef = ValuesEmulator.getString(valueIData, "documentRef");
				if (documentRef == null || documentRef.isEmpty()) {
					field.append("documentRef");
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							field.toString());
				} else {
					value.setDocumentRef(documentRef);
				}
				XPathType xPathType = new XPathType();
				xPathType.setContent(content);
				value.getContent().add(factory.createValueTypeXpath(xPathType));
			} else if (valueType.equals("SERVICE")) {
				// "service" is appended before the null check, so a missing service reports
				// ".../source/service" or ".../target/service", and deeper errors extend that
				// path.
				field.append("service");
				Object service = ValuesEmulator.get(valueIData, "service");
				if (service == null) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							field.toString());
				}
				IData serviceIData = (IData) service;
				field.append("/");
				String serviceNSName = ValuesEmulator.getString(serviceIData, "nsName");
				// Only null is rejected here, so an empty nsName is accepted.
				if (serviceNSName == null) {
					field.append("nsName");
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
							field.toString());
				}
				// Service type and hint are optional and are copied even when null.
				String serviceType = ValuesEmulator.getString(serviceIData, "type");
				String serviceHint = ValuesEmulator.getString(serviceIData, "hint");
				MapServiceType mapServiceType = new MapServiceType();
				mapServiceType.setNsName(serviceNSName);
				mapServiceType.setType(serviceType);
				mapServiceType.setHint(serviceHint);
				IData[] argsIData = (IData[]) ValuesEmulator.get(serviceIData, "args");
				if (argsIData != null) {
					// The path becomes ".../service/args/", and a nameless arg then reports
					// ".../service/args/name".
					field.append("args").append("/");
					List<MapServiceType.Arg> argsList = new ArrayList<MapServiceType.Arg>();
					for (IData argIData : argsIData) {
						MapServiceType.Arg arg = new MapServiceType.Arg();
						String argName = ValuesEmulator.getString(argIData, "name");
						if (argName == null) {
							field.append("name");
							throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
									field.toString());
						} else {
							arg.setName(argName);
						}
						arg.setContent(ValuesEmulator.getString(argIData, "content"));
						argsList.add(arg);
					}
					// The args are appended to the list the model already holds rather than
					// replacing it.
					mapServiceType.getArg().addAll(argsList);
				}
				value.getContent().add(factory.createValueTypeService(mapServiceType));
			} else {
				// Covers every type other than XPATH and SERVICE. Content is not required and may
				// be added as null.
				String content = ValuesEmulator.getString(valueIData, "content");
				value.getContent().add(content);
			}
		}
		return value;
	}

	/**
	 * A null array keeps the current parameters, but an empty array replaces them with an empty
	 * list. This differs from loadMappings, which ignores empty arrays. Name and style are
	 * required, and their error fields are the bare names "name" and "style". documentRef and
	 * formatter are read only when dataType is "Record". As with mappings, a failing entry leaves
	 * the new list partly filled.
	 */
	private void loadParameters(IData[] parametersIData) throws ResourceException {
		if (parametersIData != null) {
			this.parameters = new ArrayList<ParameterType>();
			for (IData parameterIData : parametersIData) {
				ParameterType parameter = new ParameterType();
				String parameterName = ValuesEmulator.getString(parameterIData, "name");
				if (parameterName == null || parameterName.isEmpty()) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "name");
				} else {
					parameter.setName(parameterName);
				}
				String parameterDescription = ValuesEmulator.getString(parameterIData, "description");
				if (parameterDescription != null && !parameterDescription.isEmpty()) {
					parameter.setDescription(parameterDescription);
				}
				boolean requiredParameter = ValuesEmulator.getBoolean(parameterIData, "isRequired");
				if (requiredParameter) {
					// String.valueOf(true) stores "true". A false flag stays unset rather than
					// becoming "false".
					parameter.setIsRequired(String.valueOf(requiredParameter));
				}
				String parameterStyle = ValuesEmulator.getString(parameterIData, "style");
				if (parameterStyle == null || parameterStyle.isEmpty()) {
					throw ResourceException.createMissingRequiredInputException(this.getResourceType(), "style");
				} else {
					parameter.setStyle(parameterStyle);
				}
				String parameterDefaultValue = ValuesEmulator.getString(parameterIData, "defaultValue");
				if (parameterDefaultValue != null && !parameterDefaultValue.isEmpty()) {
					parameter.setDefaultValue(parameterDefaultValue);
				}
				String parameterDataType = ValuesEmulator.getString(parameterIData, "dataType");
				if (parameterDataType != null && !parameterDataType.isEmpty()) {
					parameter.setDataType(parameterDataType);
				}
				// This uses the raw dataType, and the match is case-sensitive. For any other type,
				// documentRef and formatter in the input are ignored.
				if ("Record".equals(parameterDataType)) {
					String parameterDocumentRef = ValuesEmulator.getString(parameterIData, "documentRef");
					if (parameterDocumentRef == null || parameterDocumentRef.isEmpty()) {
						throw ResourceException.createMissingRequiredInputException(this.getResourceType(),
								"operationInfo/parameters/documentRef",
								"operationInfo/parameters/dataType' is defined as 'Record'");
					} else {
						parameter.setDocumentRef(parameterDocumentRef);
					}
					IData formatterIData = (IData) ValuesEmulator.get(parameterIData, "formatter");
					// A FormatterType is always built here, but it is attached only when the input
					// has a formatter document.
					FormatterType formatterType = new FormatterType();
					if (formatterIData != null) {
						String serviceNSName = ValuesEmulator.getString(formatterIData, "service");
						formatterType.setService(serviceNSName);
						String serviceType = ValuesEmulator.getString(formatterIData, "type");
						formatterType.setType(serviceType);
						IData[] argsIData = (IData[]) ValuesEmulator.get(formatterIData, "args");
						if (argsIData != null) {
							List<FormatterType.Arg> argsList = new ArrayList<FormatterType.Arg>();
							for (IData argIData : argsIData) {
								FormatterType.Arg arg = new FormatterType.Arg();
								// Formatter arg names and values are not validated and may be
								// null.
								arg.setName(ValuesEmulator.getString(argIData, "name"));
								arg.setValue(ValuesEmulator.getString(argIData, "value"));
								argsList.add(arg);
							}
							formatterType.getArg().addAll(argsList);
						}
						parameter.setFormatter(formatterType);
					}
				}
				boolean fixedParameter = ValuesEmulator.getBoolean(parameterIData, "isFixed");
				if (fixedParameter) {
					parameter.setIsFixed(String.valueOf(fixedParameter));
				}
				this.parameters.add(parameter);
			}
		}
	}

	/**
	 * Always replaces outputSignature with a new SOAPSignature. Headers and faults are appended
	 * only when present and non-empty, leaving the new signature's lists empty otherwise.
	 */
	private void loadOutputSignature(IData signature) {
		this.outputSignature = new SOAPSignature();
		IDataMap signatureMap = new IDataMap(signature);
		this.outputSignature.setBody(signatureMap.getAsString("body"));
		String[] headers = signatureMap.getAsStringArray("headers");
		String[] faults = signatureMap.getAsStringArray("faults");

		if (headers != null && headers.length > 0) {
			this.outputSignature.getHeaders().addAll(Arrays.asList(headers));
		}
		if (faults != null && faults.length > 0) {
			this.outputSignature.getFaults().addAll(Arrays.asList(faults));
		}
	}

	/**
	 * Reads only body and headers. Any faults in the input document are not read, so the input
	 * signature never gains faults here.
	 */
	private void loadInputSignature(IData signature) {
		this.inputSignature = new SOAPSignature();
		IDataMap signatureMap = new IDataMap(signature);
		this.inputSignature.setBody(signatureMap.getAsString("body"));
		String[] headers = signatureMap.getAsStringArray("headers");
		if (headers != null && headers.length > 0) {
			this.inputSignature.getHeaders().addAll(Arrays.asList(headers));
		}
	}
}
