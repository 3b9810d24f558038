package com.zallador.pg.mediators.factory;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Builds a sequence (or the in, out and fault sequences of a service definition) whose mediators
 * are created by the gateway's mediator provider, so that gateway mediators may appear in it.
 * The name attribute names the sequence and onError names its error sequence.
 */
public class SequenceMediatorFactory extends AbstractListMediatorFactory {

	public static final QName SEQUENCE_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "sequence");
	private static final QName ATT_ON_ERROR = new QName("onError");

	public QName getTagQName() {
		return SEQUENCE_Q;
	}

	@Override
	protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
		SequenceMediator seq = new SequenceMediator();
		String name = elem.getAttributeValue(ATT_NAME);
		if (name != null) {
			seq.setName(name);
		}
		String onError = elem.getAttributeValue(ATT_ON_ERROR);
		if (onError != null) {
			seq.setErrorHandler(onError);
		}
		addChildren(elem, seq);
		return seq;
	}
}
