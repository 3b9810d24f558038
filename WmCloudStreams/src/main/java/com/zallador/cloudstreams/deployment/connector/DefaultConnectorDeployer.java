/*
 * Deploys, undeploys and deletes connector bundles in provider packages. Package work goes to an
 * ICloudProviderPackageManager and bundle work to an IConnectorBundleDeployer, both injected
 * through setters before use. A deploy validates the package name and every connector id, makes
 * sure a provider package exists, deploys each bundle while recording a status per connector, then
 * loads the package. Undeploy and provider deletion share the per-connector undeploy loop, and
 * deletion removes the package only when no connector failed. Each public operation ends in
 * populateResponse, which stamps names, time and elapsed milliseconds.
 */
package com.zallador.cloudstreams.deployment.connector;

import com.zallador.cloudstreams.deployment.JaxbHelper;
import com.zallador.cloudstreams.deployment.TargetNameHelper;
import com.zallador.cloudstreams.deployment.deployer.AbstractDeployer;
import com.zallador.cloudstreams.deployment.model.BaseDeployMessage;
import com.zallador.cloudstreams.deployment.model.BaseDeployResponseMessage;
import com.zallador.cloudstreams.deployment.model.ConnectorInfo;
import com.zallador.cloudstreams.deployment.model.ConnectorsStatus;
import com.zallador.cloudstreams.deployment.model.DeleteProviderRequest;
import com.zallador.cloudstreams.deployment.model.DeleteProviderResponse;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.DeployConnectorsResponse;
import com.zallador.cloudstreams.deployment.model.InvalidRequestError;
import com.zallador.cloudstreams.deployment.model.InvalidRequestFault;
import com.zallador.cloudstreams.deployment.model.ObjectFactory;
import com.zallador.cloudstreams.deployment.model.PackageAlreadyExistsFault;
import com.zallador.cloudstreams.deployment.model.PackageCreationFault;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeError;
import com.zallador.cloudstreams.deployment.model.ServerRuntimeFault;
import com.zallador.cloudstreams.deployment.model.Status;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsRequest;
import com.zallador.cloudstreams.deployment.model.UndeployConnectorsResponse;
import com.zallador.cloudstreams.utils.Util;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * This is an implementation of the IConnectorDeployer interface and contains code to deploy, undeploy connector bundles.
 * 
 */
