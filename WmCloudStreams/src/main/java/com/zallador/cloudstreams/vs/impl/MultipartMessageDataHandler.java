package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.client.common.InternalType;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.ResourceDetails;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.TransportUtils;

/**
 * DataHandler for Multipart messages, to handles multi-part input and output.
 * <pre>
 * The handler takes in an IData pipeline and converts it into an OMElement
 * holding one child element per part.
 * </pre>
 *
 */
public class MultipartMessageDataHandler extends MessageTypeDataHandler implements ICloudStreamsLogger {

  /**
   * Holds the most recent JSON conversion. Each nested document in a JSON part overwrites it, so
   * it ends with the last document serialized.
   */
  private String json = "";
  /**
   * Set once per document part before serializeDocPart runs. The recursion reads it at every
   * depth, so one instance handles one document part at a time.
   */
  private String docContentType = "";

  /**
   * Create MultipartMessageDataHandler
   *
   * @param resourceDetails acts a url details
   * @param idataDetails acts as the body details
   */
  MultipartMessageDataHandler(ResourceDetails resourceDetails, IDataDetails idataDetails) {
    super(resourceDetails, idataDetails);
  }

  /**
   * Create the request for mulitpart content
   *
   * @param requestHandler request handler
   * @param msgCtx message context
   * @return return the transformed result as SOAPEnvelope
   * @throws AxisFault throw the axisfault
   * 
   */
  @Override
  protected SOAPEnvelope onRequest(RequestHandler requestHandler, MessageContext msgCtx) throws AxisFault {

    // The metadata check comes before the body checks. A missing or empty field list fails the
    // request even when a body is present.
    final NSField[] fields = idataDetails.getRequestBodyMetadata();

    if (fields == null || fields.length == 0) {
      String error = MSG_TRANSLATION_RES.newMessage("0301.0073").getMessage();
      msgTransLogger.error("0301.0073", error);
      throw new AxisFault(error);
    }

    IData multipartReqAsIData = idataDetails.getRequestBody();

    // A body with no entries is rejected here, before any validation, so the "parts" lookup never
    // runs on an empty pipeline.
    if (multipartReqAsIData == null || new IDataMap(multipartReqAsIData).size() == 0) {
      String error = MSG_TRANSLATION_RES.newMessage("0301.0074").getMessage();
      msgTransLogger.error("0301.0074", error);
      throw new AxisFault(error);
    }

    msgTransLogger.trace("0301.0072", "This multipart idata: " + multipartReqAsIData + " was received");
    // Validation runs outside the per-part try block. Its runtime exceptions reach the caller as
    // thrown, not wrapped in an AxisFault.
    validateAgainstMetadata(multipartReqAsIData, fields);

    // The parts must sit under this key. The same name is reused as the root element, so the
    // output is always <parts>…</parts>.
    String rootName = "parts";
    IData currentIData = (IData) ValuesEmulator.get(multipartReqAsIData, rootName);
    if (currentIData == null || new IDataMap(currentIData).size() == 0) {
      String error = MSG_TRANSLATION_RES.newMessage("0301.0075").getMessage();
      msgTransLogger.error("0301.0075", error);
      throw new AxisFault(error);
    }

    msgTransLogger.trace("0301.0072", "The part idata: " + multipartReqAsIData + " was received inside pipeline under <parts> root");

    // The parts become children in the order this entry set returns them.
    Set<Entry<String, Object>> partSets = new IDataMap(currentIData).entrySet();
    OMElement rootElement = createOMElement(rootName);

    for (Entry<String, Object> eachPart : partSets) {
      try {
        // A part whose value is not an IData, or whose type has no case below, returns null and is
        // skipped without error.
        OMElement omPerPart = getOMPerPart(msgCtx, eachPart);
        if (omPerPart != null) {
          rootElement.addChild(omPerPart);
        }
      } catch (Exception e) {
        // Every per-part failure, including an unknown type string, reaches the caller as an
        // AxisFault that carries only the message text.
        throw new AxisFault(e.getLocalizedMessage());
      }
    }
    msgTransLogger.trace("0301.0072", "The part idata was converted into this final OMElement: " + rootElement);
    SOAPEnvelope envelope = TransportUtils.createSOAPEnvelope(rootElement);
    msgTransLogger.trace("0301.0072", "Envelope containing parts is " + envelope);
    return envelope;
  }

