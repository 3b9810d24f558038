/*
 * Holds the data of one connector service (document model, mappings, WSDL or schema location and
 * endpoint) and converts it between three forms. The IData constructor and setIData read the
 * pipeline representation, and the ServiceType constructor copies from the metadata model through
 * load. getIData writes the fields back out under the same keys that setIData reads. validate
 * collects name, display name, document model and mapping checks into one ValidationInfo, and
 * createDefaultDocumentModel derives a document model namespace from the connector id and the
 * service name.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.service;

import com.zallador.cloudstreams.ctk.dev.api.AbstractResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationInfo;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationUtil;
import com.zallador.cloudstreams.metadata.handler.model.AbstractObjectType;
import com.zallador.cloudstreams.metadata.handler.model.DocumentModelType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionsType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.handler.model.MapServiceType;
import com.zallador.cloudstreams.metadata.handler.model.MapType;
import com.zallador.cloudstreams.metadata.handler.model.ObjectFactory;
import com.zallador.cloudstreams.metadata.handler.model.RESTServiceType;
import com.zallador.cloudstreams.metadata.handler.model.SOAPServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;
import com.zallador.cloudstreams.metadata.handler.model.ValueType;
import com.zallador.cloudstreams.metadata.handler.model.XPathType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * This class acts as a container for all the data contained by a Service<br>
 * 
 */
public class ServiceData extends AbstractResourceData {

  /**
   * These four fields are package-private, so other classes in this package can set them directly
   * without going through the setters.
   */
  DocumentModelType documentModel;
  String wsdlLocation;
  String endpoint;
  String schemaLocation;
  
  /**
   * Stays null after the no-arg constructor and after load when the service has no interactions.
   * setIData always replaces it with a non-null list, and validate treats null as empty.
   */
  private List<MapType> mappings;
  /**
   * Wraps XPathType and MapServiceType values in JAXB elements before they are added to a
   * ValueType's mixed content list.
   */
  private ObjectFactory factory = new ObjectFactory();
  
  /**
   * Package name that createDefaultDocumentModel puts on every document model it builds.
   */
  public static final String DEFAULT_PKG_NAME = ".";
  
  public ServiceData() {
    super();
  }

  /**
   * Creates the service data from its IData representation<br>
   * 
   * @param serviceInfoIData
   * @throws ResourceException
   */
  public ServiceData(IData serviceInfoIData) throws ResourceException {
    super(serviceInfoIData);
    // Java requires the super call first, so this null check runs only after the superclass
    // constructor has already received the same argument.
    if (serviceInfoIData == null) {
      throw ResourceException.createMissingRequiredInputException(
          getResourceType(), "serviceInfo");
    }
  
    // Reads the service-specific keys on top of whatever the superclass constructor took from the
    // same IData.
    setIData(serviceInfoIData);
  }

  public ServiceData(ServiceType serviceType) {
   super(serviceType);
   // Copies properties, document model, mappings and the SOAP or REST location fields from the
   // model object.
   load(serviceType);
  }
  
