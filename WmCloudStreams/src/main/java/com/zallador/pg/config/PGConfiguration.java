package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.DropMediator;
import org.apache.synapse.mediators.builtin.LogMediator;

/**
 * The configuration of the gateway: the Synapse configuration that holds the gateway's entries
 * and sequences, and the registry of the virtual services (PGService) deployed into Axis2.
 * Deploying runs the deployment handlers, builds and registers the Axis2 service and, when
 * asked, writes the service definition to the repository folder; undeploying reverses this.
 */
public class PGConfiguration extends SynapseConfiguration implements IPGServiceDeployer {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGConfiguration.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();

	private final Map<String, PGService> services = Collections.synchronizedMap(new LinkedHashMap<String, PGService>());
	private List<ICreationHandler> creationHandlers = new ArrayList<ICreationHandler>();
	private List<IDeploymentHandler> deploymentHandlers = new ArrayList<IDeploymentHandler>();

	private int schemaValidationPoolSize = 5;
	private int transformerPoolSize = 5;
	private boolean backupFailedServices = true;
	private String failedServicesDirPath;
	private String repositoryPath;
	private Mediator defaultFaultSequence;

	public PGConfiguration() {
		super();
	}

	// ---- registry of virtual services

	public PGService getPGService(String name) {
		return name == null ? null : services.get(name);
	}

	public Map<String, PGService> getServices() {
		return services;
	}

	public String[] listPGServiceNames() {
		synchronized (services) {
			return services.keySet().toArray(new String[services.size()]);
		}
	}

	/**
	 * The endpoint references Axis2 exposes for the named service, or null when it is not
	 * deployed.
	 */
	public String[] getEndpointsForService(String name) {
		PGService svc = getPGService(name);
		AxisService axisSvc = (svc == null) ? null : svc.getAxisService();
		if (axisSvc == null) {
			return null;
		}
		String[] eprs = null;
		try {
			eprs = axisSvc.getEPRs();
		} catch (Exception e) {
			logger.debug("0050.0069", new Object[] { name, e });
		}
		return eprs;
	}

	/** Deploys a new service (not a reload): its definition is kept in the repository folder. */
	public void deployService(PGService service) throws DeploymentException {
		deployService(service, true);
	}

	/**
	 * Deploys the service; a service deployed under the same name is undeployed first.
	 * 
	 * @param persist write the service definition to the repository folder as well
	 */
	public void deployService(PGService service, boolean persist) throws DeploymentException {
		String name = service.getName();
		if (services.containsKey(name)) {
			undeployService(name, false);
		}
		executeDeploymentHandlers(service, true, !persist);
		try {
			service.buildAxisService(this, getAxisConfiguration());
			initMediation(service);
		} catch (AxisFault af) {
			executeDeploymentHandlers(service, false, true);
			throw new DeploymentException(PGConfiguration.class, af, "0050.0049", name, af.getMessage());
		} catch (RuntimeException re) {
			executeDeploymentHandlers(service, false, true);
			throw re;
		}
		services.put(name, service);
		if (persist) {
			try {
				persistToDisk(service);
			} catch (IOException e) {
				throw new DeploymentException(PGConfiguration.class, e, "0050.0074", e.getMessage(), name);
			}
		}
		logger.debug("0050.0063", name);
	}

	/** Readies the service's sequences and endpoint for messages (Synapse's managed life cycle). */
	protected void initMediation(PGService service) {
		org.apache.synapse.core.SynapseEnvironment env = com.zallador.pg.PolicyGateway.getPGSynapseEnvironment();
		for (Object part : new Object[] { service.getTargetInLineInSequence(), service.getTargetInLineOutSequence(),
				service.getTargetInLineFaultSequence(), service.getTargetInLineEndpoint() }) {
			if (part instanceof org.apache.synapse.ManagedLifecycle) {
				((org.apache.synapse.ManagedLifecycle) part).init(env);
			}
		}
	}

	public PGService undeployService(String name) throws DeploymentException {
		return undeployService(name, true);
	}

	public PGService undeployService(PGService service, boolean removeFromDisk) {
		return service == null ? null : undeployService(service.getName(), removeFromDisk);
	}

	/**
	 * Removes the service from Axis2 and from this registry.
	 * 
	 * @param removeFromDisk delete its definition from the repository folder as well; false when
	 *            the service is only being reloaded
	 * @return the service undeployed, null when none was deployed under the name
	 */
	public PGService undeployService(String name, boolean removeFromDisk) {
		PGService service = services.remove(name);
		if (service == null) {
			return null;
		}
		executeDeploymentHandlers(service, false, !removeFromDisk);
		AxisConfiguration axisCfg = getAxisConfiguration();
		try {
			if (axisCfg != null && axisCfg.getServiceForActivation(name) != null) {
				axisCfg.removeService(name);
			}
		} catch (AxisFault af) {
			logger.error("0050.0064", new Object[] { name, af.getMessage() }, af);
		}
		service.clearXsltEntries();
		if (removeFromDisk) {
			deleteFromDisk(service);
		}
		return service;
	}

	// ---- handlers

	public boolean executeDeploymentHandlers(PGService service, boolean deploy, boolean isReload)
			throws DeploymentException {
		for (IDeploymentHandler handler : deploymentHandlers) {
			if (deploy) {
				handler.handleDeploy(service);
			} else {
				handler.handleUndeploy(service, isReload);
			}
		}
		return true;
	}