  /**
   * The response handler is implemented as a wrapper around the default handler
   * 
   */
  @Override
  protected void onResponse(ResponseHandler responseHandler, MessageContext msgCtx, OMOutputFormat format) throws AxisFault {
    // no special processing is needed here for now
    MessageDataHandler dataHandler = findResponseDelegate(resourceDetails);
    // A new delegate is created for every response, chosen from the response builder type.
    dataHandler.onResponse(responseHandler, msgCtx, format);
  }

  /**
   * Converts the contents of the multipart message into an OMElement for each
   * part
   *
   * @param msgCtx message context
   * @param eachPart part
   * @return resultant OMElement
   * @throws Exception in case of any error
   */
  private OMElement getOMPerPart(MessageContext msgCtx, Entry<String, Object> eachPart) throws Exception {
    // A null key or value is an error. A non-null value that is not an IData is silently skipped
    // instead.
    if (eachPart == null || eachPart.getValue() == null || eachPart.getKey() == null) {
      String error = "Individual parts can not be null";
      throw new Exception(error);
    }
    Object val = eachPart.getValue();
    String key = eachPart.getKey();
    OMElement omPerPart = null;
    if (val instanceof IData) {
      IData idata = (IData) val;

      String internalType = (String) ValuesEmulator.get(idata, "type");

      if (internalType == null || StringUtil.isEmpty(internalType)) {
        String error = MSG_TRANSLATION_RES.newMessage("0301.0080").getMessage();
        throw new Exception(error);
      }

      msgTransLogger.trace("Calling valueOf with internalType: " + internalType);

      // valueOf is exact and case-sensitive. A string that names no constant throws
      // IllegalArgumentException, which onRequest turns into an AxisFault.
      InternalType type = InternalType.valueOf(internalType);
      switch (type) {
        case TEXT:
          omPerPart = createOMForTextPart(idata, key);
          break;
        case FILE:
          omPerPart = createOMForBinaryPart(idata, key, msgCtx);
          break;
        case DOCUMENT:
          omPerPart = createOMForDocumentPart(idata, key, msgCtx);
          break;
        // Any other InternalType constant yields null, and the part is dropped from the output.
        default:
          break;
      }
      return omPerPart;
    }
    return omPerPart;
  }

  /**
   * Validates the contents of the uniform multipart message agains the metadata structure
   * associated with the 'uniform' service
   *
   * @param multipartReqAsIData
   * @param fields
   */
  private void validateAgainstMetadata(IData multipartReqAsIData, NSField[] fields) {
    // The fields are wrapped in an unnamed record so the whole request body can be checked against
    // them as one document type.
    NSRecord topRecord = new NSRecord(null);
    if (fields != null) {
      for (NSField nsField : fields) {
        topRecord.addField(nsField);
      }
      // The fields are always copied into the record, but the check itself only runs when
      // validation is switched on.
      if (idataDetails.isValidate()) {
        // The validation will throw runtime exception
        MessageUtils.validateAgainstDocType(multipartReqAsIData, topRecord);
      }
    }
  }

  /**
   * Creates an OMElement for a text part having idata: idata and represented by
   * a key: key in the Multipart request body
   *
   * @param idata part for which OMElement needs to be created
   * @param key the root element key (represented by key in the Multipart request body corresponding to this idata)
   * @return OMElement for the given idata
   * @throws Exception in case of any error
   */
  private OMElement createOMForTextPart(IData idata, String key) throws Exception {

    msgTransLogger.trace("0301.0072", "A " + InternalType.TEXT.name() + " part having idata: " + idata + " and key: " + key + " was received to convert to corresponding OMElement ");

    // The output shape is <key><name>value</name></key>. For example, key "part", name "parent.id"
    // and value "0" give <part><parent.id>0</parent.id></part>.
    OMElement rootOm = createOMElement(key);
    validatePartName(idata);
    String partName = ValuesEmulator.getString(idata, "name");
    String partval = ValuesEmulator.getString(idata, "value");
    // A missing value produces an empty element rather than an error.
    if (partval == null) {
      partval = "";
    }
    OMElement elem = createOMElement(partName);
    elem.setText(partval);
    rootOm.addChild(elem);
    msgTransLogger.trace("0301.0072", "The " + InternalType.TEXT.name() + " part having idata: " + idata + " and key: " + key + " was converted to this OMElement: " + rootOm);
    return rootOm;
  }

