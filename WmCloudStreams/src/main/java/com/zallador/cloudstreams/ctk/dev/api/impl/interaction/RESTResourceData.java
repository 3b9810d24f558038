/*
 * Holds one REST resource definition (HTTP method, path, type, hidden flag, auth, tag, mappings,
 * parameters, request and responses) and converts it between three forms: the RESTResourceType
 * metadata model, an IData document, and these fields. Data enters either through the
 * RESTResourceType constructor, which stores what the model's getters return, or through setIData,
 * which builds new model objects from IData using the private load helpers. getIData goes the
 * other way, turning the fields back into nested IData through the private getXAsIData helpers.
 * validate checks the loaded fields, collects messages into a ValidationInfo, and may also reset
 * request and response dimensions. loadParts and getPartsAsIData keep the parts field pointing at
 * the same list as the request's parts.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.FormatterType;
import com.zallador.cloudstreams.metadata.handler.model.HeaderType;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.ParameterType;
import com.zallador.cloudstreams.metadata.handler.model.PartType;
import com.zallador.cloudstreams.metadata.handler.model.RESTRequestType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResourceType;
import com.zallador.cloudstreams.metadata.handler.model.RESTResponseType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.XPathType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Name, display name and properties come from AbstractResourceData (getName, getDisplayName,
 * setProperties, getPropertiesAsIData); only the REST-specific state lives here.
 */
public class RESTResourceData extends AbstractResourceData {

	private String method;
	private String path;
	private String type;
	/**
	 * A primitive, so it reads false until setIData, load or setHidden sets it, and getIData
	 * always writes a Boolean rather than null.
	 */
	private boolean isHidden;
	private String auth;
	private String tag;

	private List<MapType> mappings;
	private List<ParameterType> parameters;
	/**
	 * Stays null when no "request" entry was loaded; getRequestAsIData then writes a null
	 * "request" and validate skips all request checks.
	 */
	private RESTRequestType request;
	private List<RESTResponseType> responses;

	/**
	 * Wraps XPath and service values into the element form that ValueType content expects, in
	 * loadMapValue; plain text content is added without it.
	 */
	private ObjectFactory factory = new ObjectFactory();

	/**
	 * Refers to the same list as request.getParts(): loadParts creates it and hands it to the
	 * request, and getPartsAsIData re-reads it from the request.
	 */
	private List<PartType> parts;

	/**
	 * Leaves every field null (isHidden false) until the setters or setIData fill them; validate
	 * iterates parameters and mappings, so those must be set first.
	 */
	public RESTResourceData() {
	}

