package com.zallador.pg.axis2;

import javax.wsdl.Definition;

import org.apache.axis2.AxisFault;
import org.apache.axis2.dataretrieval.WSDLSupplier;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Supplies the original WSDL of a virtual service, as read when the service was built, so that
 * the service is described by the WSDL it was defined with.
 */
public class PGWSDLSupplier implements WSDLSupplier {

	public Definition getWSDL(AxisService service) throws AxisFault {
		Parameter p = (service == null) ? null : service.getParameter(WSDLConstants.WSDL_4_J_DEFINITION);
		Object value = (p == null) ? null : p.getValue();
		if (value instanceof Definition) {
			return (Definition) value;
		}
		throw new AxisFault("No WSDL definition is kept for service "
				+ (service == null ? null : service.getName()));
	}
}