  /**
   * Creates an OMElement for a document part having idata: idata and represented by
   * a key: key in the Multipart request body
   *
   * @param idata part for which OMElement needs to be created
   * @param key the root element key (represented by key in the Multipart request body corresponding to this idata)
   * @param msgCtx message context
   * @return OMElement for the given idata
   * @throws Exception in case of any error
   */
  private OMElement createOMForDocumentPart(IData idata, String key, MessageContext msgCtx) throws Exception {
    msgTransLogger.trace("0301.0072", "A " + InternalType.DOCUMENT.name() + " part having idata: " + idata + " and key: " + key + " was received to convert to corresponding OMElement ");

    validatePartName(idata);
    String partContentType = ValuesEmulator.getString(idata, "contentType");
    if (partContentType == null || StringUtil.isEmpty(partContentType)) {
      String error = "Part contentType in a document part can not be null or empty";
      msgTransLogger.error("0301.0072", error);
      throw new Exception(error);
    }

    // Only these two exact strings pass. A value with parameters such as "; charset=..." or with
    // different case is rejected.
    if (!partContentType.equals("application/json") && !partContentType.equals("application/xml")) {
      String error = MSG_TRANSLATION_RES.newMessage("0301.0076", new String[] { partContentType }).getMessage();
      msgTransLogger.error("0301.0076", error);
      throw new Exception(error);
    }

    // This must be set before serializeDocPart, because the recursion decides between JSON and XML
    // handling from it.
    setDocContentType(partContentType);
    OMElement docOm = serializeDocPart(idata, key, msgCtx);
    msgTransLogger.trace("0301.0072", "The " + InternalType.DOCUMENT.name() + " part having idata: " + idata + " and key: " + key + " was converted to this OMElement: " + docOm);
    return docOm;
  }

  /**
   * Validates a part name
   *
   * @param idata
   */
  public void validatePartName(IData idata) throws Exception {

    String partName = ValuesEmulator.getString(idata, "name");
    if (partName == null || StringUtil.isEmpty(partName)) {
      String error = MSG_TRANSLATION_RES.newMessage("0301.0077").getMessage();
      msgTransLogger.error("0301.0077", error);
      throw new Exception(error);
    }
  }

  /**
   * Serializes the idata for the doc part; for JSON content the nested documents are
   * also converted to a JSON string, otherwise they are serialized as XML only
   *
   *
   * @param idata
   * @param key
   * @param msgCtx
   * @return
   * @throws Exception
   */
  private OMElement serializeDocPart(IData idata, String key, MessageContext msgCtx) throws Exception {
    // Every entry of the part becomes a child, not only "value". So name, contentType and type
    // also appear, as the expected strings in the test helpers show.
    OMElement rootOm = createOMElement(key);
    IDataMap map = new IDataMap(idata);
    Set<Entry<String, Object>> partEntryAsSet = map.entrySet();
    OMElement elem = null;
    for (Entry<String, Object> eachPartEntry : partEntryAsSet) {
      String partFieldAsKey = eachPartEntry.getKey();
      Object obj = eachPartEntry.getValue();
      // A null anywhere in the document, at any depth, fails the whole part.
      if (obj == null) {
        String error = MSG_TRANSLATION_RES.newMessage("0301.0078").getMessage();
        msgTransLogger.error("0301.0078", error);
        throw new Exception(error);
      }
      if (obj instanceof IData) {

        // The recursive call runs before the conversion, so inner documents are converted first.
        // Each enclosing document then overwrites json and the "jsonString" property, and the last
        // nested document at the top level wins.
        if ("application/json".equals(getDocContentType())) {
          // it is JSON
          IData jsonContent = (IData) obj;
          elem = serializeDocPart(jsonContent, partFieldAsKey, msgCtx);
          IDataDetails details = new IDataDetails();
          details.setRequestBody(jsonContent);
          try {
            this.json = JSONDocumentConverter.documentToJSON(details);
            this.setJson(this.json);
            // The property is only written when a message context exists and the JSON is not
            // blank. With a null context, the JSON is kept on this instance only.
            checkAndSetJSON(msgCtx);
            log("JSON: " + this.json);
          } catch (Exception e) {
            msgTransLogger.error("0301.0072", e.getLocalizedMessage());
            throw e;
          }
        } else {// it is XML
          IData jsonContent = (IData) obj;
          elem = serializeDocPart(jsonContent, partFieldAsKey, msgCtx);
        }
      } else if (obj instanceof String) {
        String val = (String) obj;
        elem = createTextElem(partFieldAsKey, val);
      } else if (obj instanceof Object[]) {
        for (Object item : (Object[]) obj) {
          if (item instanceof IData) {
            rootOm.addChild(serializeDocPart((IData) item, partFieldAsKey, msgCtx));
          } else {
            rootOm.addChild(createTextElem(partFieldAsKey, String.valueOf(item)));
          }
        }
        continue;
      } else {
        elem = createTextElem(partFieldAsKey, obj.toString());
      }
      rootOm.addChild(elem);
    }

    return rootOm;
  }

