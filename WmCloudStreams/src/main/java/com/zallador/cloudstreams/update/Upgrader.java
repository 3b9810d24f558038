/*
 * Moves the CloudStreams service and listener nodes of one package from an old connection alias to
 * a new one. batchUpgrade loads the package's nodes and picks those using the old alias,
 * optionally narrowed by a namespace filter. It updates each picked node through ServiceUpdater or
 * ListenerUpdater and records a per-node result. If anything was updated, it reloads the package.
 * validateConnection and getAuthentication compare two connections by provider, connector type and
 * authentication scheme.
 */
package com.zallador.cloudstreams.update;

import com.zallador.cloudstreams.common.model.PackageNodesInfo;
import com.zallador.cloudstreams.conn.impl.auth.AuthSchemeType;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsConnectionMetadataService;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.ns.CloudStreamsListenerNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNodeManager;
import com.zallador.cloudstreams.ns.CloudstreamRESTServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamSOAPServiceNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.provider.ConnectorInfo;
import com.zallador.cloudstreams.update.model.BatchUpdateInput;
import com.zallador.cloudstreams.update.model.BatchUpdateOutput;
import com.zallador.cloudstreams.update.model.ListenerUpdateInput;
import com.zallador.cloudstreams.update.model.UpdateInput;
import com.zallador.cloudstreams.update.model.UpdateOutput;
import com.zallador.cloudstreams.update.sanitize.BatchUpdateInputSanitizer;
import com.zallador.cloudstreams.update.util.UpdateUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.NullArgumentException;

class Upgrader {
	/**
	 * Singleton shared by batchUpgrade, which reads connector configuration from it, and
	 * validateConnection, which reads connector info from it.
	 */
	static final CloudStreamsProviderManager csProviderManager = CloudStreamsProviderManager.getInstance();
	
	Upgrader() {
	}
	
