/*
 * Deployment hook that finds, in a newly created service definition, an authentication element in
 * mode 'new' inside the in-sequence HTTP config, moves its Base64 password into the password
 * manager and removes the password from the definition. init must run first, because it builds the
 * shared static XPath that handleCreate evaluates. The deploy and undeploy callbacks do nothing.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.Base64;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

public class HTTPHeadersCreationHandler implements ICreationHandler,
		IDeploymentHandler {

	/**
	 * Selects only the first authentication element under the first http-config of the first
	 * inSequence of the first definition, and only when its mode attribute is 'new'; other modes
	 * are left as they are.
	 */
	static String xpathStr = "/syn:service/syn:definition[1]/syn:inSequence[1]/syn:http-config[1]/syn:authentication[1][@mode='new']";
	static SynapseXPath xpath;
	static String prefix = "syn", nsUri = "http://ws.apache.org/ns/synapse";
	static final QName USER_QNAME = new QName(nsUri, "user");
	static final QName PASSWORD_QNAME = new QName(nsUri, "password");
	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			HTTPHeadersCreationHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger = LOG_RES.logger();

	public void init() {
		try {
			// The XPath is static and shared by every instance; if it fails to compile, the error
			// is only logged and xpath stays unset for later handleCreate calls.
			xpath = new SynapseXPath(xpathStr);
			xpath.addNamespace(prefix, nsUri);
		} catch (JaxenException e) {
			logger.error("0070.0018", e.getMessage());
		}
	}

	public void handleDeploy(PGService pgService) {
	}

	public void handleUndeploy(PGService pgService, boolean wasShuttingDown) {

	}

	public void handleCreate(OMElement vsdDefinition, PGService pgService)
			throws com.zallador.pg.exceptions.DeploymentException {
		if (vsdDefinition != null) {
			try {

				Object authNode = xpath.selectSingleNode(vsdDefinition);

				if (authNode != null) {
					assert (authNode instanceof OMElement);
					OMElement authEl = (OMElement) authNode;
					OMElement userEl = authEl
							.getFirstChildWithName(USER_QNAME);
					OMElement pwdEl = authEl
							.getFirstChildWithName(PASSWORD_QNAME);

					// A matched authentication element without a user child fails deployment,
					// whether or not a password is present.
					if (userEl == null) {
						logger.error("0070.0015",
								new Object[] { pgService.getName() });
						throw new com.zallador.pg.exceptions.DeploymentException(this.getClass(),
								"0070.0015", pgService.getName());
					}

					if (pwdEl != null) {
						IPasswordManager passman = (IPasswordManager) ConfigUtil
								.getInstance().getBean("passman");
						String pwd = pwdEl.getText();
						// The password text must be valid Base64; it is decoded and stored under
						// the user element's text.
						if (!Base64.isValidBase64Encoding(pwd)) {
							logger.error(
									"0070.0017",
									new Object[] { pgService
											.getName() });
							throw new DeploymentException(this.getClass(),
									"0070.0017", pgService.getName());
						}
						passman.storePassword(userEl.getText(), new String(Base64
								.decode(pwd)));

						// Detaching keeps the plain password out of the definition, and a comment
						// is added to the authentication element in its stead.
						pwdEl.detach();
						OMAbstractFactory.getOMFactory().createOMComment(
								authEl,
								"password element removed & stored in passman by deployment configurator");
					}
				}
			} catch (DeploymentException de) {
				// Deployment errors from the checks above are rethrown unchanged so they are not
				// wrapped again; any other failure is logged and wrapped with the service name and
				// cause message.
				throw de;
			} catch (Exception e) {
				logger.error(
						"0070.0040",
						new Object[] { pgService.getName(),
								e.getMessage() }, e);
				throw new DeploymentException(this.getClass(),
						"0070.0040", new Object[] { pgService.getName(),
								e.getMessage() }, e);
			}
		}
	}
}