public class DefaultConnectorDeployer extends AbstractDeployer implements
		IConnectorDeployer
{

	/**
	 * Must be set through setPackageManager before deployConnectors or deleteProvider, which use
	 * it without a null check.
	 */
	private ICloudProviderPackageManager packageManager;
	/**
	 * Must be set before any path that reaches a connector, including the listing done by
	 * deleteProvider.
	 */
	private IConnectorBundleDeployer connectorBundleDeployer;
	/**
	 * Builds the error payloads for faults; responses and statuses come from getObjFactory
	 * instead.
	 */
	private ObjectFactory objFac = JaxbHelper.get().getObjectFactory();

	private static DatatypeFactory dtFac;
	/**
	 * Created once when the class loads and shared by all instances to build elapsed-time
	 * durations; if creation fails the error is logged and the field stays null.
	 */
	static
	{
		try
		{
			dtFac = DatatypeFactory.newInstance();
		}
		catch (DatatypeConfigurationException e)
		{
			coreLogger.error("0101.0046", e);
		}
	}

	public DefaultConnectorDeployer()
	{
		super();
	}

	/**
	 * Deploy connector bundles to a provider package, creating the package
	 * if it is not present, and load the package afterwards
	 * 
	 * @param connectorDeployerRequest
	 *            the deployment parameters
	 * 
	 * @return the response object
	 */
	@Override
	public DeployConnectorsResponse deployConnectors(
			DeployConnectorsRequest connectorDeployerRequest)
			throws InvalidRequestFault, PackageAlreadyExistsFault,
			PackageCreationFault, ServerRuntimeFault
	{
		// Taken first so the reported duration covers validation, package creation, deployment and
		// loading.
		final long startTime = System.nanoTime();
		final DeployConnectorsResponse response = getObjFactory()
				.createDeployConnectorsResponse();

		// A null request or null connector list skips all work; the response then holds only what
		// populateResponse sets.
		if (connectorDeployerRequest != null)
		{

			final DeployConnectorsRequest.Connectors connectors = connectorDeployerRequest
					.getConnectors();

			if (connectors != null)
			{

				final String packageName = connectorDeployerRequest
						.getPackageName();

				final String publisherName = connectorDeployerRequest
						.getPublisher();

				final String description = connectorDeployerRequest
						.getDescription();

				// Runs before anything changes on the server, so an invalid package name or
				// connector id throws InvalidRequestFault with nothing created or deployed.
				sanitizeDeploymentParams(connectors, packageName);

				// True only when the package was absent and createPackage reported success; an
				// existing provider package gives false.
				boolean isNewProvider = createProviderPackage(packageName,
						publisherName, description);
				response.setPackageCreated(isNewProvider);

				// Failures of single connectors are recorded in the status rather than thrown, so
				// loading still happens when some bundles failed.
				ConnectorsStatus connectorsStatus = deployConnectorBundles(
						connectors, packageName);
				response.setConnectorsStatus(connectorsStatus);

				// Loads the package after all bundles are in place.
				activateConnectors(packageName, connectors, isNewProvider);
			}

		}

		populateResponse(connectorDeployerRequest, response, startTime);

		return response;
	}

	/**
	 * Undeploy the given connectors from a provider package
	 * 
	 * @param unDeployConnectorRequest
	 *            the undeployment parameters
	 * 
	 * @return the response object
	 */
	@Override
	public UndeployConnectorsResponse unDeployConnectors(
			UndeployConnectorsRequest unDeployConnectorRequest)
	{
		final long startTime = System.nanoTime();
		final UndeployConnectorsResponse response = getObjFactory()
				.createUndeployConnectorsResponse();

		if (unDeployConnectorRequest != null)
		{

			final UndeployConnectorsRequest.Connectors connectors = unDeployConnectorRequest
					.getConnectors();

			if (connectors != null)
			{

				final String providerName = unDeployConnectorRequest
						.getPackageName();

				// Unlike deploy, no ids are validated; each is passed straight to the bundle
				// deployer and its failure is recorded per connector.
				ConnectorsStatus connectorsStatus = unDeployConnectorBundles(
						connectors.getConnectorID(), providerName);

				response.setConnectorsStatus(connectorsStatus);
			}

		}

		populateResponse(unDeployConnectorRequest, response, startTime);

		return response;

	}

	/**
	 * Undeploy all connectors of a provider package and delete the package
	 * if every connector was undeployed
	 * 
	 * @param deleteProviderRequest
	 *            the deletion parameters
	 * 
	 * @return the response object
	 */
	@Override
	public DeleteProviderResponse deleteProvider(
			DeleteProviderRequest deleteProviderRequest)
			throws ServerRuntimeFault
	{
		final long startTime = System.nanoTime();
		final DeleteProviderResponse response = getObjFactory()
				.createDeleteProviderResponse();
		// Stays without a state when the request or package name is null, since only the branches
		// below set one.
		final Status deleteStatus = getObjFactory().createStatus();

		if (deleteProviderRequest != null)
		{

			String providerName = deleteProviderRequest.getPackageName();
			if (providerName != null)
			{
				try
				{

					// Lists the package's current connectors so each one is undeployed before
					// deletion is tried.
					List<String> connectors = connectorBundleDeployer
							.getConnectors(providerName);
					ConnectorsStatus unDeploymentstatus = unDeployConnectorBundles(
							connectors, providerName);
					response.setConnectorsStatus(unDeploymentstatus);
					Status.State connectorsUnDeploymentStatus = getConnectorsUnDeploymentStatus(unDeploymentstatus);

					// Deletion runs only on full success; an empty or null connector list also
					// counts as success, so an empty package is deleted.
					if (connectorsUnDeploymentStatus
							.equals(Status.State.SUCCESS))
					{
						deleteStatus.setState(Status.State.SUCCESS);
						boolean isDeleted = packageManager
								.deletePackage(providerName);
						// A false return from deletePackage turns the earlier success into a
						// failure with a message naming the package.
						if (!isDeleted)
						{
							deleteStatus.setState(Status.State.FAILURE);
							String message = DEPLOY_LOG_RES.newMessage(
									"0102.0058", new Object[] { providerName }).getMessage();
							deleteStatus.setMessage(message);
						}
					}
					else
					{
						// A partial or full undeploy failure keeps the package and marks the
						// delete as failed, while the per-connector results set above stay in the
						// response.
						deleteStatus.setState(Status.State.FAILURE);
						String message = DEPLOY_LOG_RES.newMessage("0102.0059",
								new Object[] { providerName }).getMessage();
						deleteStatus.setMessage(message);
					}

				}
				catch (Exception e)
				{
					// Any exception from listing or deleting becomes a ServerRuntimeFault with the
					// root-cause message, target name and time; undeploy errors never arrive here
					// because that loop catches them.
					final String rootCausMsg = ExceptionUtils
							.getRootCauseMessage(e);

					ServerRuntimeError err = objFac.createServerRuntimeError();
					err.setMessage(rootCausMsg);
					err.setTargetName(TargetNameHelper.getTargetName());
					err.setTimestamp(Calendar.getInstance());

					throw new ServerRuntimeFault(rootCausMsg, err, e);
				}

			}

		}

		response.setStatus(deleteStatus);
		populateResponse(deleteProviderRequest, response, startTime);

		return response;

	}

	public void setPackageManager(ICloudProviderPackageManager packageManager)
	{
		this.packageManager = packageManager;
	}

	public void setConnectorBundleDeployer(
			IConnectorBundleDeployer connectorBundleDeployer)
	{
		this.connectorBundleDeployer = connectorBundleDeployer;
	}

	private void sanitizeDeploymentParams(
			DeployConnectorsRequest.Connectors connectors, String packageName)
			throws InvalidRequestFault
	{

		// Checks the package name first, then each connector id in request order; the first
		// invalid value throws, and the message names that value.
		final boolean isValidPackageName = Util
				.isValidPackageName(packageName);
		if (!isValidPackageName)
		{
			final String msg = DEPLOY_LOG_RES.newMessage("0102.0061",
					new Object[] { packageName }).getMessage();
			throw new InvalidRequestFault(msg, createInvalidRequestError(msg));
		}

		final List<ConnectorInfo> connectorInfos = connectors.getConnectorInfo();
		for (ConnectorInfo connectorInfo : connectorInfos)
		{
			final String id = connectorInfo.getConnectorID();
			if (!Util.isValidConnectorId(id))
			{
				final String msg = DEPLOY_LOG_RES.newMessage("0102.0062", new Object[] { id })
						.getMessage();
				throw new InvalidRequestFault(msg,
						createInvalidRequestError(msg));
			}
		}

	}

	private boolean createProviderPackage(String packageName,
			String publisherName, String description)
			throws ServerRuntimeFault, InvalidRequestFault
	{
		// Called outside the try, so anything it throws propagates unwrapped.
		boolean isPackagePresent = packageManager.isPackagePresent(packageName);
		try
		{

			if (isPackagePresent)
			{
				boolean isProviderPacakage = packageManager
						.isCloudProviderPackage(packageName);
				// An existing package that is not a provider package is rejected rather than
				// reused.
				if (!isProviderPacakage)
				{
					final String msg = DEPLOY_LOG_RES.newMessage("0102.0060",
							new Object[] { packageName }).getMessage();
					throw new InvalidRequestFault(msg,
							createInvalidRequestError(msg));
				}
				return false;
			}
			else
			{
				boolean isCreated = packageManager.createPackage(packageName,
						publisherName, description);
				return isCreated;
			}
		}
		catch (InvalidRequestFault invalidRequestFault)
		{
			// Rethrown as is so the generic catch below does not wrap the validation fault into a
			// ServerRuntimeFault.
			throw invalidRequestFault;
		}
		catch (Exception ex)
		{
			// Other failures, such as from isCloudProviderPackage or createPackage, become a
			// ServerRuntimeFault whose message carries the package name and root cause.
			final String rootCausMsg = ExceptionUtils.getRootCauseMessage(ex);
			final String msg = DEPLOY_LOG_RES.newMessage("0102.0012",
					new Object[] { packageName, rootCausMsg }).getMessage();

			ServerRuntimeError err = objFac.createServerRuntimeError();
			err.setMessage(msg);
			err.setTargetName(TargetNameHelper.getTargetName());
			err.setTimestamp(Calendar.getInstance());

			throw new ServerRuntimeFault(msg, err, ex);

		}

	}

	/**
	 * Builds the payload for each InvalidRequestFault thrown here, stamping target name and
	 * current time.
	 */
	private InvalidRequestError createInvalidRequestError(String msg)
	{
		InvalidRequestError err = objFac.createInvalidRequestError();
		err.setMessage(msg);
		err.setTargetName(TargetNameHelper.getTargetName());
		err.setTimestamp(Calendar.getInstance());
		return err;
	}

	private void activateConnectors(String packageName,
			DeployConnectorsRequest.Connectors connectors, boolean isNewProvider)
	{
		// Both outcomes load the package, so new and existing providers are treated alike here.
		if (isNewProvider)
		{
			packageManager.loadPackage(packageName);
		}
		else
		{
			packageManager.loadPackage(packageName);
		}

	}

	private ConnectorsStatus deployConnectorBundles(
			DeployConnectorsRequest.Connectors connectors, String packageName)
			throws ServerRuntimeFault
	{

		ConnectorsStatus connectorsStatus = getObjFactory()
				.createConnectorsStatus();
		List<ConnectorInfo> connectorInfos = connectors.getConnectorInfo();

		if (connectorInfos != null)
		{

			for (ConnectorInfo connectorInfo : connectorInfos)
			{
				Status deploymentStatus = getObjFactory().createStatus();

				try
				{

					connectorBundleDeployer.deployConnector(
							connectorInfo.getConnectorZip(),
							connectorInfo.getConnectorID(), packageName);
					deploymentStatus.setState(Status.State.SUCCESS);

				}
				catch (Exception ex)
				{

					// On failure the entry carries only FAILURE and the root-cause message.
					deploymentStatus = new Status();
					deploymentStatus.setState(Status.State.FAILURE);
					deploymentStatus.setMessage(ExceptionUtils
							.getRootCauseMessage(ex));

				}

				ConnectorsStatus.ConnectorStatusGroup connectorStatusGroup = getObjFactory()
						.createConnectorsStatusConnectorStatusGroup();
				connectorStatusGroup.setConnectorID(connectorInfo
						.getConnectorID());
				connectorStatusGroup.setStatus(deploymentStatus);
				connectorsStatus.getConnectorStatusGroup().add(
						connectorStatusGroup);

			}

		}

		return connectorsStatus;

	}

	private ConnectorsStatus unDeployConnectorBundles(
			List<String> connectorIds, String providerName)
	{

		ConnectorsStatus connectorsStatus = getObjFactory()
				.createConnectorsStatus();
		// A null id list gives an empty status, which the delete path then treats as full success.
		if (connectorIds != null)
		{
			for (String connectorId : connectorIds)
			{
				Status undeploymentStatus = getObjFactory().createStatus();
				try
				{
					connectorBundleDeployer.undeployConnector(connectorId,
							providerName);
					undeploymentStatus.setState(Status.State.SUCCESS);

				}
				catch (Exception ex)
				{

					// Catching per connector lets the loop go on, so one failing undeploy does not
					// stop the rest.
					undeploymentStatus.setState(Status.State.FAILURE);
					undeploymentStatus.setMessage(ExceptionUtils
							.getRootCauseMessage(ex));

				}
				ConnectorsStatus.ConnectorStatusGroup connectorStatusGroup = getObjFactory()
						.createConnectorsStatusConnectorStatusGroup();
				connectorStatusGroup.setConnectorID(connectorId);
				connectorStatusGroup.setStatus(undeploymentStatus);
				connectorsStatus.getConnectorStatusGroup().add(
						connectorStatusGroup);
			}

		}

		return connectorsStatus;

	}

	private Status.State getConnectorsUnDeploymentStatus(
			ConnectorsStatus connectorsStatus)
	{

		// Starts as SUCCESS, so no entries or only null statuses also give SUCCESS.
		Status.State projState = Status.State.SUCCESS;
		Set<Status.State> connectorStates = EnumSet.noneOf(Status.State.class);
		if (connectorsStatus != null)
		{
			List<ConnectorsStatus.ConnectorStatusGroup> connectorStatusGroups = connectorsStatus
					.getConnectorStatusGroup();
			if (connectorStatusGroups != null)
			{

				for (ConnectorsStatus.ConnectorStatusGroup csg : connectorStatusGroups)
				{

					Status status = csg.getStatus();
					if (status != null)
					{
						connectorStates.add(status.getState());
					}
				}
			}
		}

		// For example, states {SUCCESS, FAILURE} give PARTIAL, {FAILURE} alone gives FAILURE, and
		// {SUCCESS} stays SUCCESS; any other state is ignored.
		if (connectorStates.contains(Status.State.FAILURE))
		{
			if (connectorStates.contains(Status.State.SUCCESS))
			{
				projState = Status.State.PARTIAL;
			}
			else
			{
				projState = Status.State.FAILURE;
			}
		}

		return projState;
	}

	private void populateResponse(BaseDeployMessage request,
			BaseDeployResponseMessage response, long startTime)
	{
		// Names are copied only from a non-null request; timestamp and duration are always set.
		if (request != null)
		{
			response.setPackageName(request.getPackageName());
			response.setTargetName(request.getTargetName());
		}
		response.setTimestamp(Calendar.getInstance());

		// Calculate Time Taken
		final long endTime = System.nanoTime();
		final long lapsedTime = endTime - startTime;
		// Nanoseconds are divided by one million and rounded to whole milliseconds for
		// newDuration, so 1,500,000 ns gives 1.5, which rounds to 2 ms.
		final Duration duration = dtFac.newDuration(Math
				.round(lapsedTime / 1000000d)); // ms
		response.setTimetaken(duration);
	}
}
