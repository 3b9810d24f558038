/*
 * Gates each message on the UsernameToken in its SOAP header. The header is serialized to text and
 * parsed by a UsernameTokenValidator. The verdict is returned from mediate, so a false result
 * stops further mediation of the message.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.UsernameTokenValidator;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.xpath.XPathExpressionException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.xml.sax.InputSource;

/**
 * 
 *Mediator to validate request WSSE UsernameToken
 *
 */
public class RequireUserNameTokenMediator extends AbstractMediator {

	static final PGLoggingResources LOG_RES = new PGLoggingResources(RequireUserNameTokenMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);

	static WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Built once per mediator instance and reused for every message. If its constructor throws
	 * XPathExpressionException, the error is logged and the field stays null.
	 */
	UsernameTokenValidator utValidator;
	
	public RequireUserNameTokenMediator() {
		super();
		try {
			utValidator = new UsernameTokenValidator();
		} catch (XPathExpressionException e) {
			logger.error("0070.0039", new Object[] { e.getMessage() }, e);
		}
	}
	/**
	 * Validates the UsernameToken in the SOAP header of the message.
	 * 
	 * @param msgCtx the message context to mediate
	 * @return true if the header contains a valid UsernameToken
	 */
	@Override
	public boolean mediate(MessageContext msgCtx) {
		// Starts false, so a missing header or any validation error rejects the message.
		boolean isOk = false;
		SOAPEnvelope soapEnv = msgCtx.getEnvelope();
		SOAPHeader header = soapEnv.getHeader();
		if(header != null) {
			// The whole header, including every header block, is passed to the validator;
			// getBytes() encodes it with the platform default charset.
			InputStream is = new ByteArrayInputStream(header.toString().getBytes());
			InputSource src = new InputSource(is);
			try {
				isOk = utValidator.isValid(src);
			} catch (Exception e) {
				String endPoint = null;
				if(msgCtx!=null && msgCtx.getTo() != null)
					endPoint = msgCtx.getTo().getAddress();
				logger.error("0070.0042", new Object[] { endPoint, e.getMessage() }, e);
			}	
		}
		return isOk;
	}
	

}
