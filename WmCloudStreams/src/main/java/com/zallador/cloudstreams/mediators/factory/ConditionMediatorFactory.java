/*
 * Builds a ConditionMediator from a Synapse "condition" element. The unqualified "variable"
 * attribute picks one of five condition types, and each child "property" element in the Synapse
 * namespace adds its "name" attribute and text to that condition's props. getTagQName binds this
 * factory to that element name. If the element is null, or the variable is empty or unknown, the
 * mediator is returned without a condition.
 */
package com.zallador.cloudstreams.mediators.factory;

import com.zallador.cloudstreams.mediators.CloudStreamsContextVariableCondition;
import com.zallador.pg.mediators.routing.ConditionMediator;
import com.zallador.pg.mediators.routing.ConsumerCondition;
import com.zallador.pg.mediators.routing.DateCondition;
import com.zallador.pg.mediators.routing.IContextCondition;
import com.zallador.pg.mediators.routing.IPCondition;
import com.zallador.pg.mediators.routing.TimeCondition;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;

public class ConditionMediatorFactory extends AbstractMediatorFactory {
	public static final QName CONDITION_Q = new QName(
			"http://ws.apache.org/ns/synapse", "condition");
	/**
	 * VAR_Q and NAME_Q have no namespace, so they match plain attributes such as variable="..."
	 * and name="...".
	 */
	public static final QName VAR_Q = new QName("variable");
	public static final QName PROP_Q = new QName(
			"http://ws.apache.org/ns/synapse", "property");
	public static final QName NAME_Q = new QName("name");

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		ConditionMediator mediator = new ConditionMediator();
		if (elem != null) {
			String var = elem.getAttributeValue(VAR_Q);
			if (!StringUtils.isEmpty(var)) {
				IContextCondition condition = this.buildCondition(var);
				if (condition != null) {
					// Property children are read only after a condition is built, so for an
					// unknown variable they are ignored.
					Iterator iter = elem.getChildrenWithName(PROP_Q);
					while (iter.hasNext()) {
						OMElement prop = (OMElement) iter.next();
						condition.getProps().put(prop.getAttributeValue(NAME_Q),
								prop.getText());
					}
					mediator.setCondition(condition);
				}
			}
		}

		return mediator;
	}

	/**
	 * Compares against each known variable constant ignoring case and stops at the first match, so
	 * "TIME" and "time" give the same condition; any other name yields null.
	 */
	private IContextCondition buildCondition(String var) {
		IContextCondition cond = null;
		if (var.equalsIgnoreCase(ConsumerCondition.CONSUMER_VARIABLE)) {
			cond = new ConsumerCondition();
		} else if (var.equalsIgnoreCase(TimeCondition.TIME_VARIABLE)) {
			cond = new TimeCondition();
		} else if (var.equalsIgnoreCase(IPCondition.IP_VARIABLE)) {
			cond = new IPCondition();
		} else if (var.equalsIgnoreCase(DateCondition.DATE_VARIABLE)) {
			cond = new DateCondition();
		}else if (var.equalsIgnoreCase(CloudStreamsContextVariableCondition.CONTEXT_VAR)) {
			cond=new CloudStreamsContextVariableCondition();
		}
		
		return cond;
	}

	@Override
	public QName getTagQName() {
		return CONDITION_Q;
	}

}
