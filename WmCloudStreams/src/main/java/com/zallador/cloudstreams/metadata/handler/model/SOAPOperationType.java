/*
 * Adds SOAP input and output signatures and a soapAction attribute to the inherited interaction,
 * bound for JAXB with the two signatures as elements in that order. toIData starts from the
 * superclass's IData and adds one nested "signature" document that holds each signature's own
 * IData and the action.
 */
package com.zallador.cloudstreams.metadata.handler.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SOAPOperationType", propOrder = {
    "inputSignature",
    "outputSignature"
})
public class SOAPOperationType
    extends InteractionType
{

    protected SOAPSignature inputSignature;
    protected SOAPSignature outputSignature;
    // Only this field carries an annotation, so soapAction maps to an XML attribute instead of a
    // child element.
    @XmlAttribute(name = "soapAction")
    protected String soapAction;

    public SOAPSignature getInputSignature() {
        return inputSignature;
    }

    public void setInputSignature(SOAPSignature value) {
        this.inputSignature = value;
    }

    public SOAPSignature getOutputSignature() {
        return outputSignature;
    }

    public void setOutputSignature(SOAPSignature value) {
        this.outputSignature = value;
    }

    public IData toIData() {
        IData ret = super.toIData();

        IData signature = IDataFactory.create();
        IDataCursor signatureCursor = signature.getCursor();
        // A missing signature still gets its key, with a null value, while soapAction below is
        // left out entirely when null.
        IDataUtil.put(signatureCursor, "input", (inputSignature == null) ? null : inputSignature.toIData());
        IDataUtil.put(signatureCursor, "output", (outputSignature == null) ? null : outputSignature.toIData());
        if (soapAction != null) {
            IDataUtil.put(signatureCursor, "soapAction", soapAction);
        }

        // The cursor is released once all keys are written, before the finished document is
        // attached under "signature".
        signatureCursor.destroy();
        ValuesEmulator.put(ret, "signature", signature);

        return ret;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

}
