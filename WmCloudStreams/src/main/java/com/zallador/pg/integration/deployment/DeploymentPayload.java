package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesRemoveInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.binary.Base64;

/**
 * Models the virtual service, consumer application and registered consumer
 * name requests extracted from a deployer payload.
 * 
 */

public abstract class DeploymentPayload {
	protected static PGLoggingResources LOG_RES = new PGLoggingResources(
			DeploymentPayload.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	
	/**
	 * These status keys use the same "med:" prefix as the controller's keys.
	 */
	protected static final String
		KEY_PREFIX = "med:",
		STATUS_CODE_KEY = KEY_PREFIX + "statusCode",
		STATUS_MSG_KEY = KEY_PREFIX + "statusMessage";

	/**
	 * Z formats the zone as an offset such as +0100, with no colon. That differs from the colon
	 * form, such as +01:00, of the XML Schema lexical representation parsed by stringToCalendar.
	 */
	protected static final String D_F_MODEL = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	protected static final DateFormat D_F = new SimpleDateFormat(D_F_MODEL);
	/**
	 * Created on first use by getDatatypeFactory and reused afterwards.
	 */
	private static DatatypeFactory DT_FACTORY = null;
	
	/**
	 * Subclasses fill these lists while extracting. They start empty, so the getters can read them
	 * without null checks as long as subclasses keep them non-null.
	 */
	protected List<VirtualServiceDeployInput>
		serviceDeployRequests = new ArrayList<VirtualServiceDeployInput>();
	protected List<VirtualServiceUndeployInput>
		serviceUndeployRequests = new ArrayList<VirtualServiceUndeployInput>();
	protected List<ConsumerApplicationUpdateInput>
		consumerUpdateRequests = new ArrayList<ConsumerApplicationUpdateInput>();
	protected List<ConsumerApplicationRemoveInput>
		consumerRemoveRequests = new ArrayList<ConsumerApplicationRemoveInput>();
	protected List<RegisteredConsumerNamesUpdateInput>
		registeredConsumerUpdateRequests = 
			new ArrayList<RegisteredConsumerNamesUpdateInput>();
	protected List<RegisteredConsumerNamesRemoveInput>
		registeredConsumerRemoveRequests = 
		new ArrayList<RegisteredConsumerNamesRemoveInput>();

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	DeploymentPayload() { }
	
	/**
	 * Returns the collection of all of the service deploy requests that were
	 * extracted from the deployer payload.
	 * 
	 * @return Collection<VirtualServiceDeployInput>
	 */
	public Collection<VirtualServiceDeployInput>
			getServiceDeployRequests() {
		// A new list is built on each call. A payload with no such requests gives an empty list
		// rather than null, and changes to the result do not reach the payload. The other getters
		// follow the same rule.
		List<VirtualServiceDeployInput> returnList =
				new ArrayList<VirtualServiceDeployInput>();

		if (serviceDeployRequests.size() > 0) {
			returnList.addAll(serviceDeployRequests);
		}
		
		return returnList;
	}
	
	/**
	 * Returns the collection of all of the service undeploy requests that were
	 * extracted from the deployer payload.
	 * 
	 * @return Collection<VirtualServiceUndeployInput>
	 */
	public Collection<VirtualServiceUndeployInput>
			getServiceUndeployRequests() {
		List<VirtualServiceUndeployInput> returnList =
				new ArrayList<VirtualServiceUndeployInput>();

		if (serviceUndeployRequests.size() > 0) {
			returnList.addAll(serviceUndeployRequests);
		}
		
		return returnList;
	}
	
	/**
	 * Returns the collection of all of the consumer update requests that were
	 * extracted from the deployer payload.
	 * 
	 * @return Collection<ConsumerApplicationUpdateInput>
	 */
	public Collection<ConsumerApplicationUpdateInput>
			getConsumerUpdateRequests() {
		List<ConsumerApplicationUpdateInput> returnList =
				new ArrayList<ConsumerApplicationUpdateInput>();

		if (consumerUpdateRequests.size() > 0) {
			returnList.addAll(consumerUpdateRequests);
		}
		
		return returnList;
	}

	/**
	 * Returns the collection of all of the consumer remove requests that were
	 * extracted from the deployer payload.
	 * 
	 * @return Collection<ConsumerApplicationRemoveInput>
	 */
	public Collection<ConsumerApplicationRemoveInput>
			getConsumerRemoveRequests() {
		List<ConsumerApplicationRemoveInput> returnList =
				new ArrayList<ConsumerApplicationRemoveInput>();

		if (consumerRemoveRequests.size() > 0) {
			returnList.addAll(consumerRemoveRequests);
		}
		
		return returnList;
	}
	
	/**
	 * Returns the collection of all of the registered consumer update requests
	 * that were extracted from the deployer payload.
	 * 
	 * @return
	 * 		Collection<RegisteredConsumerNamesUpdateInput>
	 */
	public Collection<RegisteredConsumerNamesUpdateInput>
			getRegisteredConsumerNamesUpdateRequests() {
		List<RegisteredConsumerNamesUpdateInput> returnList =
				new ArrayList<RegisteredConsumerNamesUpdateInput>();

		if (registeredConsumerUpdateRequests.size() > 0) {
			returnList.addAll(registeredConsumerUpdateRequests);
		}
		
		return returnList;
	}
	
	/**
	 * Returns the collection of all of the registered consumer remove requests
	 * that were extracted from the deployer payload.
	 * 
	 * @return
	 * 		Collection<RegisteredConsumerNamesRemoveInput>
	 */
	public Collection<RegisteredConsumerNamesRemoveInput>
			getRegisteredConsumerNamesRemoveRequests() {
		List<RegisteredConsumerNamesRemoveInput> returnList =
				new ArrayList<RegisteredConsumerNamesRemoveInput>();

		if (registeredConsumerRemoveRequests.size() > 0) {
			returnList.addAll(registeredConsumerRemoveRequests);
		}
		
		return returnList;
	}

	/** 
	 * Convenience method for converting payload date strings to
	 * XMLGregorianCalendar instances.
	 * 
	 * @param inDateString
	 * 		String - the lexical XML Schema date/time representation
	 * @return XMLGregorianCalendar
	 * 		The converted date.
	 * @throws DatatypeConfigurationException
	 */
	public static XMLGregorianCalendar stringToCalendar(String inDateString)
			throws DatatypeConfigurationException {
		// The input must be in XML Schema lexical form; a malformed string makes
		// newXMLGregorianCalendar throw IllegalArgumentException.
		XMLGregorianCalendar returnCal = null;
		DatatypeFactory df = getDatatypeFactory();
		
		if (df != null && inDateString != null) {
			returnCal = df.newXMLGregorianCalendar(inDateString);
		}
		
		return returnCal;
	}
	
	protected static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

	protected static boolean eitherNullOrEmpty(String inString) {
		return CollectionUtils.eitherNullOrEmpty(inString);
	}
	
	protected static boolean neitherNullNorEmpty(byte[] inBytes) {
		return CollectionUtils.neitherNullNorEmpty(inBytes);
	}
	
	protected static boolean neitherNulllNorEmpty(Collection<?> inCollection) {
		return CollectionUtils.neitherNullNorEmpty(inCollection);
	}
	
	/**
	 * inString must not be null. The platform default charset is adequate here because Base64 text
	 * is plain ASCII.
	 */
	protected static byte[] decodeToBytes(String inString) {
		return Base64.decodeBase64(inString.getBytes());
	}
	
	protected static DatatypeFactory getDatatypeFactory()
			throws DatatypeConfigurationException {
		// If newInstance throws, the field stays null and the next call tries again.
		if (DT_FACTORY == null) {
			DT_FACTORY = DatatypeFactory.newInstance();
		}
		
		return DT_FACTORY;
	}
}
