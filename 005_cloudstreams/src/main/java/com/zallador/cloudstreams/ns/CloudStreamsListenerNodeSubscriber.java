/*
 * Turns a listener node's model into a SubscriberConfig and hands it to the streaming layer's
 * subscriber and config managers. The constructor only sets the name and the connector-subscriber
 * flag. enable() builds the channel (subscriber path with custom parameter defaults filled in,
 * JSON content type, optional HTTP method), then the provider config from listener and connection
 * properties, then destinations from the "service" and "log" actions, before starting and saving
 * the subscriber. disable() passes the held config as it stands, so on a fresh instance it carries
 * only the name and flag. Both managers are fetched as named beans from ConfigUtil.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.listener.auth.ListenerAuthnConfig;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.dispatcher.uri.CloudStreamsURIBuilder;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.request.HttpMethod;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.Destination;
import com.zallador.cloudstreams.streaming.api.config.DestinationType;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.ProxyConfig;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.cloudstreams.streaming.api.config.StreamingConfigManager;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.SubscriberManager;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.util.List;

public class CloudStreamsListenerNodeSubscriber {

    // Listener Node Model class which deals with Listener Node data management
    ListenerNodeModel listenerNodeModel;
    // Subscriber configuration of this listener
    SubscriberConfig subscriberConfig;
    // Name of the listener node
    String listenerAlias;

    /**
     * Only reads the node; no channel, provider or destination is set until enable runs.
     */
    CloudStreamsListenerNodeSubscriber(CloudStreamsListenerNode listenerNode) throws DetailedException {
        listenerNodeModel = listenerNode.getListenerNodeModel();
        listenerAlias = listenerNode.getNodeName();
        subscriberConfig = new SubscriberConfig();
        subscriberConfig.setConnectorSubscriber(true);
        subscriberConfig.setName(listenerNode.getNodeName());
    }

    /**
     * Rebuilds the destination list in place from the "service" and "log" entries of the action
     * data. When the model has no action data, the existing list is kept unchanged.
     */
    private void configureDestinations() {
        Destination destination = null;
        List<Destination> destinations = null;
        IData actionIData = listenerNodeModel.getCloudStreamsActionData();

        if (actionIData != null) {
            IData serviceActionIData = IDataUtil.getIData(actionIData.getCursor(), "service");
            IData logActionIData = IDataUtil.getIData(actionIData.getCursor(), "log");

            IData[] actionArray = { serviceActionIData, logActionIData };

            destinations = subscriberConfig.getDestinations();
            // Clearing first means a repeated enable on the same instance does not pile up
            // duplicate destinations.
            destinations.clear();
            // Create destination for each of the available action types
            for (IData action : actionArray) {
                destination = getDestination(action);

                String eventNamespace = listenerNodeModel.getEventNamespace();
                String eventDocRef = listenerNodeModel.getEventDocRef();

                // A blank event document reference is filled in from the node found at the event
                // namespace, then read back.
                if (StringUtil.isNullEmptyOrBlankString(eventDocRef)) {
                    // If Event Document Reference is empty, initialize
                    // it from the specified Event Namespace
                    NSNode namespaceNode = Namespace.current().getNode(eventNamespace);
                    listenerNodeModel.initializeEventDocRef(namespaceNode);// reset
                                                                           // to
                                                                           // event
                                                                           // schema
                    eventDocRef = listenerNodeModel.getEventDocRef();
                }

                // If both are not empty and different
                if (!(StringUtil.isNullEmptyOrBlankString(eventDocRef) || eventNamespace.equalsIgnoreCase(eventDocRef))) {
                    if(destination != null) {
                       destination.setEventDocProvider(eventNamespace);
                    }
                }

                // Actions with neither a name nor a recognised level produce null and are left
                // out, so the list can end up empty.
                if (destination != null) {
                    destinations.add(destination);
                }
            }
        }
    }

    /**
     * The method is read from the model and converted with HttpMethod.valueOf; a blank value
     * leaves the channel's own default method.
     */
    private void initializeSubscriberConfig() throws DetailedException {
        String parameterizedChannelPath = handleParameters(listenerNodeModel, listenerNodeModel.getSubscriberPath());
        DefaultChannel channel = new DefaultChannel(parameterizedChannelPath);
        channel.setContentType("application/json");
        String subscriberMethod = listenerNodeModel.getSubscriberMethod();
        if (!StringUtil.isNullEmptyOrBlankString(subscriberMethod)) {
            channel.setMethod(HttpMethod.valueOf(subscriberMethod));
        }

        subscriberConfig.setChannel(channel);
        subscriberConfig.setEnabled(true);
        subscriberConfig.setListener(true);
    }
    
    /**
     * Each custom parameter's default value is put into a pipeline under the parameter's name, and
     * the URI builder fills the path from that pipeline. With a null or empty parameter array the
     * path comes back unchanged, and builder failures are wrapped in DetailedException.
     */
    private String handleParameters(ListenerNodeModel listenerNodeModel, String channelPath) throws DetailedException {
        CustomParameter[] customParameters = listenerNodeModel
            .getCustomParameters();
        IData paramPipeline = IDataFactory.create();
        
        String generatedURIString = channelPath;
        if (customParameters != null && customParameters.length > 0) {
            for (CustomParameter customParameter : customParameters) {
                String name = customParameter.getName();
                String value = customParameter.getDefaultValue();
                ValuesEmulator.put(paramPipeline, name, value);
            }
            try {
                CloudStreamsURIBuilder builder = null;

                builder = new CloudStreamsURIBuilder(customParameters,
                        paramPipeline);
                generatedURIString = builder.generate(channelPath);
            } catch (CloudStreamsConnectorException e) {
                throw new DetailedException(e);
            }
        }

        return generatedURIString;
    }


    /**
     * Reads two property sets: the endpoint and the Bayeux settings come from the listener's own
     * connection-group properties, while SSL, timeouts and proxy come from the named connection
     * node. The connection node lookup runs first, so a disabled connection stops enable here.
     */
    private void configureProviderConfig() throws DetailedException {
        IData listenerConnectionGroupProperties = listenerNodeModel.getConnectionGroupProperties();
        CloudstreamConnectionDataNode connectionDataNode = getListenerConnectionNode();
        IData connectionGroupProperties = connectionDataNode.getConnectionGroupProperties();

        ProviderConfig providerConfig = new ProviderConfig();
        providerConfig.setEndpoint(ValuesEmulator.getString(listenerConnectionGroupProperties, "hp.endpoint"));
        String connectionType =listenerNodeModel.getConnectionType(); 
        providerConfig.setType(ConnectionType.getClientType(connectionType));

        SSLConfig sslConfig = new SSLConfig();
        sslConfig.setTrustStoreAlias(ValuesEmulator.getString(connectionGroupProperties,
                "cn.truststoreAlias"));
        sslConfig.setKeyStoreAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.keystoreAlias"));
        sslConfig.setClientKeyAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.clientKeyAlias"));
        String hostnameVerifier = ValuesEmulator.getString(connectionGroupProperties,
                "cn.hostnameVerifier");
        // Certificate validation is switched on only for this exact verifier class name; any other
        // value leaves the SSLConfig default.
        if ("org.apache.http.conn.ssl.DefaultHostnameVerifier".equals(hostnameVerifier)) {
            sslConfig.setValidateCerts(true);
        }
        providerConfig.setSslConfig(sslConfig);

        ConnectionConfig connectionCfg = new ConnectionConfig();
        // Long.valueOf throws NumberFormatException when a timeout property is missing or not a
        // whole number, which aborts enable before anything is registered.
        connectionCfg.setConnectTimeout(Long.valueOf(ValuesEmulator.getString(connectionGroupProperties, "cn.connectTimeout")));
        connectionCfg.setReadTimeout(Long.valueOf(ValuesEmulator.getString(connectionGroupProperties, "cn.readTimeout")));
        ProxyConfig proxyConfig = new ProxyConfig();
        proxyConfig.setProxyAlias(ValuesEmulator.getString(connectionGroupProperties, "cn.webproxyAlias"));
        proxyConfig.setUseDefaultProxy(true);
        connectionCfg.setProxyConfig(proxyConfig);

        // Bayeux settings are read only for the long-polling connection type; a missing
        // notifyMetaEvents value gives false through Boolean.valueOf.
        if (ConnectionType.bayeux_http_long_polling.equals(ConnectionType.valueOf(connectionType))) {
            providerConfig.setNotifyMetaEvents(Boolean.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties, "bu.notifyMetaEvents")));
            connectionCfg.setBackoffIncrement(Long.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties,
                    "bu.backoffIncrement")));
            connectionCfg.setMaxBackoff(Long.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties, "bu.maxBackoff")));
            connectionCfg.setMaxMessageSize(Long.valueOf(ValuesEmulator.getString(listenerConnectionGroupProperties, "bu.maxMessageSize")));
        }
        // Authentication settings are taken from the connection node, not from the listener's own
        // properties.
        connectionCfg.setAuthnConfig(new ListenerAuthnConfig(connectionDataNode));
        providerConfig.setConnectionConfig(connectionCfg);

        providerConfig.setName(connectionDataNode.getProviderName());
        subscriberConfig.setProviderConfig(providerConfig);

    }

    /**
     * Resolves the model's default connection name and refuses a disabled connection with message
     * 0503.0142, which names the connection.
     */
    private CloudstreamConnectionDataNode getListenerConnectionNode()
            throws DetailedException {
        String connectionName = listenerNodeModel.getDefaultConnectionName();

        CloudstreamConnectionDataNode connectionDataNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionName);
        if (!connectionDataNode.isConnectionEnabled()) {
            throw new DetailedException(ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0503.0142", new String[] { connectionName }).getMessage());
        }
        return connectionDataNode;
    }

    /**
     * Create an appropriate <code>Destination</code> object based on information provided through an <code>IData</code>
     * object. The following keys are read:<br>
     * <l> <li>name (for a service destination) <li>level (for a log destination) <li>runAsUser (for a service destination) </l>
     * <br>
     * Null will be returned in the following 2 cases:<br>
     * <l> <li>Neither "name" nor "level" is set <li>Unrecognized destination type </l>
     * 
     * @param actionIData
     * @return <code>Destination</code> object
     */
    protected static Destination getDestination(IData actionIData) {
        String destType = null;
        Object destination = null;
        String svcName = null;
        String level = null;
        svcName = IDataUtil.getString(actionIData.getCursor(), "name");
        level = IDataUtil.getString(actionIData.getCursor(), "level");

        // The service name is checked first, so when both name and level are set the action
        // becomes an ESB destination and the level is ignored.
        if (!StringUtil.isNullEmptyOrBlankString(svcName)) {
            destType = "ESB";
        } else if (!StringUtil.isNullEmptyOrBlankString(level)) {
            destType = "JOURNAL_LOG";
        }
        if (destType != null) {
            // A type that DestinationType.get does not recognise gives null, and the method then
            // returns null.
            DestinationType type = DestinationType.get(destType);
            if (type != null) {
                switch (type) {
                case ESB:
                    String runAsUser = IDataUtil.getString(actionIData.getCursor(), "runAsUser");
                    destination = configureESBDestination(svcName, runAsUser);
                    break;
                case JOURNAL_LOG:
                    destination = configureJournalLogDestination(level);
                    break;
                default:
                    break;
                }
            }
        }
         return (Destination) destination; 
    }

    /**
     * The level is upper-cased before lookup, so "info" and "INFO" choose the same level.
     */
    private static JournalLogDestination configureJournalLogDestination(String levelValue) {
        JournalLogDestination dest = new JournalLogDestination();
        dest.setLevel(JournalLogDestination.Level.get(levelValue.toUpperCase()));
        return dest;
    }

    private static EsbServiceDestination configureESBDestination(String svcName, String runAs) {
        EsbServiceDestination esbDest = new EsbServiceDestination();
        esbDest.setServiceName(svcName);

        // A null or empty runAs falls back to "Default"; a string of only spaces is kept as it is.
        if (runAs != null && !runAs.isEmpty()) {
            esbDest.setRunAs(runAs);
        } else {
            esbDest.setRunAs("Default");
        }

        return esbDest;
    }

    /**
     * Both managers are looked up by bean name on every call, which needs ConfigUtil's context to
     * hold them.
     */
    protected SubscriberManager getSubscriberManager() {
        return (SubscriberManager) ConfigUtil.getInstance().getBean("subscriberManager");
    }

    protected StreamingConfigManager getStreamingConfigManager() {
        return (StreamingConfigManager) ConfigUtil.getInstance().getBean("streamingConfigManager");
    }

    /**
     * Order matters: the channel is set first, a failure in provider configuration stops the
     * method before any subscriber is started, and the config is saved under the listener alias
     * only after initSubscriber returns.
     */
    public void enable() throws DetailedException {
        initializeSubscriberConfig();
        configureProviderConfig();
        configureDestinations();

        getSubscriberManager().initSubscriber(subscriberConfig);
        getStreamingConfigManager().saveSubscriber(listenerAlias, subscriberConfig);
    }

    /**
     * Passes the config held by this instance; when enable was never called on it, that config has
     * only the name and connector flag.
     */
    public void disable() {
        getSubscriberManager().disableSubscriber(subscriberConfig);
    }
}
