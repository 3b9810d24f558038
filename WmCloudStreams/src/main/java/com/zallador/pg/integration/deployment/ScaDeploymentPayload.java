package com.zallador.pg.integration.deployment;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Helpers shared by the readers of deployments described as an SCA composite
 * (ScaCompositeConfiguration and its components); dates are read like those of the simple
 * payload.
 */
public final class ScaDeploymentPayload {

	private ScaDeploymentPayload() {
	}

	/**
	 * The date in XML Schema form, or null for a null or empty string.
	 */
	public static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
		return DeploymentPayload.neitherNullNorEmpty(inDateString) ? DeploymentPayload.stringToCalendar(inDateString.trim())
				: null;
	}
}