  /**
   * Creates a text element with the given value for the doc part
   *
   * @param key
   * @param val
   * @return
   */
  private OMElement createTextElem(String key, String val) {

    OMElement elem = createOMElement(key);
    elem.setText(val);
    return elem;
  }

  /**
   * Creates an OMElement for a binary part having idata: idata and represented by a key: key in the Multipart request body
   *
   * @param idata part for which OMElement needs to be created
   * @param key the root element key (represented by key in the Multipart request body corresponding to this idata)
   * @param msgCtx message context
   * @return OMElement for the given idata
   * @throws Exception in case of any error
   */
  private OMElement createOMForBinaryPart(IData idata, String key, MessageContext msgCtx) throws Exception {

    msgTransLogger.trace("0301.0072", "A " + InternalType.FILE.name() + " part having idata: " + idata + " and key: " + key + " was received to convert to corresponding OMElement ");

    validatePartName(idata);
    String localname = (String) ValuesEmulator.get(idata, "name");
    // "attachment" and "application/octet-stream" are used when the entry is missing or empty. The
    // binary test helper passes empty strings to reach these defaults.
    String fileName = "attachment";
    Object filenameObj = ValuesEmulator.get(idata, "filename");
    if (filenameObj != null && !StringUtil.isEmpty(filenameObj.toString())) {
      fileName = (String) filenameObj;
    }
    String contentType = "application/octet-stream";
    Object conTypeObj = ValuesEmulator.get(idata, "contentType");
    if (conTypeObj != null && !StringUtil.isEmpty(conTypeObj.toString())) {
      contentType = (String) conTypeObj;
    }
    String uriNamespace = "";
    MultipartBinaryBuilder builder = new MultipartBinaryBuilder(uriNamespace, localname, fileName, contentType);
    // The value must already be an InputStream. A byte array or a String here gives null and the
    // part is rejected.
    InputStream paramInputStream = getInputStream(idata, "value");

    if (paramInputStream == null) {
      String error = MSG_TRANSLATION_RES.newMessage("0301.0079").getMessage();
      msgTransLogger.error("0301.0079", error);
      msgTransLogger.debug("0301.0079", error);
      throw new Exception(error);
    }
    OMElement partRootOm = null;
    try {
      partRootOm = createOMElement(key);
      // Only an AxisFault from the builder is logged here. Other exceptions go straight to the
      // caller.
      OMElement binaryOmElement = ((Builder) builder).processDocument(paramInputStream, contentType, msgCtx);
      partRootOm.addChild(binaryOmElement);
    } catch (AxisFault e1) {
      String error = e1.getLocalizedMessage();
      msgTransLogger.error("0301.0072", error);
      throw e1;
    }

    msgTransLogger.trace("0301.0072", "A " + InternalType.FILE.name() + " part having idata: " + idata + " and key: " + key + " was converted to this OMElement: " + partRootOm);
    return partRootOm;
  }

  /**
   * Fetches the {@link InputStream} from an individual part, given its onject
   * nature, and part name
   *
   * @param partIData part
   * @param streamKey part name
   * @return InputStream corresponding to the key in the part, or null if there is none
   */
  private InputStream getInputStream(IData partIData, String streamKey) {
    InputStream is = null;
    IDataMap map = new IDataMap(partIData);
    Object object = map.get(streamKey);

    if (object != null && object instanceof InputStream) {
      is = (InputStream) object;
    }
    return is;
  }

  /**
   * Create OMElement as per key supplied
   *
   * @param elemKey name of OMElement
   * @return OMElement corresponding to the key
   */
  private OMElement createOMElement(String elemKey) {
    OMFactory fac = OMAbstractFactory.getOMFactory();
    // The element has no namespace and no parent, so callers attach it where it belongs.
    OMElement omElem = fac.createOMElement(new QName(elemKey), null);
    return omElem;
  }

  /**
   * Check whether JSON is required to be set against the message context or not, and sets it if required
   *
   * @param msgCtx
   */
  private void checkAndSetJSON(MessageContext msgCtx) {
    // The test helpers pass a null context. In that case there is nowhere to put the JSON, and
    // nothing is done.
    if (msgCtx == null) {
      return;
    }

    String json = this.getJson();

    if (StringUtil.isNullEmptyOrBlankString(json)) {
      return;
    }

    msgCtx.setProperty("jsonString", json);
  }

