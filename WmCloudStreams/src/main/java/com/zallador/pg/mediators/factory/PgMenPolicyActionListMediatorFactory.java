package com.zallador.pg.mediators.factory;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Builds the list of monitoring policy mediators of a service definition's policyActions
 * element, each child by the gateway's mediator provider.
 */
public class PgMenPolicyActionListMediatorFactory extends AbstractListMediatorFactory {

	public static final QName POLICY_ACTIONS_LOCAL_NAME = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE,
			"policyActions");

	public QName getTagQName() {
		return POLICY_ACTIONS_LOCAL_NAME;
	}

	@Override
	protected Mediator createSpecificMediator(OMElement elem, Properties properties) {
		SequenceMediator list = new SequenceMediator();
		addChildren(elem, list);
		return list;
	}
}