	/**
	 * Exceptions are not thrown to the caller: the catch at the end turns them into the status
	 * message. status keeps whatever value it had when the failure happened, which is false unless
	 * an earlier branch had already set it.
	 */
	BatchUpdateOutput batchUpgrade(final BatchUpdateInput input, final boolean simulate, final boolean force) {
		String packageName = null;
		boolean status = false;
		String statusMessage = null;
		BatchUpdateOutput.Node[] nodes = null;

		final Locale locale = InvokeState.getCurrentLocale();

		// Only successful updates are counted. The counts feed the summary message, the totals log
		// and the decision to reload the package.
		int updatedSOAPServiceNodeCount = 0;
		int updatedRESTServiceNodeCount = 0;
		int updatedListenerNodeCount = 0;
		
		final List<CloudstreamServiceNode> matchedServiceNodes = new ArrayList<CloudstreamServiceNode>();
		final List<CloudStreamsListenerNode> matchedListenerNodes = new ArrayList<CloudStreamsListenerNode>();
		try {
			if (input == null) {
				throw new NullPointerException(	ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0316").getMessage(locale));
			}
			
			// packageName is captured before sanitizing, so the name that is logged and returned
			// is the value read here.
			packageName = input.getPackageName();
			
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0317", new String [] { packageName });
			
			BatchUpdateInputSanitizer.sanitize(input);
			
			// collecting all CloudStreams nodes of the package
			PackageNodesInfo pni = UpdateUtil.getAllCloudStreamsNodes(packageName);
			// The NullArgumentException is caught at the end of this method like any other
			// exception and becomes the status message.
			if (pni == null) {
				throw new NullArgumentException((ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0323").getMessage(locale)));
			}
			
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0258",
					new Object[] {
				pni.getServiceNodeCount(),
				pni.getSoapServiceNodeCount(),
				pni.getRestServiceNodeCount(),
				pni.getConnectionNodeCount(),
				pni.getListenerNodeCount()
				}
			);
			
			int serviceNodeCount = pni.getServiceNodeCount();
			int listenerNodeCount = pni.getListenerNodeCount();
			
			// A package with no service and no listener nodes counts as success; nodes stays null,
			// so the summary step below is skipped.
			if (serviceNodeCount <= 0 && listenerNodeCount <= 0) {
				status = true;
				statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0539").getMessage(locale);
			} else {
				// find all services and listeners using the old connection alias
				{
					List<CloudstreamServiceNode> serviceNodes = UpdateUtil.getMatchedServicesForConnectionAlias(
							pni.getServiceNodes(), input.getOldConnectionAlias());
					
					// The LinkedHash collections keep the order returned by the matcher. If two
					// nodes share a full name, the map keeps the last one and the set keeps one
					// entry.
					Map<String, CloudstreamServiceNode> nsNameNodeMap = new LinkedHashMap<String, CloudstreamServiceNode>();
					Set<String> nsNames = new LinkedHashSet<String>();
					for (CloudstreamServiceNode serviceNode : serviceNodes) {
						String nsName = serviceNode.getNSName().getFullName();
						nsNameNodeMap.put(nsName, serviceNode);
						nsNames.add(nsName);
					}
					
					List<CloudStreamsListenerNode> listenerNodes = UpdateUtil.getMatchedListenersForConnectionAlias(
							pni.getListenerNodes(), input.getOldConnectionAlias());
					
					Map<String, CloudStreamsListenerNode> listenerNSNameNodeMap = new LinkedHashMap<String, CloudStreamsListenerNode>();
					Set<String> listenerNSNames = new LinkedHashSet<String>();
					for (CloudStreamsListenerNode listenerNode : listenerNodes) {
						String nsName = listenerNode.getNSName().getFullName();
						listenerNSNameNodeMap.put(nsName, listenerNode);
						listenerNSNames.add(nsName);
					}
					
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0357", new Object[] { nsNames });
					ICloudStreamsLogger.listenerLogger.debug("0504.0074", new Object [] { listenerNSNames });
					
					// The same filter narrows both the service names and the listener names; only
					// the names it returns are processed.
					BatchUpdateInput.NSFilter nsFilter = input.getNSFilter();
					if (nsFilter != null) {
						nsNames = nsFilter.filter(nsNames);
						listenerNSNames = nsFilter.filter(listenerNSNames);
					}
					
					// Matches that the filter removes entirely still count as success, with no
					// per-node results.
					if (nsNames.isEmpty() && listenerNSNames.isEmpty()) {
						status = true;
						statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0543").getMessage(locale);
					} else {
						
						ICloudStreamsLogger.cloudServiceLogger.debug("0503.0356", new Object[] { nsNames });
						
						// Nodes are rebuilt from the filtered name set through the map, so
						// processing follows the set's order.
						for (String nsName : nsNames) {
							matchedServiceNodes.add(nsNameNodeMap.get(nsName));
						}
						
						String oldConnectionAlias = input.getOldConnectionAlias();
						
						ICloudStreamsLogger.listenerLogger.debug("0504.0075", new Object [] { listenerNSNames });
						
						for (String nsName : listenerNSNames) {
							matchedListenerNodes.add(listenerNSNameNodeMap.get(nsName));
						}

						{
							String newConnectionAlias = input.getNewConnectionAlias();
							
							// One slot per matched node: services fill the first slots and
							// listeners the rest, via the shared count. Because nodes is non-null
							// from here on, the status and message set in the branches below are
							// later replaced by the computed summary.
							nodes = new BatchUpdateOutput.Node[matchedServiceNodes.size() + matchedListenerNodes.size()];
							int count = 0;

							String messageKey = null;
							String message = null;

							if (matchedServiceNodes.isEmpty() && matchedListenerNodes.isEmpty()) {
								status = true;
								statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0535", new String [] { oldConnectionAlias }).getMessage(locale);
							} else {
								// perform the services-related actions
								if (matchedServiceNodes.isEmpty()) {
									status = true;
									statusMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0325", new String [] { oldConnectionAlias }).getMessage(locale);
								} else {
									ICloudStreamsLogger.cloudServiceLogger.debug("0503.0358",
											new Object[] { oldConnectionAlias,	UpdateUtil.getNodeNSNames(matchedServiceNodes)	});

									// The new connection's connector supplies one default virtual
									// service name, which is used for every service update. It is
									// looked up only when at least one service matched.
									CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(newConnectionAlias);

									String connectorID = connectionNode.getConnectorID();
									ConnectorResourceType connectorResource = csProviderManager.getConnectorResourceType(connectorID);
									ConfigurationManager configurationManager = connectorResource.getConfigurationManager();
									String virtualServiceName = configurationManager.getConnectorConfiguration().getDefaultVirtualService();

									for (int i = 0; i < matchedServiceNodes.size(); i++) {
										CloudstreamServiceNode csServiceNode = matchedServiceNodes.get(i);
										String cloudServiceName = csServiceNode.getNSName().getFullName();
										
										// The simulate and force flags are passed through
										// unchanged, so ServiceUpdater decides whether anything is
										// actually written.
										UpdateInput ui = new UpdateInput(cloudServiceName, newConnectionAlias, virtualServiceName, simulate, force);
										UpdateOutput uo = ServiceUpdater.update(ui);

										boolean success = uo.isSuccess();
										String errorMessage = uo.getErrorMessage();


										if (success) {
											// A successful node that is neither SOAP nor REST
											// still counts in the success tally below, but raises
											// neither type counter.
											if (csServiceNode instanceof CloudstreamSOAPServiceNode) {
												updatedSOAPServiceNodeCount++;
											} else if (csServiceNode instanceof CloudstreamRESTServiceNode) {
												updatedRESTServiceNodeCount++;
											}
											
											// Four message keys cover the simulate/force
											// combinations; the same key is used for the per-node
											// message and for the log entry.
											if (simulate) {
												messageKey = force ? "0503.0326" : "0503.0327"; 
											} else {
												messageKey = force ? "0503.0328" : "0503.0329";
											}

											message = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage(messageKey).getMessage(locale);
											
											ICloudStreamsLogger.cloudServiceLogger.info(messageKey);
										} else {
											// When the updater reports failure without any text, a
											// generic message is used and logged, so every failed
											// node still carries a message.
											if (errorMessage == null) {
												errorMessage = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0263").getMessage(locale);
												ICloudStreamsLogger.cloudServiceLogger.error("0503.0263");
											}
											message = errorMessage;
										}

										nodes[count] = new BatchUpdateOutput.Node(cloudServiceName, success, message);
										count++;
									}
								}

								// perform the listeners-related actions
								if (matchedListenerNodes.isEmpty()) {
									status = true;
									statusMessage = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0076", new String [] { oldConnectionAlias }).getMessage(locale);
								} else {
									ICloudStreamsLogger.listenerLogger.debug("0504.0088",
											new Object[] { oldConnectionAlias, UpdateUtil.getNodeNSNames(matchedListenerNodes) }
									);
									
									for (int i = 0; i < matchedListenerNodes.size(); i++) {
										CloudStreamsListenerNode csListenerNode = matchedListenerNodes.get(i);
										String listenerNodeName = csListenerNode.getNSName().getFullName();
										// The enabled state is read before the update so that it
										// can be compared with the state afterwards.
										boolean listenerEnabled = csListenerNode.isListenerEnabled();
										
										ListenerUpdateInput lui = new ListenerUpdateInput(listenerNodeName, newConnectionAlias, simulate, force);
										UpdateOutput uo = ListenerUpdater.updateListener(lui);

										boolean success = uo.isSuccess();
										String errorMessage = uo.getErrorMessage();

										if (success) {
											updatedListenerNodeCount++;

											if (simulate) {
												messageKey = force ? "0504.0077" : "0504.0078";
											} else {
												messageKey = force ? "0504.0079" : "0504.0080";
											}

											message = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(messageKey).getMessage(locale);

											ICloudStreamsLogger.listenerLogger.info(messageKey);

											// the update left a previously enabled listener disabled
											if (listenerEnabled && !csListenerNode.isListenerEnabled()) {

												if (simulate) {
													messageKey = force ? "0504.0081" : "0504.0082";
												} else {
													messageKey = force ? "0504.0083" : "0504.0084";
												}

												message = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage(messageKey).getMessage(locale);
												
												ICloudStreamsLogger.listenerLogger.warn(messageKey);
											}
										} else {
											// Same fallback as for services, but using the
											// listener message resource.
											if (errorMessage == null) {
												errorMessage = ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0085").getMessage(locale);
												ICloudStreamsLogger.listenerLogger.error("0504.0085");
											}
											message = errorMessage;
										}
										nodes[count] = new BatchUpdateOutput.Node(listenerNodeName, success, message);
										count++;
									}
								}
							}
						}
					}
				}				
				
				// status is true only when every slot succeeded; for example, 3 nodes with 2
				// successes gives false. Any slot left null, for instance after an exception,
				// counts as not updated.
				if (nodes != null) {
					int nodesUpdated = 0;
					for (int i = 0; i < nodes.length; i++) {
						BatchUpdateOutput.Node node = nodes[i];
						if (node != null && node.isSuccess()) {
							nodesUpdated++;
						}
					}
					
					status = nodes.length == nodesUpdated;
					// The summary reports package-wide SOAP, REST and listener totals against the
					// matched and updated counts, worded according to simulate.
					statusMessage = UpdateUtil.nodesSummary(
							pni.getSoapServiceNodeCount(),
							pni.getRestServiceNodeCount(),
							matchedServiceNodes.size(),
							updatedSOAPServiceNodeCount, 
							updatedRESTServiceNodeCount,
							pni.getListenerNodeCount(), 
							matchedListenerNodes.size(),
							updatedListenerNodeCount,
							simulate);
				}
			}
			
			// Logged on every path that reaches this point, including the early success cases,
			// where all counts are zero.
			ICloudStreamsLogger.cloudServiceLogger.info("0503.0541",
					new Object[] {
						updatedSOAPServiceNodeCount + updatedRESTServiceNodeCount,
						updatedSOAPServiceNodeCount,
						updatedRESTServiceNodeCount,
						updatedListenerNodeCount
					}
			);
			
			// Reload problems are only logged as warnings; they change neither status nor
			// statusMessage.
			try {
				// The counters also rise on successful simulated updates, so a successful
				// simulation triggers the reload as well.
				if (updatedSOAPServiceNodeCount > 0 || updatedRESTServiceNodeCount > 0 || updatedListenerNodeCount > 0) {
					ICloudStreamsLogger.cloudServiceLogger.debug("0503.0291", new String [] { packageName });
					
					if (!PackageManager.loadPackage(packageName, true)) {
						ICloudStreamsLogger.cloudServiceLogger.warn("0503.0292", new String [] { packageName });
					}
				}
			} catch (Exception e) {
				ICloudStreamsLogger.cloudServiceLogger.warn("0503.0293", new String [] { packageName, e.getLocalizedMessage() });
			}
		} catch (Exception e) {
			// Any partly filled nodes array is still returned; only the message is replaced, with
			// the exception's localized text.
			ICloudStreamsLogger.cloudServiceLogger.logString(WmJournalLogger.DEBUG, "", e);
			statusMessage = e.getLocalizedMessage();
		}
	
		// The final log key depends on status, simulate and force, with the status message as its
		// parameter.
		String messageKey = null;
		if (status) {
			if (simulate) {
				messageKey = force ? "0503.0364" : "0503.0365";
			} else {
				messageKey = force ? "0503.0366" : "0503.0332";
			}
		} else {
			if (simulate) {
				messageKey = force ? "0503.0367" : "0503.0368";
			} else {
				messageKey = force ? "0503.0369" : "0503.0333";
			}
		}
		
		ICloudStreamsLogger.cloudServiceLogger.info(messageKey, new String [] { statusMessage });
		
		return new BatchUpdateOutput(packageName, status, statusMessage, nodes);
	}
	
	
	/**
	 * Returns early only when both connector infos resolve to the very same instance. Otherwise
	 * the providers must match ignoring case, the connector types must be equal, and the
	 * authentication schemes must be equal, with two nulls counting as equal. Any exception,
	 * including one raised while comparing a null ConnectorInfo, is rethrown as a
	 * DetailedServiceException with the same message.
	 */
	static void validateConnection(String newConnectionAlias, String newProviderName, String newConnectorID, String oldConnectionAlias, String oldProviderName, String oldConnectorID, Locale locale)
	throws DetailedServiceException {
		try {
			ConnectorInfo oldCI = csProviderManager.getConnectorInfo(oldProviderName, oldConnectorID);
			ConnectorInfo newCI = csProviderManager.getConnectorInfo(newProviderName, newConnectorID);
			CloudstreamConnectionDataNode newConnectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(newConnectionAlias);
			CloudstreamConnectionDataNode oldConnectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(oldConnectionAlias);
			if ((oldCI != null) && (newCI != null)) {
				if (oldCI == newCI) {
					return;
				}
			}

			// both connections must share provider, connector type and authentication scheme
			if ((!oldProviderName.equalsIgnoreCase(newProviderName)) || (!oldCI.getConnectorType().equals(newCI.getConnectorType())) || (!Objects.equals(getAuthentication(newConnectionNode), getAuthentication(oldConnectionNode)))) {

				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0275", new String [] { newConnectionAlias, newConnectorID, oldConnectorID }).getMessage(locale));
			}
		} catch (Exception e) {
			throw new DetailedServiceException(e.getMessage());
		}
	}
	
	
	/**
	 * Derives the connection's authentication scheme from its connection group properties; the
	 * three OAuth 2.0 group types all map to oauth2_0, and "credentials" maps to basic. Returns
	 * null when no group type is recognized, and wraps any failure in a DetailedException.
	 */
	private static AuthSchemeType getAuthentication(CloudstreamConnectionDataNode connectionDataNode) throws DetailedException {
		AuthSchemeType authScheme = null;
		try {
			CloudStreamsConnectionMetadataService connectionMetadataService = new CloudStreamsConnectionMetadataService(
					connectionDataNode);
			IData[] connectionGroups = connectionMetadataService.getConnectionGroupProperties(false, false);
			// The first recognized group wins; for example, groups typed [x, credentials,
			// oauth_v20] give basic, because x leaves authScheme null and the loop moves on.
			for (IData connGroup : connectionGroups) {
				String authGroupType = IDataUtil.getString(connGroup.getCursor(), "groupType");

				// A switch on a null groupType throws a NullPointerException, which the catch
				// below turns into a DetailedException.
				switch (authGroupType) {
				case "oauth_v20":
					authScheme = AuthSchemeType.oauth2_0;
					break;
				case "oauth_v20_authorization_code":
					authScheme = AuthSchemeType.oauth2_0;
					break;
				case "oauth_v20_jwt":
					authScheme = AuthSchemeType.oauth2_0;
					break;
				case "oauth_v10a":
					authScheme = AuthSchemeType.oauth1_0a;
					break;
				case "aws_v2":
					authScheme = AuthSchemeType.aws_v2;
					break;
				case "aws_s3":
					authScheme = AuthSchemeType.aws_s3;
					break;
				case "aws_v4":
					authScheme = AuthSchemeType.aws_v4;
					break;
				case "credentials":
					authScheme = AuthSchemeType.basic;
					break;
				}
				if (authScheme != null)
					return authScheme;
			}
			return null;
		} catch (Exception e) {
			throw new DetailedException(e.getLocalizedMessage());
		}

	}
	
}