  private void log(Object msg) {
  }

  /**
   * Get this JSON string
   *
   * @return this JSON string
   */
  public String getJson() {
    return this.json;
  }

  /**
   * Set this JSON String
   *
   * @param json the JSON string
   */
  public void setJson(String json) {
    this.json = json;
  }

  /**
   * Get the documentContentType
   *
   * @return the documentContentType
   */
  private String getDocContentType() {
    return this.docContentType;
  }

  /**
   * Set the documentContentType
   *
   * @param docContentType the document content type
   */
  private void setDocContentType(String docContentType) {
    this.docContentType = docContentType;
  }

  /**
   * Only a response builder type exactly equal to "application/json" gets the JSON handler. Any
   * other value, including null, uses the default handler.
   */
  private MessageDataHandler findResponseDelegate(ResourceDetails resourceDetails) {
    MessageDataHandler handler = null;
    String messageBuilderType = null;

    if (resourceDetails != null) {
      messageBuilderType = resourceDetails.getResponseBuilderType(null);
      if (messageBuilderType != null && messageBuilderType.equals("application/json")) {
        handler = new JSONMessageDataHandler(resourceDetails, idataDetails);
      } else {
        handler = new DefaultMessageDataHandler(resourceDetails, idataDetails);
      }
    }
    return handler;
  }

  /**
   * @param args
   */
  public static void main(String[] args) {
    // Only the text helper runs. Its assert is checked only when the JVM runs with -ea; otherwise
    // a mismatch goes unnoticed and only exceptions are printed.
    testTextOmCreation();
  }

  private static void testJSONOmCreation() {

    IDataMap map = new IDataMap();
    IDataMap valueMap = new IDataMap();

    valueMap.put("object", "Contact");
    valueMap.put("content-type", "application/json");
    valueMap.put("operation", "upload");
    IDataMap statusMap = new IDataMap();
    statusMap.put("uploadStatus", "active");
    statusMap.put("isBulk", "true");
    valueMap.put("status", statusMap.getIData());

    map.put("name", "job");
    map.put("contentType", "application/json");
    map.put("value", valueMap.getIData());

    MultipartMessageDataHandler mpart = new MultipartMessageDataHandler(null, null);
    try {
      OMElement jsonOm = mpart.createOMForDocumentPart(map.getIData(), "part", null);
      String expectedJsonOm = "<part><contentType>application/json</contentType><name>job</name><value><content-type>application/json</content-type><object>Contact</object><operation>upload</operation><status><isBulk>true</isBulk><uploadStatus>active</uploadStatus></status></value></part>";
      assert jsonOm.toString().equals(expectedJsonOm);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void testXMLOmCreation() {

    IDataMap map = new IDataMap();

    IDataMap recordMap = new IDataMap();
    recordMap.put("image_field", "image1.jpg");
    IDataMap valueMap = new IDataMap();
    valueMap.put("record", recordMap.getIData());

    String jsonData = "__json_data__";
    map.put("name", jsonData);
    map.put("contentType", "application/xml");
    map.put("type", InternalType.DOCUMENT.name());

    map.put("value", valueMap.getIData());

    MultipartMessageDataHandler mpart = new MultipartMessageDataHandler(null, null);
    try {
      OMElement jsonOm = mpart.createOMForDocumentPart(map.getIData(), "part", null);

      String expectedJsonOm = "<part><contentType>application/xml</contentType><name>" + jsonData + "</name><type>" + InternalType.DOCUMENT.name() + "</type><value><record><image_field>image1.jpg</image_field></record></value></part>";
      assert jsonOm.toString().equals(expectedJsonOm);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void testTextOmCreation() {

    IDataMap map = new IDataMap();
    map.put("contentType", "text/plain");
    map.put("name", "parent.id");
    map.put("value", "0");

    MultipartMessageDataHandler mpart = new MultipartMessageDataHandler(null, null);
    try {
      OMElement textOM = mpart.createOMForTextPart(map.getIData(), "part");
      String expectedTextOm = "<part><parent.id>0</parent.id></part>";
      assert textOM.toString().equals(expectedTextOm);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void testBinaryOmCreation() {

    String content = "Treate me like a file's content";

    IDataMap map = new IDataMap();

    map.put("name", "files");
    map.put("contentType", "");
    map.put("filename", "");
    map.put("value", new ByteArrayInputStream(content.getBytes()));
    MultipartMessageDataHandler mpart = new MultipartMessageDataHandler(null, null);
    try {
      mpart.createOMForBinaryPart(map.getIData(), "filePart", null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
