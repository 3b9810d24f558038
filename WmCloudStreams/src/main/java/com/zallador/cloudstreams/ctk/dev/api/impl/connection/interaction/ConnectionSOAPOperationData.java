/*
 * Holds the data of one connection start or stop SOAP operation. It can be built empty, from a
 * stored SOAPOperationType, or from IData input that is validated. For IData input, the name must
 * be "<serviceName>:<operationName>", CTKServicesProxy must confirm that both the service and the
 * SOAP operation exist for providerName and connectorId, and then type and mappings are parsed
 * into MapType objects. getIData turns the fields back into IData. The ObjectFactory wraps XPath
 * and service values as JAXB elements inside a mapping's source or target.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.SOAPOperationType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.XPathType;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConnectionSOAPOperationData extends AbstractResourceData {
	private String type;
	private List<MapType> mappings;
	private String providerName;
	private String connectorId;
	private ObjectFactory factory = new ObjectFactory();

	public ConnectionSOAPOperationData() {
		super();
	}

	/**
	 * providerName and connectorId are assigned before setIData runs, because its existence checks
	 * pass them to CTKServicesProxy. A null input is rejected as missing "operationInfo".
	 */
	public ConnectionSOAPOperationData(IData operationInfoIData, String providerName, String connectorId)
			throws ResourceException {
		super(operationInfoIData);
		this.providerName = providerName;
		this.connectorId = connectorId;
		if (operationInfoIData == null) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "operationInfo");
		}
		setIData(operationInfoIData);
	}

	/**
	 * Used when reading from the model. It copies type and mappings from the stored object without
	 * any validation or proxy checks.
	 */
	public ConnectionSOAPOperationData(SOAPOperationType soapOperationType) {
		super(soapOperationType);
		load(soapOperationType);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<MapType> getMappings() {
		return mappings;
	}

	public void setMappings(List<MapType> mappings) {
		this.mappings = mappings;
	}

	public ResourceType getResourceType() {
		return ResourceType.CONNECTION_OPERATION;
	}

	/**
	 * Adds properties, mappings and type to the IData built by the base class. mappings are
	 * converted through getMappingAsIData.
	 */
	@Override
	public IData getIData() {
		IData operationInfoIData = super.getIData();
		ValuesEmulator.put(operationInfoIData, "properties", getPropertiesAsIData());
		ValuesEmulator.put(operationInfoIData, "mappings", getMappingAsIData(this.mappings));
		ValuesEmulator.put(operationInfoIData, "type", this.type);
		return operationInfoIData;
	}

	/**
	 * The name is read through getName() rather than from operationInfoIData. "Svc:opA" splits
	 * into service "Svc" and operation "opA", while "opA" (one token) or "a:b:c" (three tokens) is
	 * rejected. StringTokenizer drops empty tokens, so "Svc::opA" also gives two tokens and
	 * passes, but ":opA" gives one and fails.
	 */
	public void setIData(IData operationInfoIData) throws ResourceException {

		String name = getName();
		if (name == null || name.isEmpty()) {
			throw ResourceException.createMissingRequiredInputException(getResourceType(), "operationInfo/name");
		}

		StringTokenizer tokenizer = new StringTokenizer(name, ":");
		if (tokenizer.countTokens() != 2) {
			throw ResourceException.createInvalidInputException(getResourceType(), "operationInfo/name", name,
					"<serviceName>:<operationName>");
		}

		String serviceName = tokenizer.nextToken();
		String operationName = tokenizer.nextToken();

		boolean serviceExists = false;
		boolean operationExists = false;

		// Any exception from either proxy call becomes a load error named after the operation
		// part, and the two flags stay false.
		try {
			serviceExists = CTKServicesProxy.serviceExists(providerName, connectorId, serviceName);
			operationExists = CTKServicesProxy.soapOperationExists(providerName, connectorId, serviceName,
					operationName);
		} catch (Exception e) {
			throw ResourceException.createResourceLoadErrorException(getResourceType(), operationName);
		}

		// The service is checked first, so a missing service is reported as SERVICE not found even
		// when the operation check was also false.
		if (!serviceExists) {
			throw ResourceException.createResourceNotFoundException(ResourceType.SERVICE, serviceName);
		}
		if (!operationExists) {
			throw ResourceException.createResourceNotFoundException(ResourceType.SOAP_OPERATION, operationName);
		}

		// type and mappings are read only after every check passes. A null or empty mappings array
		// leaves this.mappings as it was.
		this.type = ValuesEmulator.getString(operationInfoIData, "type");
		IData[] mappingsData = (IData[]) ValuesEmulator.get(operationInfoIData, "mappings");
		loadMappings(mappingsData);

	}

	private void load(SOAPOperationType soapOperationType) {
		this.type = soapOperationType.getType();
		this.mappings = soapOperationType.getMappings();
	}

	/**
	 * Each entry needs a non-empty name, a context of exactly "IN" or "OUT" (case-sensitive, so
	 * "in" is rejected), and both source and target. The first invalid entry throws, leaving
	 * this.mappings holding only the entries before it.
	 */
	private void loadMappings(IData[] mappingsIData) throws ResourceException {

		if (mappingsIData != null && mappingsIData.length > 0) {

			this.mappings = new ArrayList<MapType>();

			for (IData mappingIData : mappingsIData) {

				MapType mapType = new MapType();

				String mapName = ValuesEmulator.getString(mappingIData, "name");
				if (mapName == null || mapName.isEmpty()) {
					throw ResourceException.createMissingRequiredInputException(getResourceType(),
							"operationInfo/mappings/name");
				}
				mapType.setName(mapName);

				String mapDisplayName = ValuesEmulator.getString(mappingIData, "displayName");
				if (mapDisplayName != null && !mapDisplayName.isEmpty()) {
					mapType.setDisplayName(mapDisplayName);
				}

				String mapDescription = ValuesEmulator.getString(mappingIData, "description");
				if (mapDescription != null && !mapDescription.isEmpty()) {
					mapType.setDescription(mapDescription);
				}

				// isRequired and isFixed are set on the MapType only when they read as true, so
				// false leaves the property unset.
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
					throw ResourceException.createMissingRequiredInputException(getResourceType(),
							"operationInfo/mappings/context");
				}
				if ("IN".equals(mapContext) || "OUT".equals(mapContext)) {
					mapType.setContext(mapContext);
				} else {
					throw ResourceException.createInvalidInputException(getResourceType(),
							"operationInfo/mappings/context", mapContext, "'IN' or 'OUT'");
				}

				IData sourceIData = (IData) ValuesEmulator.get(mappingIData, "source");
				if (sourceIData == null) {
					throw ResourceException.createMissingRequiredInputException(getResourceType(),
							"operationInfo/mappings/source");
				}
				mapType.setSource(loadMapValue(sourceIData, "source"));

				IData targetIData = (IData) ValuesEmulator.get(mappingIData, "target");
				if (targetIData == null) {
					throw ResourceException.createMissingRequiredInputException(getResourceType(),
							"operationInfo/mappings/target");
				}
				mapType.setTarget(loadMapValue(targetIData, "target"));

				this.mappings.add(mapType);
			}
		}
	}

	/**
	 * The error path grows as fields are checked. A source with no type reports
	 * "operationInfo/mappings/source/type". A nameless service argument in a target reports
	 * "operationInfo/mappings/target/service/args/name".
	 */
	private ValueType loadMapValue(IData valueIData, String context) throws ResourceException {
		StringBuffer field = new StringBuffer("operationInfo");
		field.append("/").append("mappings").append("/").append(context).append("/");

		ValueType value = new ValueType();

		String valueType = ValuesEmulator.getString(valueIData, "type");
		if (valueType == null || valueType.isEmpty()) {
			field.append("type");
			throw ResourceException.createMissingRequiredInputException(getResourceType(), field.toString());
		}

		value.setType(valueType);

		// The match is case-sensitive. "XPATH" and "SERVICE" get structured content, and any other
		// type stores the raw "content" string, which may be null.
		if (valueType.equals("XPATH")) {
			String content = ValuesEmulator.getString(valueIData, "content");
			if (content == null || content.isEmpty()) {
				field.append("content");
				throw ResourceException.createMissingRequiredInputException(getResourceType(), field.toString());
			}

			// An XPath value needs both a non-empty content and a non-empty documentRef. The
			// content is wrapped as an XPathType element.
			String documentRef = ValuesEmulator.getString(valueIData, "documentRef");
			if (documentRef == null || documentRef.isEmpty()) {
				field.append("documentRef");
				throw ResourceException.createMissingRequiredInputException(getResourceType(), field.toString());
			}

			value.setDocumentRef(documentRef);
			XPathType xPathType = new XPathType();
			xPathType.setContent(content);
			value.getContent().add(factory.createValueTypeXpath(xPathType));
		} else if (valueType.equals("SERVICE")) {
			field.append("service");

			Object service = ValuesEmulator.get(valueIData, "service");
			if (service == null) {
				throw ResourceException.createMissingRequiredInputException(getResourceType(), field.toString());
			}
			IData serviceIData = (IData) service;

			field.append("/");

			// nsName is checked only for null, unlike the empty-string checks elsewhere. type and
			// hint are optional and copied even when null.
			String serviceNSName = ValuesEmulator.getString(serviceIData, "nsName");
			if (serviceNSName == null) {
				field.append("nsName");
				throw ResourceException.createMissingRequiredInputException(getResourceType(), field.toString());
			}

			String serviceType = ValuesEmulator.getString(serviceIData, "type");
			String serviceHint = ValuesEmulator.getString(serviceIData, "hint");

			MapServiceType mapServiceType = new MapServiceType();
			mapServiceType.setNsName(serviceNSName);
			mapServiceType.setType(serviceType);
			mapServiceType.setHint(serviceHint);

			IData[] argsIData = (IData[]) ValuesEmulator.get(serviceIData, "args");
			if (argsIData != null) {
				// "args/" is appended once before the loop. This keeps the path right because the
				// first nameless argument throws straight away.
				field.append("args").append("/");
				List<MapServiceType.Arg> argsList = new ArrayList<MapServiceType.Arg>();
				for (IData argIData : argsIData) {
					MapServiceType.Arg arg = new MapServiceType.Arg();
					String argName = ValuesEmulator.getString(argIData, "name");
					if (argName == null) {
						field.append("name");
						throw ResourceException.createMissingRequiredInputException(getResourceType(),
								field.toString());
					}
					arg.setName(argName);
					arg.setContent(ValuesEmulator.getString(argIData, "content"));
					argsList.add(arg);
				}
				mapServiceType.getArg().addAll(argsList);
			}

			value.getContent().add(factory.createValueTypeService(mapServiceType));
		} else {
			String content = ValuesEmulator.getString(valueIData, "content");
			value.getContent().add(content);
		}
		return value;
	}
}
