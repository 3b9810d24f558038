/*
 * Maps an event definition from XML. It holds an extractor, pre- and post-processors, and the
 * attributes documentRef, namespace and type. toIData first fills in a missing documentRef from
 * the current Integration Server namespace, then returns documentRef, namespace, type and an
 * editable flag as IData. If namespace names a service, the reference comes from the first field
 * of the service's output signature and type becomes "service". Any other existing node supplies
 * its own full name and type becomes "document".
 */
package com.zallador.cloudstreams.metadata.handler.model;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventType", propOrder = {
	    "extractor",
	    "preProcessors",
	    "postProcessors"
	})
public class EventType implements ICloudStreamsLogger {

    @XmlElement(name = "extractor")
    protected ExtractorType extractor;

    @XmlElement(name = "preProcessors")
    protected ProcessorsType preProcessors;

    @XmlElement(name = "postProcessors")
    protected ProcessorsType postProcessors;

    @XmlAttribute(name = "documentRef")
    protected String documentRef;

    @XmlAttribute(name = "namespace")
    protected String namespace;

    @XmlAttribute(name = "type")
    protected String type;

    public ExtractorType getExtractor() {
        return extractor;
    }

    public void setExtractor(ExtractorType value) {
        this.extractor = value;
    }

    public ProcessorsType getPreProcessors() {
        return preProcessors;
    }

    public void setPreProcessors(ProcessorsType value) {
        this.preProcessors = value;
    }

    public ProcessorsType getPostProcessors() {
        return postProcessors;
    }

    public void setPostProcessors(ProcessorsType value) {
        this.postProcessors = value;
    }

    /**
     * Gets the value of the documentRef property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * Sets the value of the documentRef property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDocumentRef(String value) {
        this.documentRef = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Runs only when documentRef is null, empty or blank, so an explicit documentRef and its type
    // are kept as they are.
    protected void resolveServiceNamespaceDocumentRefence() {
        if (StringUtil.isNullEmptyOrBlankString(documentRef)) {
            String eventDocRef = null;
            NSName namespaceNSName = NSName.create(namespace);
            if (Namespace.current().nodeExists(namespaceNSName)) {
                NSNode node = Namespace.current().getNode(namespaceNSName);
                String nodeType = node.getNodeTypeObj().getType();
                if ("service".equals(nodeType)) {
                    IData nodeIData = node.getAsData();
                    IDataMap nodeIDataMap = new IDataMap(nodeIData);
                    // The service signature is read from the node's IData under the key "svc_sig".
                    NSSignature svcSig = (NSSignature) nodeIDataMap.get("svc_sig");
                    NSRecord svcSigOutput = svcSig.getOutput();
                    // the first output field must be a document reference (field type 4)
                    NSField nsField = svcSigOutput.getField(0);
                    if (nsField != null && 4 == nsField.getType()) {
                        eventDocRef = ((NSRecordRef) nsField).getTargetName().getFullName();
                    } else {
                        // Logs the same message key and namespace argument as the missing-node
                        // case below; eventDocRef stays null.
                        coreLogger.error("0501.0280",new Object[] {namespace});
                    }
                    // Type is set to "service" even when the reference could not be found.
                    setType("service");
                }else {
                    // For any node that is not a service, such as a document, the node's own full
                    // name becomes the reference.
                    eventDocRef = node.getNSName().getFullName();
                    setType("document");
                }
                // Reached from both branches, so documentRef becomes null when the service's first
                // output field did not qualify.
                setDocumentRef(eventDocRef);
            } else {
                // When the node does not exist, documentRef and type keep their previous values.
                coreLogger.error("0501.0280",new Object[] {namespace});
            }
        }
    }

    public IData toIData() {
        // Resolution changes documentRef and type on this object, so the first call can alter its
        // state; later calls skip the lookup once documentRef is non-blank.
        resolveServiceNamespaceDocumentRefence();
        IData idata = IDataFactory.create();
        IDataCursor cursor = idata.getCursor();
        // documentRef and namespace are inserted even when they are null.
        cursor.insertAfter("documentRef", documentRef);
        cursor.insertAfter("namespace", namespace);
        // editable is false for type "service" in any letter case and true for any other non-null
        // type, such as "document". When type is null, neither type nor editable is written.
        if (type != null) {
        	cursor.insertAfter("type", type);
        	if (type.equalsIgnoreCase("service"))
        		cursor.insertAfter("editable", false);
        	else
        		cursor.insertAfter("editable", true);
        }
        	
        cursor.destroy();
        return idata;
    }
}