	public boolean executeCreationHandlers(OMElement serviceDefElm, PGService service) throws DeploymentException {
		for (ICreationHandler handler : creationHandlers) {
			handler.handleCreate(serviceDefElm, service);
		}
		return true;
	}

	public List<ICreationHandler> getCreationHandlers() {
		return creationHandlers;
	}

	public void setCreationHandlers(List<ICreationHandler> creationHandlers) {
		this.creationHandlers = (creationHandlers == null) ? new ArrayList<ICreationHandler>() : creationHandlers;
	}

	public List<IDeploymentHandler> getDeploymentHandlers() {
		return deploymentHandlers;
	}

	public void setDeploymentHandlers(List<IDeploymentHandler> deploymentHandlers) {
		this.deploymentHandlers = (deploymentHandlers == null) ? new ArrayList<IDeploymentHandler>()
				: deploymentHandlers;
	}

	// ---- Axis2 and Synapse

	/**
	 * The Axis2 configuration set on this configuration, else that of the gateway's Axis2
	 * configuration context.
	 */
	@Override
	public AxisConfiguration getAxisConfiguration() {
		AxisConfiguration axisCfg = super.getAxisConfiguration();
		if (axisCfg == null) {
			ConfigurationContext cfgCtx = getConfigurationContext();
			if (cfgCtx != null) {
				axisCfg = cfgCtx.getAxisConfiguration();
				setAxisConfiguration(axisCfg);
			}
		}
		return axisCfg;
	}

	protected ConfigurationContext getConfigurationContext() {
		IConfigurationContextSupplier supplier = (IConfigurationContextSupplier) ConfigUtil.getInstance()
				.getBean("configurationcontextsupplier");
		return supplier == null ? null : supplier.getConfigurationContext();
	}

	/**
	 * The fault sequence defined in this configuration; without one, a sequence that logs the
	 * failed message and drops it.
	 */
	@Override
	public synchronized Mediator getFaultSequence() {
		Mediator fault = super.getFaultSequence();
		if (fault == null) {
			if (defaultFaultSequence == null) {
				SequenceMediator seq = new SequenceMediator();
				seq.setName("fault");
				LogMediator log = new LogMediator();
				log.setLogLevel(LogMediator.FULL);
				seq.addChild(log);
				seq.addChild(new DropMediator());
				defaultFaultSequence = seq;
			}
			fault = defaultFaultSequence;
		}
		return fault;
	}

	// ---- repository on disk

	protected File getRepositoryDir() {
		return (repositoryPath != null) ? new File(repositoryPath)
				: new File(ConfigUtil.getInstance().getPackageConfigPath(), "proxies");
	}

	protected File getServiceDir(PGService service) {
		return new File(getRepositoryDir(), service.getName());
	}

	/**
	 * Writes the definition to <repository>/<name>/<name>.xml and its WSDL jar, when it has
	 * one, to <name>.jar beside it.
	 */
	public void persistToDisk(PGService service) throws IOException {
		writeService(getServiceDir(service), service.getName(), service.getVSDElement(), service.getWsdlJarBytes());
	}

	protected void deleteFromDisk(PGService service) {
		File dir = getServiceDir(service);
		try {
			if (dir.exists()) {
				FileUtils.deleteDirectory(dir);
			}
		} catch (IOException e) {
			logger.error("0050.0074", new Object[] { e.getMessage(), dir }, e);
		}
	}

	public void backupFailedService(PGService service) throws IOException {
		writeService(new File(getFailedServicesDirPath(), service.getName()), service.getName(),
				service.getVSDElement(), service.getWsdlJarBytes());
	}

	/**
	 * Keeps the definition of a service that failed to be created in the failed services
	 * folder, as <failed>/<name>/<name>.xml; a write failure is logged.
	 */
	public void backupFailedService(String serviceName, OMElement serviceDef) {
		try {
			writeService(new File(getFailedServicesDirPath(), serviceName), serviceName, serviceDef, null);
		} catch (IOException e) {
			logger.error("0050.0074", new Object[] { e.getMessage(), serviceName }, e);
		}
	}

	private static void writeService(File dir, String name, OMElement def, byte[] jar) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir.getAbsolutePath());
		}
		if (def != null) {
			try (OutputStream out = new FileOutputStream(new File(dir, name + ".xml"))) {
				def.serialize(out);
			} catch (javax.xml.stream.XMLStreamException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		if (jar != null) {
			FileUtils.writeByteArrayToFile(new File(dir, name + ".jar"), jar);
		}
	}

	public String getFailedServicesDirPath() {
		return (failedServicesDirPath != null) ? failedServicesDirPath
				: new File(ConfigUtil.getInstance().getPackageConfigPath(), "failed-proxies").getAbsolutePath();
	}

	public void setFailedServicesDirPath(String failedServicesDirPath) {
		this.failedServicesDirPath = failedServicesDirPath;
	}

	public boolean isBackupFailedServices() {
		return backupFailedServices;
	}

	public void setBackupFailedServices(boolean backupFailedServices) {
		this.backupFailedServices = backupFailedServices;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public int getSchemaValidationPoolSize() {
		return schemaValidationPoolSize;
	}

	public void setSchemaValidationPoolSize(int schemaValidationPoolSize) {
		this.schemaValidationPoolSize = schemaValidationPoolSize;
	}

	public int getTransformerPoolSize() {
		return transformerPoolSize;
	}

	public void setTransformerPoolSize(int transformerPoolSize) {
		this.transformerPoolSize = transformerPoolSize;
	}
}