  /**
   * Converts this ResourceData into its IData representation<br>
   * 
   */
  public IData getIData() {
    // The superclass supplies the common resource keys. Every key below is written even when its
    // value is null, so a reader sees explicit null entries rather than missing keys.
    IData serviceInfoData = super.getIData();
    ValuesEmulator.put(serviceInfoData, "properties", getPropertiesAsIData());
    ValuesEmulator.put(serviceInfoData, "wsdlLocation", this.wsdlLocation);
    ValuesEmulator.put(serviceInfoData, "schemaLocation", this.schemaLocation);
    ValuesEmulator.put(serviceInfoData, "endpoint", this.endpoint);
    
    IData documentModelIData = null;
    // Without a document model, the "documentModel" key is still written, with a null value.
    if (this.documentModel != null) {
      documentModelIData = IDataFactory.create();
      ValuesEmulator.put(documentModelIData, "packageName", this.documentModel.getPackageName());
      ValuesEmulator.put(documentModelIData, "nsName", this.documentModel.getNsName());
      ValuesEmulator.put(documentModelIData, "useInlineModel", this.documentModel.isUseInlineModel());
      
      IData[] abstractObjectsIData = null;
      List<AbstractObjectType> abstractObjects = this.documentModel.getAbstractObject();
      // An empty abstract object list is written as a null "abstractObjects" entry rather than a
      // zero-length array. loadDocumentModel treats null and zero-length alike, so both forms read
      // back as an empty list.
      if (abstractObjects != null && !abstractObjects.isEmpty()) {
        int abstractObjectsIndex = 0;
        abstractObjectsIData = new IData[abstractObjects.size()];
        for (AbstractObjectType abstractObjectType : abstractObjects) {
          IData abstractObjectIData = IDataFactory.create();
          ValuesEmulator.put(abstractObjectIData, "name", abstractObjectType.getName());
          ValuesEmulator.put(abstractObjectIData, "type", abstractObjectType.getType());
          ValuesEmulator.put(abstractObjectIData, "defaultValue", abstractObjectType.getDefaultValue());
          ValuesEmulator.put(abstractObjectIData, "isFixed", abstractObjectType.isFixed());
          
          IData[] lookupsIData = null;
          List<LookupType> lookups = abstractObjectType.getLookup();
          // Unlike "abstractObjects", the "lookups" key is written only when at least one lookup
          // exists. An object without lookups has no such key at all.
          if (lookups != null && !lookups.isEmpty()) {
            lookupsIData = new IData[lookups.size()];
            int lookupsIndex = 0;
            for (LookupType lookupType : lookups) {
              IData lookupTypeIData = IDataFactory.create();
              ValuesEmulator.put(lookupTypeIData, "type", lookupType.getType());
              ValuesEmulator.put(lookupTypeIData, "ref", lookupType.getRef());
              // The array is sized from lookups.size(), so the post-incremented index fills
              // positions 0 to size-1 in list order.
              lookupsIData[lookupsIndex++] = lookupTypeIData;
            }
            ValuesEmulator.put(abstractObjectIData, "lookups", lookupsIData);
          }
          
          abstractObjectsIData[abstractObjectsIndex++] = abstractObjectIData;
        }
      }
      ValuesEmulator.put(documentModelIData, "abstractObjects", abstractObjectsIData);
    }
    ValuesEmulator.put(serviceInfoData, "documentModel", documentModelIData);
    
    // The inherited helper receives the list as it stands, which may be null when this object was
    // built from a ServiceType without interactions.
    ValuesEmulator.put(serviceInfoData, "mappings", this.getMappingAsIData(this.mappings));
    return serviceInfoData;
  }
  
  /**
   * Fills this ResourceData from its IData representation<br>
   * 
   * @param resourceIData
   */
  public void setIData(IData resourceIData) {
    // Map ServiceInfo specific fields
    this.endpoint = ValuesEmulator.getString(resourceIData, "endpoint");
    
    // The document model is replaced only when the key is present. Otherwise any model already
    // held is kept.
    IData documentModelIData = (IData) ValuesEmulator.get(resourceIData, "documentModel");
    if (documentModelIData != null) {
      loadDocumentModel(documentModelIData);
    
    }
    // Mappings are always rebuilt, so a missing "mappings" key clears any previous mappings to an
    // empty list.
    IData[] mappingsIData = (IData[]) ValuesEmulator.get(resourceIData, "mappings");
    loadMappings(mappingsIData);
    
    // Both locations are overwritten unconditionally, becoming null when their keys are absent.
    this.wsdlLocation = ValuesEmulator.getString(resourceIData, "wsdlLocation");
    this.schemaLocation = ValuesEmulator.getString(resourceIData, "schemaLocation");
  }
  
  /**
   * @return the documentModel
   */
  public DocumentModelType getDocumentModel() {
    return documentModel;
  }

  /**
   * @return the mappings
   */
  public List<MapType> getMappings() {
    // Returns the field itself, so changes made by a caller are visible in this object and in a
    // later getIData.
    return mappings;
  }