	/**
	 * Java requires the super call first, so the base constructor sees the input before the null
	 * check runs. A null input then raises the missing-input exception naming "resourceInfo"
	 * instead of reaching setIData.
	 */
	public RESTResourceData(IData resourceInfoIData) throws ResourceException {
		super(resourceInfoIData);
		if (resourceInfoIData == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "resourceInfo");
		}
		setIData(resourceInfoIData);
	}

	public RESTResourceData(RESTResourceType restResourceType) {
		super(restResourceType);
		// Unlike setIData, this path does not fill the parts field, so getParts stays null until
		// getPartsAsIData runs.
		load(restResourceType);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(final String method) {
		this.method = method;
	}

	public String getPath() {
		return path;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(final boolean isHidden) {
		this.isHidden = isHidden;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(final String auth) {
		this.auth = auth;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(final String tag) {
		this.tag = tag;
	}

	public List<MapType> getMappings() {
		return mappings;
	}

	public void setMappings(final List<MapType> mappings) {
		this.mappings = mappings;
	}

	public List<ParameterType> getParameters() {
		return parameters;
	}

	public void setParameters(final List<ParameterType> parameters) {
		this.parameters = parameters;
	}

	public RESTRequestType getRequest() {
		return request;
	}

	public void setRequest(final RESTRequestType request) {
		this.request = request;
	}

	public List<RESTResponseType> getResponses() {
		return responses;
	}

	public void setResponses(final List<RESTResponseType> responses) {
		this.responses = responses;
	}

	public List<PartType> getParts() {
		return parts;
	}

	public void setParts(final List<PartType> parts) {
		this.parts = parts;
	}

	@Override
	public IData getIData() {
		// Starts from the base class document and adds the REST keys to it, so base entries such
		// as name stay present and any same-named key is overwritten here.
		IData resourceInfoIData = super.getIData();

		ValuesEmulator.put(resourceInfoIData, "properties", getPropertiesAsIData());
		ValuesEmulator.put(resourceInfoIData, "method", method);
		ValuesEmulator.put(resourceInfoIData, "path", path);
		ValuesEmulator.put(resourceInfoIData, "isHidden", isHidden);
		ValuesEmulator.put(resourceInfoIData, "auth", auth);
		ValuesEmulator.put(resourceInfoIData, "type", type);
		ValuesEmulator.put(resourceInfoIData, "tag", tag);

		// Mappings are turned into IData by the inherited getMappingAsIData, with the field passed
		// in; every other list uses a private helper in this class.
		ValuesEmulator.put(resourceInfoIData, "mappings", getMappingAsIData(mappings));

		ValuesEmulator.put(resourceInfoIData, "parameters", getParametersAsIData());

		ValuesEmulator.put(resourceInfoIData, "request", getRequestAsIData());

		ValuesEmulator.put(resourceInfoIData, "responses", getResponsesAsIData());

		return resourceInfoIData;
	}

	/**
	 * Mappings and parameters are always rebuilt, as an empty list when their key is missing.
	 * request and responses keep their earlier values when their key is absent, because
	 * loadRequest ignores null and the responses call is guarded. A "mappings", "parameters" or
	 * "responses" value that is not an IData array, or a "request" value that is not an IData,
	 * fails the cast with ClassCastException.
	 */
	public void setIData(IData resourceInfoIData) throws ResourceException {

		method = ValuesEmulator.getString(resourceInfoIData, "method");
		path = ValuesEmulator.getString(resourceInfoIData, "path");
		type = ValuesEmulator.getString(resourceInfoIData, "type");
		isHidden = ValuesEmulator.getBoolean(resourceInfoIData, "isHidden");
		auth = ValuesEmulator.getString(resourceInfoIData, "auth");
		tag = ValuesEmulator.getString(resourceInfoIData, "tag");

		IData[] mappingsData = (IData[]) ValuesEmulator.get(resourceInfoIData, "mappings");
		loadMappings(mappingsData);

		IData[] parametersData = (IData[]) ValuesEmulator.get(resourceInfoIData, "parameters");
		loadParameters(parametersData);

		IData requestData = (IData) ValuesEmulator.get(resourceInfoIData, "request");
		loadRequest(requestData);

		IData[] responsesIData = (IData[]) ValuesEmulator.get(resourceInfoIData, "responses");
		if (responsesIData != null) {
			loadResponses(responsesIData);
		}
	}

	/**
	 * Copies fields straight from the model without the empty-string and false-flag filtering that
	 * the IData loaders apply, so whatever the model holds is kept as it is.
	 */
	private void load(RESTResourceType restResourceType) {
		setProperties(restResourceType.getProperties());
		method = restResourceType.getMethod();
		path = restResourceType.getPath();
		type =  restResourceType.getType();
		isHidden = restResourceType.isHidden();
		auth = restResourceType.getAuth();
		mappings = restResourceType.getMappings();
		parameters = restResourceType.getParameters();
		request = restResourceType.getRequest();
		// The model exposes its response list through getResponse, in the singular, and this
		// stores it as the responses field.
		responses = restResourceType.getResponse();
		tag = restResourceType.getTag();
	}

	/**
	 * Builds a new MapType for each entry. Display name and description are set only when
	 * non-empty, and isRequired and isFixed only when true, so an empty string or false leaves the
	 * model's own default in place.
	 */
	private void loadMappings(IData[] mappingsIData) throws ResourceException {
		mappings = new ArrayList<>();
		if (mappingsIData != null && mappingsIData.length > 0) {
			for (IData mappingIData : mappingsIData) {
				MapType mapType = new MapType();

				String mapName = ValuesEmulator.getString(mappingIData, "name");
				mapType.setName(mapName);

				String mapDisplayName = ValuesEmulator.getString(mappingIData, "displayName");
				if (mapDisplayName != null && !mapDisplayName.isEmpty()) {
					mapType.setDisplayName(mapDisplayName);
				}

				String mapDescription = ValuesEmulator.getString(mappingIData, "description");
				if (mapDescription != null && !mapDescription.isEmpty()) {
					mapType.setDescription(mapDescription);
				}

				boolean requiredMap = ValuesEmulator.getBoolean(mappingIData, "isRequired");
				if (requiredMap) {
					mapType.setRequired(requiredMap);
				}

				boolean fixedMap = ValuesEmulator.getBoolean(mappingIData, "isFixed");
				if (fixedMap) {
					mapType.setFixed(fixedMap);
				}

				String mapContext = ValuesEmulator.getString(mappingIData, "context");
				mapType.setContext(mapContext);

				// Source and target are optional; a missing one stays unset on the MapType, and
				// validate later hands that unset value to validateMapping.
				IData sourceIData = (IData) ValuesEmulator.get(mappingIData, "source");
				if (sourceIData != null) {
					mapType.setSource(loadMapValue(sourceIData, "source"));
				}
				IData targetIData = (IData) ValuesEmulator.get(mappingIData, "target");
				if (targetIData != null) {
					mapType.setTarget(loadMapValue(targetIData, "target"));
				}
				mappings.add(mapType);
			}
		}
	}

	/**
	 * Picks the content form from the value's "type" string: XPATH wraps "content" in an XPathType
	 * and also keeps "documentRef"; SERVICE builds a MapServiceType from the nested "service"
	 * IData; any other type, including null, stores "content" as a plain string.
	 */
	private ValueType loadMapValue(IData valueIData, String context) throws ResourceException {
		StringBuffer field = new StringBuffer("resourceInfo");
		field.append("/").append("mappings").append("/").append(context).append("/");

		ValueType value = new ValueType();
		String valueType = ValuesEmulator.getString(valueIData, "type");
		value.setType(valueType);

		// With type "XPATH", content and documentRef are read and the content is stored as one
		// XPath element, so the ValueType carries its reference in documentRef and the expression
		// in content.
		if ("XPATH".equals(valueType)) {
			String content = ValuesEmulator.getString(valueIData, "content");
			String documentRef = ValuesEmulator.getString(valueIData, "documentRef");
			value.setDocumentRef(documentRef);
			XPathType xPathType = new XPathType();
			xPathType.setContent(content);
			value.getContent().add(factory.createValueTypeXpath(xPathType));
		} else if ("SERVICE".equals(valueType)) {
			field.append("service");
			Object service = ValuesEmulator.get(valueIData, "service");
			// When the "service" entry is missing, the value keeps only its type and gets no
			// content.
			if (service != null) {
				IData serviceIData = (IData)service;
				field.append("/");
				String serviceNSName = ValuesEmulator.getString(serviceIData, "nsName");
				String serviceType = ValuesEmulator.getString(serviceIData, "type");
				String serviceHint = ValuesEmulator.getString(serviceIData, "hint");
				MapServiceType mapServiceType = new MapServiceType();
				mapServiceType.setNsName(serviceNSName);
				mapServiceType.setType(serviceType);
				mapServiceType.setHint(serviceHint);
				// Each arg entry becomes a MapServiceType.Arg with its name and content. A missing
				// "args" array adds no args, while an empty array adds none as well.
				IData[] argsIData = (IData[])ValuesEmulator.get(serviceIData, "args");
				if (argsIData != null) {
					field.append("args").append("/");
					List<MapServiceType.Arg> argsList = new ArrayList<>();
					for (IData argIData : argsIData) {
						MapServiceType.Arg arg = new MapServiceType.Arg();
						String argName = ValuesEmulator.getString(argIData, "name");
						arg.setName(argName);
						arg.setContent(ValuesEmulator.getString(argIData, "content"));
						argsList.add(arg);
					}
					mapServiceType.getArg().addAll(argsList);
				}
				value.getContent().add(factory.createValueTypeService(mapServiceType));
			}
		} else {
			// A null content adds nothing, so the content list stays empty rather than holding a
			// null.
			String content = ValuesEmulator.getString(valueIData, "content");
			if (content != null) {
				value.getContent().add(content);
			}
		}
		return value;
	}

	/**
	 * Always starts a new list, so a missing "parameters" array yields an empty list and never
	 * null, which validate depends on when it loops.
	 */
	private void loadParameters(IData[] parametersIData) throws ResourceException {
		parameters = new ArrayList<>();
		if (parametersIData != null) {
			for (IData parameterIData : parametersIData) {
				ParameterType parameter = new ParameterType();

				String parameterName = ValuesEmulator.getString(parameterIData, "name");
				parameter.setName(parameterName);

				String parameterDescription = ValuesEmulator.getString(parameterIData, "description");
				if (parameterDescription != null && !parameterDescription.isEmpty()) {
					parameter.setDescription(parameterDescription);
				}

				boolean requiredParameter = ValuesEmulator.getBoolean(parameterIData, "isRequired");
				if (requiredParameter) {
					// The model keeps this flag as a String, so true is stored as "true" and false
					// leaves it unset.
					parameter.setIsRequired(String.valueOf(requiredParameter));
				}

				String parameterStyle = ValuesEmulator.getString(parameterIData, "style");
				parameter.setStyle(parameterStyle);

				String parameterDefaultValue = ValuesEmulator.getString(parameterIData, "defaultValue");
				if (parameterDefaultValue != null && !parameterDefaultValue.isEmpty()) {
					parameter.setDefaultValue(parameterDefaultValue);
				}

				String parameterDataType = ValuesEmulator.getString(parameterIData, "dataType");
				if (parameterDataType != null && !parameterDataType.isEmpty()) {
					parameter.setDataType(parameterDataType);
				}

				// Only parameters whose dataType is exactly "Record" carry a document reference
				// and a formatter; for other data types both are ignored even when present in the
				// input.
				if ("Record".equals(parameterDataType)) {
					String parameterDocumentRef = ValuesEmulator.getString(parameterIData, "documentRef");
					parameter.setDocumentRef(parameterDocumentRef);

					IData formatterIData = (IData) ValuesEmulator.get(parameterIData, "formatter");
					// A FormatterType is created even when no "formatter" entry exists, so every
					// Record parameter loaded here has a non-null formatter, possibly with a null
					// service, which validate then passes to validateDocRef.
					FormatterType formatterType = new FormatterType();
					if (formatterIData != null) {
						String serviceNSName = ValuesEmulator.getString(formatterIData, "service");
						formatterType.setService(serviceNSName);
						String serviceType = ValuesEmulator.getString(formatterIData, "type");
						formatterType.setType(serviceType);
						IData[] argsIData = (IData[]) ValuesEmulator.get(formatterIData, "args");
						if (argsIData != null) {
							List<FormatterType.Arg> argsList = new ArrayList<>();
							for (IData argIData : argsIData) {
								FormatterType.Arg arg = new FormatterType.Arg();
								arg.setName(ValuesEmulator.getString(argIData, "name"));
								arg.setValue(ValuesEmulator.getString(argIData, "value"));
								argsList.add(arg);
							}
							formatterType.getArg().addAll(argsList);
						}
					}
					parameter.setFormatter(formatterType);
				}

				boolean fixedParameter = ValuesEmulator.getBoolean(parameterIData, "isFixed");
				if (fixedParameter) {
					// Stored as the String "true", as with isRequired above; false leaves the
					// model default.
					parameter.setIsFixed(String.valueOf(fixedParameter));
				}

				parameters.add(parameter);
			}
		}
	}

	/**
	 * A null input leaves the request field and the parts field as they were; otherwise a new
	 * RESTRequestType replaces any earlier request.
	 */
	private void loadRequest(IData requestIData) throws ResourceException {
		if (requestIData != null) {
			request = new RESTRequestType();

			String requestName = ValuesEmulator.getString(requestIData, "name");
			request.setName(requestName);

			String builderType = ValuesEmulator.getString(requestIData, "builderType");
			String documentRef = ValuesEmulator.getString(requestIData, "documentRef");

			request.setBuilderType(builderType);

			String messageFormatterType = ValuesEmulator.getString(requestIData, "messageFormatterType");
			request.setMessageFormatterType(messageFormatterType);
			request.setDocumentRef(documentRef);

			boolean excludeRoot = ValuesEmulator.getBoolean(requestIData, "excludeRoot");
			if (excludeRoot) {
				request.setExcludeRoot(excludeRoot);
			}

			// The dimension is copied whatever its value; validate later brings any value other
			// than 0 or 1 back to 0.
			int dimension = ValuesEmulator.getInt(requestIData, "dimension");
			request.setDimension(dimension);

			IData[] parts = (IData[]) ValuesEmulator.get(requestIData, "parts");
			if (parts != null && parts.length > 0) {
				// loadParts ends by calling request.setParts, so it must run only after the
				// request above has been created.
				loadParts(parts);
			}
		}
	}

	/**
	 * Builds a new parts list, fills one PartType for each entry, and attaches that same list to
	 * the request, so later changes through either reference show up in both.
	 */
	private void loadParts(IData[] partsIData) {
		parts = new ArrayList<>();

		for (IData partData : partsIData) {
			PartType part = new PartType();

			String name = ValuesEmulator.getString(partData, "name");
			part.setName(name);

			String contentType = ValuesEmulator.getString(partData, "contentType");
			part.setContentType(contentType);

			String type = ValuesEmulator.getString(partData, "type");
			part.setType(type);

			String partRoot = ValuesEmulator.getString(partData, "partRoot");
			part.setPartRoot(partRoot);

			String defaultValue = ValuesEmulator.getString(partData, "defaultValue");
			part.setDefaultValue(defaultValue);

			int dimension = ValuesEmulator.getInt(partData, "dimension");
			part.setDimension(dimension);

			// Unlike parameters, isRequired is read and stored as a raw string here, so any text
			// in the input is kept unchanged.
			String required = ValuesEmulator.getString(partData, "isRequired");
			part.setIsRequired(required);

			IData[] headersIData = (IData[]) ValuesEmulator.get(partData, "headers");
			if (headersIData != null && headersIData.length > 0) {
				// Headers are loaded only for a non-empty array; otherwise the part keeps no
				// headers list set.
				loadHeaders(part, headersIData);
			}
			parts.add(part);
		}
		request.setParts(parts);
	}

	/**
	 * The isRequired and isFixed header flags are copied as strings, in the same way as the part's
	 * isRequired.
	 */
	private void loadHeaders(PartType part, IData[] headersIData) {
		List<HeaderType> headers = new ArrayList<>();

		for (IData headerData : headersIData) {
			HeaderType header = new HeaderType();

			String name = ValuesEmulator.getString(headerData, "name");
			header.setName(name);

			String value = ValuesEmulator.getString(headerData, "value");
			header.setValue(value);

			String required = ValuesEmulator.getString(headerData, "isRequired");
			header.setIsRequired(required);

			String fixed = ValuesEmulator.getString(headerData, "isFixed");
			header.setIsFixed(fixed);

			headers.add(header);
		}
		part.setHeaders(headers);
	}

	/**
	 * The caller passes only a non-null array, and the earlier responses list is then replaced
	 * completely, even by an empty one.
	 */
	private void loadResponses(IData[] responsesIData) throws ResourceException {
		responses = new ArrayList<>();
		for (IData responseData : responsesIData) {
			RESTResponseType responseType = new RESTResponseType();
			String name = ValuesEmulator.getString(responseData, "name");
			responseType.setName(name);

			String code = ValuesEmulator.getString(responseData, "code");
			responseType.setCode(code);

			String builderType = ValuesEmulator.getString(responseData, "builderType");
			responseType.setBuilderType(builderType);
			String messageFormatterType = ValuesEmulator.getString(responseData, "messageFormatterType");
			String documentRef = ValuesEmulator.getString(responseData, "documentRef");
			responseType.setMessageFormatterType(messageFormatterType);
			responseType.setDocumentRef(documentRef);

			boolean excludeRoot = ValuesEmulator.getBoolean(responseData, "excludeRoot");
			if (excludeRoot) {
				// As with the request, excludeRoot and isErrorDocument are set only when true, so
				// false stays at the model default.
				responseType.setExcludeRoot(excludeRoot);
			}

			boolean isErrorDoc = ValuesEmulator.getBoolean(responseData, "isErrorDocument");
			if (isErrorDoc) {
				responseType.setIsErrorDocument(isErrorDoc);
			}
			int dimension = ValuesEmulator.getInt(responseData, "dimension");
			responseType.setDimension(dimension);
			responses.add(responseType);
		}
	}

	/**
	 * Returns null for a null or empty list, so getIData stores a null "parameters" entry rather
	 * than an empty array. The keys match those loadParameters reads, which lets the output be
	 * read back by setIData.
	 */
	private IData[] getParametersAsIData() {

		IData[] parametersIData = null;
		if (parameters != null && parameters.size() > 0) {

			parametersIData = new IData[parameters.size()];
			int parametersIndex = 0;

			for (ParameterType parameter : parameters) {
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
				// Stays null when the parameter has no formatter, so the "formatter" key is
				// written with a null value.
				IData formatterIData = null;
				if (formatter != null) {
					formatterIData = IDataFactory.create();
					ValuesEmulator.put(formatterIData, "service", formatter.getService());
					ValuesEmulator.put(formatterIData, "type", formatter.getType());
					IData[] argsIData = null;
					List<FormatterType.Arg> argsList = formatter.getArg();
					// The "args" key is added only when there is at least one arg; an empty list
					// leaves the key out.
					if (argsList != null && argsList.size() > 0) {
						argsIData = new IData[argsList.size()];
						int argsIndex = 0;
						for (FormatterType.Arg arg : argsList) {
							IData argIData = IDataFactory.create();
							ValuesEmulator.put(argIData, "name", arg.getName());
							ValuesEmulator.put(argIData, "value", arg.getValue());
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
	 * Returns null when no request is loaded. "parts" is written only when the request has a
	 * non-empty parts list, so that key is missing rather than empty.
	 */
	private IData getRequestAsIData() {

		IData requestIData = null;
		if (request != null) {
			requestIData = IDataFactory.create();
			ValuesEmulator.put(requestIData, "name", request.getName());
			ValuesEmulator.put(requestIData, "messageFormatterType", request.getMessageFormatterType());
			ValuesEmulator.put(requestIData, "builderType", request.getBuilderType());
			ValuesEmulator.put(requestIData, "documentRef", request.getDocumentRef());
			ValuesEmulator.put(requestIData, "excludeRoot", request.getExcludeRoot());
			ValuesEmulator.put(requestIData, "dimension", request.getDimension());

			if (request.getParts() != null && !request.getParts().isEmpty()) {
				ValuesEmulator.put(requestIData, "parts", getPartsAsIData());
			}
		}
		return requestIData;
	}

	/**
	 * Called only after getRequestAsIData has checked that the request has parts; it re-points the
	 * parts field at the request's list and asks each PartType for its own IData.
	 */
	private IData[] getPartsAsIData() {
		parts = request.getParts();
		IData[] partsIData = new IData[parts.size()];

		int i = 0;
		for (PartType part : parts) {
			partsIData[i++] = part.toIData();
		}
		return partsIData;
	}

	/**
	 * Returns null for a null or empty list. Response fields are written flat, and there is no
	 * parts entry as there is for the request.
	 */
	private IData[] getResponsesAsIData() {
		IData[] responsesIData = null;
		if (responses != null && responses.size() > 0) {

			responsesIData = new IData[responses.size()];
			int responsesIndex = 0;

			for (RESTResponseType response : responses) {
				IData responseIData = IDataFactory.create();

				ValuesEmulator.put(responseIData, "name", response.getName());
				ValuesEmulator.put(responseIData, "code", response.getCode());
				ValuesEmulator.put(responseIData, "messageFormatterType", response.getMessageFormatterType());
				ValuesEmulator.put(responseIData, "builderType", response.getBuilderType());
				ValuesEmulator.put(responseIData, "documentRef", response.getDocumentRef());
				ValuesEmulator.put(responseIData, "excludeRoot", response.getExcludeRoot());
				ValuesEmulator.put(responseIData, "isErrorDocument", response.getIsErrorDocument());
				ValuesEmulator.put(responseIData, "dimension", response.getDimension());

				responsesIData[responsesIndex++] = responseIData;
			}
		}
		return responsesIData;
	}

	public ResourceType getResourceType() {
		return ResourceType.REST_RESOURCE;
	}

	/**
	 * Collects every error instead of stopping at the first. A null result
	 * from a ValidationUtil check means that check passed. This method also changes request and
	 * response dimensions in place. It expects parameters and mappings to be non-null, which
	 * setIData ensures.
	 */
	@Override
	public ValidationInfo validate() {
		ValidationInfo validationInfo = ValidationInfo.getInstance(getResourceType());
		// Name.
		String result = ValidationUtil.validateName(getName(), "resourceInfo/name");
		validationInfo.addError(result);

		// Display Name.
		result = ValidationUtil.validateDisplayName(getDisplayName(), "resourceInfo/displayName");
		validationInfo.addError(result);

		// Method.
		result = ValidationUtil.validateMethod(method, "resourceInfo/method");
		validationInfo.addError(result);

		// Type.
		result = ValidationUtil.validateType(type, "resourceInfo/type");
		validationInfo.addError(result);

		// Path.
		result = ValidationUtil.validatePath(path, "resourceInfo/path");
		validationInfo.addError(result);

		// request.
		RESTRequestType requestType = getRequest();
		if (requestType != null) {
			// Request nil Name
			result = ValidationUtil.validateName(requestType.getName(), "resourceInfo/request/name");
			validationInfo.addError(result);

			// Request nil Builder Type.
			result = ValidationUtil.validateBuilderType(requestType.getBuilderType(), "IN",
					"resourceInfo/request/builderType");
			validationInfo.addError(result);

			// Request nil MessageFormatterType.
			result = ValidationUtil.validateMessageFormatterType(requestType.getMessageFormatterType(), "IN",
					"resourceInfo/request/messageFormatterType");
			validationInfo.addError(result);

			// If BuilderType is application/octet+idataoref document reference is compulsory, unless the formatter is multipart/form-data
			if ("application/octet+idataoref".equals(requestType.getBuilderType()) && (!"multipart/form-data".equals(requestType.getMessageFormatterType())) && (requestType.getDocumentRef() == null || requestType.getDocumentRef().isEmpty())) {
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0037", new Object[]{"resourceInfo/request/documentRef", "application/octet+idataoref"});
				validationInfo.addError(msg.getMessage());
			}

			// Request Document Reference.
			if (requestType.getDocumentRef() != null) {
				result = ValidationUtil.validateDocRef(requestType.getDocumentRef(), "resourceInfo/request/documentRef");
				validationInfo.addError(result);
			}


			// Request Dimension must be 0 or 1.
			if ((requestType.getDimension().intValue() != 0) && (requestType.getDimension().intValue() != 1)) {
				requestType.setDimension(0);
			}

			// Request without Document Reference is scalar.
			if ((requestType.getDocumentRef() == null) && (requestType.getDimension().intValue() != 0)) {
				requestType.setDimension(0);
			}

		}

		// Parameters.
		for (ParameterType param : parameters) {
			// Parameters nil Name.
			result = ValidationUtil.validateName(param.getName(), "resourceInfo/parameters/name");
			validationInfo.addError(result);

			// Parameters validate Style.
			result = ValidationUtil.validateParameterStyle(param.getStyle(), "resourceInfo/parameters/style");
			validationInfo.addError(result);

			if ("Record".equals(param.getDataType())) {
				// Parameters nil Document Reference for Record dataType.
				if (param.getDocumentRef() == null  || param.getDocumentRef().isEmpty()) {
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0218", new Object[]{"resourceInfo/parameters/documentRef", param.getName(), "Record"});
					validationInfo.addError(msg.getMessage());
				}

				// Parameters validate Document Reference.
				result = ValidationUtil.validateDocRef(param.getDocumentRef(), "resourceInfo/parameters/documentRef");
				validationInfo.addError(result);

				// Parameters loaded through setIData always have a formatter here, as
				// loadParameters creates one for Record types, so the service is checked even when
				// it was never given.
				if (param.getFormatter() != null) {
					// Parameters validate Formatter service.
					result = ValidationUtil.validateDocRef(param.getFormatter().getService(), "resourceInfo/parameters/formatter/service");
					validationInfo.addError(result);
				}

			}
		}

		// At least one response is required; with none, only this message is added and no
		// per-response checks run.
		if (responses == null  || responses.isEmpty()) {
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0036", new Object[]{"resourceInfo/response"});
			validationInfo.addError(msg.getMessage());
		} else {
			for (RESTResponseType response : responses) {
				// Response nil Name.
				result = ValidationUtil.validateName(response.getName(), "resourceInfo/response/name");
				validationInfo.addError(result);

				// Response nil Builder Type.
				result = ValidationUtil.validateBuilderType(response.getBuilderType(), "OUT", "resourceInfo/response/builderType");
				validationInfo.addError(result);

				// Response nil MessageFormatterType.
				result = ValidationUtil.validateMessageFormatterType(response.getMessageFormatterType(), "OUT", "resourceInfo/response/messageFormatterType");
				validationInfo.addError(result);

				// Unlike the request check, this tests the message formatter type rather than the
				// builder type and has no multipart/form-data exception.
				if ("application/octet+idataoref".equals(response.getMessageFormatterType()) && (response.getDocumentRef() == null || response.getDocumentRef().isEmpty())) {
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0037", new Object[]{"resourceInfo/response/documentRef", "application/octet+idataoref"});
					validationInfo.addError(msg.getMessage());
				}

				if (response.getDocumentRef() != null) {
					result = ValidationUtil.validateDocRef(response.getDocumentRef(), "resourceInfo/response/documentRef");
					validationInfo.addError(result);
				}

				// The response code is validated as read, as a string; loadResponses applies no
				// conversion to it.
				result = ValidationUtil.validateResponseCode(response.getCode(), "resourceInfo/response/code");
				validationInfo.addError(result);

				// Response Dimension must be 0 or 1.
				if ((response.getDimension().intValue() != 1) && (response.getDimension().intValue() != 0)) {
					response.setDimension(0);
				}

				// Response without Document Reference is scalar.
				if ((response.getDocumentRef() == null) && (response.getDimension().intValue() != 0)) {
					response.setDimension(0);
				}
			}
		}

		// Mappings.
		for (MapType map : mappings) {
			// Mappings nil Name.
			result = ValidationUtil.validateName(map.getName(), "resourceInfo/mappings/name");
			validationInfo.addError(result);

			// Mappings validate MappingContext.
			result = ValidationUtil.validateContext(map.getContext(), "resourceInfo/mappings/context");
			validationInfo.addError(result);
			// A bad context skips this mapping's target and source checks. Later mappings are
			// still checked.
			if (result != null) {
				// if context is not correct no need to validate further
				continue;
			}

			// Mappings validate TypeConversion for Target.
			List<String> errors = ValidationUtil.validateMapping(map.getTarget(), "resourceInfo/mappings/target");
			// validateMapping can return several messages for one value, so they are added as a
			// list rather than as a single result.
			validationInfo.addErrors(errors);

			// Mappings validate TypeConversion for Source.
			errors = ValidationUtil.validateMapping(map.getSource(), "resourceInfo/mappings/source");
			validationInfo.addErrors(errors);
		}
		return validationInfo;
	}
}
