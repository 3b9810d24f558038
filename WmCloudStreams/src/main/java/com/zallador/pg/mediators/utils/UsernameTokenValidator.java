package com.zallador.pg.mediators.utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * Checks that a SOAP header carries a WS-Security UsernameToken with a user name.
 */
public class UsernameTokenValidator {

	public static final String WSSE_NS =
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private final XPathExpression userNameExpr;

	public UsernameTokenValidator() throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		userNameExpr = xpath.compile("//*[local-name()='Security' and namespace-uri()='" + WSSE_NS + "']"
				+ "/*[local-name()='UsernameToken' and namespace-uri()='" + WSSE_NS + "']"
				+ "/*[local-name()='Username' and namespace-uri()='" + WSSE_NS + "']");
	}

	/**
	 * @param header the SOAP header as XML
	 * @return true when the header holds a UsernameToken whose Username is not empty
	 */
	public synchronized boolean isValid(InputSource header) throws XPathExpressionException {
		String userName = (String) userNameExpr.evaluate(header, XPathConstants.STRING);
		return userName != null && userName.trim().length() > 0;
	}
}