  /**
   * @param documentModel the documentModel to set
   */
  public void setDocumentModel(DocumentModelType documentModel) {
    this.documentModel = documentModel;
  }

  /**
   * @return the wsdlLocation
   */
  public String getWsdlLocation() {
    return wsdlLocation;
  }

  /**
   * @param wsdlOrSchema the wsdlLocation to set
   */
  public void setWsdlLocation(String wsdlOrSchema) {
    this.wsdlLocation = wsdlOrSchema;
  }

  /**
   * @return the schemaLocation
   */
  public String getSchemaLocation() {
    return schemaLocation;
  }

  /**
   * @param schemaLocation the schemaLocation to set
   */
  public void setSchemaLocation(String schemaLocation) {
    this.schemaLocation = schemaLocation;
  }

  /**
   * @return the endpoint
   */
  public String getEndpoint() {
    return endpoint;
  }

  /**
   * @param endpoint the endpoint to set
   */
  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  private void load(ServiceType serviceType) {
  	// Properties are copied first, then the document model reference is taken from the model
  	// object as is.
  	this.setProperties(serviceType.getProperties());
    // populate document model
    this.documentModel = serviceType.getDocumentModel();
    
    //populate mappings - if present
    JAXBElement<? extends InteractionsType> interactions = serviceType.getInteractions();
    // A service without interactions leaves mappings untouched, which is null for a freshly
    // constructed object.
    if (interactions != null) {
      // Keeps the list returned by the interactions' getMappings rather than copying it into a new
      // list.
      this.mappings = interactions.getValue().getMappings();
    }
    
    //populate wsdlLocation/schemaLocation and endpoint based on Service type (SOAP or REST)
    if ( serviceType instanceof SOAPServiceType) {
      // SOAP services carry only a WSDL location and REST services only a schema location and an
      // endpoint. Any other ServiceType subtype leaves all three fields null.
      this.wsdlLocation = ((SOAPServiceType)serviceType).getWsdlLocation();
    } else if ( serviceType instanceof RESTServiceType) {
      RESTServiceType restServiceType = (RESTServiceType) serviceType;
      this.schemaLocation = restServiceType.getSchemaLocation();
      this.endpoint = restServiceType.getEndpoint();
    }
  }
  
  private void loadMappings(IData[] mappingsIData) {
    // A null or empty input array produces an empty list, never null.
    this.mappings = new ArrayList<MapType>();
    if (mappingsIData != null && mappingsIData.length > 0) {
      for (IData mappingIData : mappingsIData) {
        MapType mapType = new MapType();
        String mapName = ValuesEmulator.getString(mappingIData, "name");
        mapType.setName(mapName);
        String mapDisplayName = ValuesEmulator.getString(mappingIData, "displayName");
        // An empty or absent display name or description leaves the MapType's own default instead
        // of storing "".
        if (mapDisplayName != null && !mapDisplayName.isEmpty()) {
          mapType.setDisplayName(mapDisplayName);
        }
        String mapDescription = ValuesEmulator.getString(mappingIData, "description");
        if (mapDescription != null && !mapDescription.isEmpty()) {
          mapType.setDescription(mapDescription);
        }
        // The required and fixed flags are set only when true, so false (including an absent key)
        // leaves the MapType default in place.
        boolean requiredMap = ValuesEmulator.getBoolean(mappingIData, "isRequired");
        if (requiredMap) {
          mapType.setRequired(requiredMap);
        }
        boolean fixedMap = ValuesEmulator.getBoolean(mappingIData, "isFixed");
        if (fixedMap) {
          mapType.setFixed(fixedMap);
        }
        String mapContext = ValuesEmulator.getString(mappingIData, "context");
        // Context is copied even when null. validate's context check is what stops processing of
        // the mapping loop.
        mapType.setContext(mapContext);
        
        IData sourceIData = (IData) ValuesEmulator.get(mappingIData, "source");
        if (sourceIData != null) {
          // A mapping without a "source" or "target" entry keeps a null source or target, which
          // validateMapping then receives.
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
  
  private ValueType loadMapValue(IData valueIData, String context) {
    StringBuffer field = new StringBuffer("serviceInfo");
    field.append("/").append("mappings").append("/").append(context).append("/");
    
    ValueType value = new ValueType();
    // The "type" value chooses how content is read: "XPATH", "SERVICE", or anything else
    // (including null) as plain text.
    String valueType = ValuesEmulator.getString(valueIData, "type");
    value.setType(valueType);
    
    if ("XPATH".equals(valueType)) {
      String content = ValuesEmulator.getString(valueIData, "content");
      String documentRef = ValuesEmulator.getString(valueIData, "documentRef");
      // For XPath values the document reference sits on the ValueType itself, while the expression
      // goes into the content list as an xpath element.
      value.setDocumentRef(documentRef);
      XPathType xPathType = new XPathType();
      xPathType.setContent(content);
      value.getContent().add(factory.createValueTypeXpath(xPathType));
      
    } else if("SERVICE".equals(valueType)) {
      field.append("service");
      Object service = ValuesEmulator.get(valueIData, "service");
      IData serviceIData = (IData) service;
      // A SERVICE value with no "service" entry is returned with only its type set and an empty
      // content list.
      if (serviceIData == null) {
        return value;
      }
      field.append("/");
      String serviceNSName = ValuesEmulator.getString(serviceIData, "nsName");
      String serviceType = ValuesEmulator.getString(serviceIData, "type");
      String serviceHint = ValuesEmulator.getString(serviceIData, "hint");
      
      MapServiceType mapServiceType = new MapServiceType();
      mapServiceType.setNsName(serviceNSName);
      mapServiceType.setType(serviceType);
      mapServiceType.setHint(serviceHint);
      
      // Args keep the order of the input array. A missing "args" entry leaves the MapServiceType's
      // arg list empty.
      IData[] argsIData = (IData[]) ValuesEmulator.get(serviceIData, "args");
      if (argsIData != null) {
        field.append("args").append("/");
        List<MapServiceType.Arg> argsList = new ArrayList<MapServiceType.Arg>();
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
      
    } else {
      // Any other type stores its content as a bare string, and a null content adds nothing.
      String content = ValuesEmulator.getString(valueIData, "content");
      if (content !=null) {
        value.getContent().add(content);
      }
    }
    return value;
  }
  
  private void loadDocumentModel(IData documentModelIData) {
    // Always builds a new model, so abstract objects from an earlier model are discarded rather
    // than merged.
    this.documentModel = new DocumentModelType();
    this.documentModel.setPackageName(ValuesEmulator.getString(documentModelIData, "packageName"));
    this.documentModel.setNsName(ValuesEmulator.getString(documentModelIData, "nsName"));
    
    // useInlineModel and isFixed come from getBoolean, so absent keys produce the same result as
    // false values.
    boolean useInlineModel = ValuesEmulator.getBoolean(documentModelIData, "useInlineModel");
    this.documentModel.setUseInlineModel(useInlineModel);
    IData[] abstractObjsIData = (IData[]) ValuesEmulator.get(documentModelIData, "abstractObjects");
    
    if (abstractObjsIData != null && abstractObjsIData.length > 0) {
      for (IData abstractObjIData : abstractObjsIData) {
        AbstractObjectType abstractObj = new AbstractObjectType();
        abstractObj.setName(ValuesEmulator.getString(abstractObjIData, "name"));
        abstractObj.setType(ValuesEmulator.getString(abstractObjIData, "type"));
        String defaultValue = ValuesEmulator.getString(abstractObjIData, "defaultValue");
        // An empty default value is not stored, matching the display name handling in
        // loadMappings.
        if (defaultValue != null && !defaultValue.isEmpty()) {
          abstractObj.setDefaultValue(defaultValue);
        }
        abstractObj.setFixed(ValuesEmulator.getBoolean(abstractObjIData, "isFixed"));
        
        IData[] lookupsIData = (IData[]) ValuesEmulator.get(abstractObjIData, "lookups");
        List<LookupType> lookupsList = new ArrayList<LookupType>();
        if (lookupsIData != null && lookupsIData.length > 0) {
          for (IData lookupIData : lookupsIData) {
            LookupType lookup = new LookupType();
            lookup.setType(ValuesEmulator.getString(lookupIData, "type"));
            lookup.setRef(ValuesEmulator.getString(lookupIData, "ref"));
            lookupsList.add(lookup);
          }
        }
        // An abstract object gets an empty lookup list when "lookups" is missing or zero-length,
        // the same shape getIData omits the key for.
        abstractObj.getLookup().addAll(lookupsList);
        
        this.documentModel.getAbstractObject().add(abstractObj);
      }
    }
    

  }
  
  /**
   * Builds the namespace as connectorId + "." + service name + ".doctypes"; for example, "crm" and
   * "getUser" give "crm.getUser.doctypes". The result is only returned and is not assigned to this
   * object's documentModel.
   */
  public DocumentModelType createDefaultDocumentModel(String connectorId) {
    StringBuffer nsNameBuf = new StringBuffer(connectorId);
    nsNameBuf.append(".")
    .append(this.getName())
    .append(".doctypes");
    
    DocumentModelType documentModel = new DocumentModelType();
    documentModel.setPackageName(ServiceData.DEFAULT_PKG_NAME);
    documentModel.setNsName(nsNameBuf.toString());
    
    return documentModel;
  }
  
  public ResourceType getResourceType() {
    return ResourceType.SERVICE;
  }

  public ValidationInfo validate() {
    // Each ValidationUtil result is passed to addError whether or not it holds a message, so the
    // collected result reflects every check that ran.
    ValidationInfo validationInfo = ValidationInfo.getInstance(this.getResourceType());
    String result = null;
    
  //Validate name
    result = ValidationUtil.validateName(this.getName(),
        "serviceInfo/name");
    validationInfo.addError(result);
    
    //Validate Display Name
    result = ValidationUtil.validateDisplayName(this.getDisplayName(),
        "serviceInfo/displayName");
    validationInfo.addError(result);
    
    //validate document model
    if (this.documentModel != null) {
      
      // A null namespace skips the doc-ref check entirely instead of being reported.
      if (this.documentModel.getNsName() != null) {
        result = ValidationUtil.validateDocRef(documentModel.getNsName(), 
            "serviceInfo/documentModel/nsName");
        validationInfo.addError(result);
      }
      
      if (documentModel.getAbstractObject() != null && !documentModel.getAbstractObject().isEmpty()) {
        for (AbstractObjectType absObj : documentModel.getAbstractObject()) {
          // All abstract objects report under the same field paths, so a message does not say
          // which object in the list failed.
          result = ValidationUtil.validateName(absObj.getName(), 
              "serviceInfo/abstractObjects/name");
          validationInfo.addError(result);
          
          result = ValidationUtil.validateAOType(absObj.getType(), 
              "serviceInfo/abstractObjects/type");
          validationInfo.addError(result);
          
          result = ValidationUtil.validateLookup(absObj.getLookup(), 
              "serviceInfo/abstractObjects/lookup");
          validationInfo.addError(result);
          
        }
      }
    }
    //validate mappings
    for (MapType map : this.mappings != null ? this.mappings : new ArrayList<MapType>()) {
      //validate name
      result = ValidationUtil.validateName(map.getName(), 
          "serviceInfo/mappings/name");
      validationInfo.addError(result);
      
      //validate context
      result = ValidationUtil.validateContext(map.getContext(), 
          "serviceInfo/mappings/context");
      validationInfo.addError(result);
      // A failed context check ends the whole mapping loop: this mapping's target and source and
      // all later mappings are not validated.
      if (result != null) break;
      
      //validate target
      List<String> errors = ValidationUtil.validateMapping(map.getTarget(), 
          "serviceInfo/mappings/target");
      // Target and source checks can each yield several messages, which are added as a list.
      validationInfo.addErrors(errors);
      //validate source
      errors = ValidationUtil.validateMapping(map.getSource(), 
          "serviceInfo/mappings/source");
      validationInfo.addErrors(errors);
    }
    
    return validationInfo;
  }
}
