package com.zallador.cloudstreams.ui;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.streaming.api.ClientType;
import com.zallador.cloudstreams.streaming.api.client.request.DefaultChannel;
import com.zallador.cloudstreams.streaming.api.client.request.Header;
import com.zallador.cloudstreams.streaming.api.client.request.HttpMethod;
import com.zallador.cloudstreams.streaming.api.config.AuthnConfig;
import com.zallador.cloudstreams.streaming.api.config.AuthnType;
import com.zallador.cloudstreams.streaming.api.config.ConnectionConfig;
import com.zallador.cloudstreams.streaming.api.config.Destination;
import com.zallador.cloudstreams.streaming.api.config.DestinationType;
import com.zallador.cloudstreams.streaming.api.config.EsbServiceDestination;
import com.zallador.cloudstreams.streaming.api.config.JournalLogDestination;
import com.zallador.cloudstreams.streaming.api.config.ProviderConfig;
import com.zallador.cloudstreams.streaming.api.config.SSLConfig;
import com.zallador.cloudstreams.streaming.api.config.StreamingConfigManager;
import com.zallador.cloudstreams.streaming.api.config.SubscriberConfig;
import com.zallador.cloudstreams.streaming.impl.SubscriberManager;
import com.zallador.cloudstreams.util.UIUtils;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Used by Cloud Streams UI
 */
public class StreamingConfig implements ICloudStreamsLogger {

	
    public static final String PROV_NAME = "streaming.prov.name";
    public static final String PROV_API_VERSION = "streaming.prov.api.version";
    public static final String PROV_ENDPOINT = "streaming.prov.endpoint";
    public static final String PROV_CLIENT_TYPE = "streaming.prov.client.type";

    //connection config
    public static final String PROV_CONN_DEBUG = "streaming.prov.conn.debug";
    public static final String PROV_CONN_TIMEOUT = "streaming.prov.conn.timeout";
    public static final String PROV_CONN_READ_TIMEOUT = "streaming.prov.conn.read.timeout";

    //authentication config
    public static final String PROV_AUTHN_TYPE = "streaming.prov.authn.type";
    public static final String PROV_AUTHN_ALIAS = "streaming.prov.authn.alias";
    public static final String PROV_AUTHN_BASIC_USER = "streaming.prov.authn.basic.username";
    public static final String PROV_AUTH_BASIC_PWD = "streaming.prov.authn.basic.pwd";
    public static final String PROV_AUTH_ESB_CALLBACK = "streaming.prov.authn.esb.service";

    //SSL config
    public static final String PROV_SSL_TS_ALIAS = "streaming.prov.ssl.ts.alias";
    public static final String PROV_SSL_KS_ALIAS = "streaming.prov.ssl.ks.alias";
    public static final String PROV_SSL_VALIDATE_CERTS = "streaming.prov.ssl.validateCerts";

    public static final String PROV_NOTIFY_META_EVENTS = "streaming.prov.notify.meta.events";
    
    
    // Server Variable request-response
    public static final String STATUS = "status";
    
    // providers service request-response
    public static final String PROVIDER_ISFOUND = "provider.isfound";
    public static final String PROVIDERS = "providers";
    
    //delete provider request-response
    public static final String NAME = "name";
    public static final String DELETE_ERROR = "delete.error";
    public static final String CONFIG_DELETED = "config.deleted";
    public static final String SUBSCRIBERS_USING_PROVIDER = "subscribers.using.provider";
   

    public static final String SUBSCRIBER_ISFOUND = "subscriber.isfound";
   
    //Request
    public static final String STREAMING_SUB_NAME = "streaming.sub.name";
    public static final String STREAMING_SUB_CHANNEL_ENDPOINT = "streaming.sub.channel.endpoint";

    public static final String STREAMING_SUB_PROV_NAME = "streaming.sub.prov.name";
    public static final String STREAMING_SUB_DEST_TYPE = "streaming.sub.dest.type";
    public static final String STREAMING_SUB_DEST_TYPE_VALUE = "streaming.sub.dest.type.value";
    public static final String STREAMING_SUB_ISENABLED = "streaming.sub.isenabled";

    // Response
    public static final String SUBSCRIBERS = "subscribers";

    public static final String STREAMING_SUB_DEST_ESB_SERVICE = "streaming.sub.dest.esb.service";
    public static final String STREAMING_SUB_DEST_ESB_SERVICE_RUNAS = "streaming.sub.dest.esb.runas";
    public static final String STREAMING_SUB_DEST_LOG_LEVEL = "streaming.sub.dest.log.level";
    public static final String SAVED = "saved";
    public static final String ERR = "err";
    
    public static final String STREAMING_SUB_CHANNEL_METHOD = "streaming.sub.channel.method";
    public static final String STREAMING_SUB_CHANNEL_CONTENT_TYPE = "streaming.sub.channel.content.type";
    public static final String STREAMING_SUB_CHANNEL_ENTITY = "streaming.sub.channel.entity";
    public static final String STREAMING_SUB_CLIENT_TYPE = "streaming.sub.client.type";
    public static final String HEADER_NAME = "headerName";
    public static final String HEADER_VALUE = "headerVal";
    public static final String HEADERS = "headers";
    public static final String HEADER_NAME_LIST = "headerNameList";
    public static final String HEADER_VAL_LIST = "headerValList";
    

    public void deleteSubscriber(IData pipeline) throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        String subName = IDataUtil.getString(cur, NAME);
        boolean isDeleted = false;
        if (StringUtils.isNotEmpty(subName)) {
            try {
                deleteSubscriber(subName);
                isDeleted = true;
            } catch (Exception e) {
                streamingLogger.error("0103.0024", e);
                IDataUtil.put(cur, DELETE_ERROR, e.getMessage());
            }
        }
        IDataUtil.put(cur, CONFIG_DELETED, isDeleted);
    }

    private void deleteSubscriber(String subName) {

        disableSubscriber(subName); //disable first

        //then remove from config
        StreamingConfigManager cfgMgr = getStreamingConfigManager();
        cfgMgr.removeSubscriber(subName);

    }

    private void disableSubscriber(String subName) {
        StreamingConfigManager cfgMgr = getStreamingConfigManager();
        SubscriberConfig subCfg = cfgMgr.getSubscriberConfig(subName);
        if (subCfg != null) {
            getSubscriberManager().disableSubscriber(subCfg);

        }
    }

    @SuppressWarnings("unchecked")
    public void saveSubscriber(IData pipeline) throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        String subName = IDataUtil.getString(cur, NAME);

        SubscriberConfig subCfg = null;

        try {
            StreamingConfigManager cfgMgr = getStreamingConfigManager();

            boolean isEnabled = IDataUtil.getBoolean(cur, STREAMING_SUB_ISENABLED);

            if (!isEnabled) {
                //just disable the existing subscriber and save it
                subCfg = cfgMgr.getSubscriberConfig(subName);
                if (subCfg != null) {
                    getSubscriberManager().disableSubscriber(subCfg);
                    cfgMgr.saveSubscriber(subName, subCfg);
                }

                IDataUtil.put(cur, NAME, subName);

            } else {

                subCfg = new SubscriberConfig();

                String newName = IDataUtil.getString(cur, STREAMING_SUB_NAME);
                if (StringUtils.isEmpty(newName)) {
                    throw new ServiceException(CORE_LOG_RES.newMessage("0101.0309").getMessage());
                }

                char badCh = UIUtils.hasInvalidChar(newName);
                if (badCh != '\u0000') {
                    throw new ServiceException(
                            CORE_LOG_RES.newMessage("0101.0308", new Object[] { String.valueOf(badCh) })
                                    .getMessage());
                }

                subCfg.setName(newName);
                subCfg.setEnabled(true);

                //look for existing provider
                String provName = IDataUtil.getString(cur, STREAMING_SUB_PROV_NAME);
                ProviderConfig pCfg = cfgMgr.getProviderConfig(provName);
                if (pCfg != null) {
                    //found
                    subCfg.setProviderConfig(pCfg);
                }

                //channel config
                String chEp = IDataUtil.getString(cur, STREAMING_SUB_CHANNEL_ENDPOINT);
                DefaultChannel channel = new DefaultChannel(chEp);
                channel.setContentType(IDataUtil.getString(cur, STREAMING_SUB_CHANNEL_CONTENT_TYPE));
                channel.setMethod(HttpMethod.valueOf(IDataUtil.getString(cur, STREAMING_SUB_CHANNEL_METHOD)));
                String entityBody = IDataUtil.getString(cur, STREAMING_SUB_CHANNEL_ENTITY);
                if (StringUtils.isNotEmpty(entityBody)) {
                    channel.setEntity(entityBody);
                }
                String[] hdrNames = IDataUtil.getStringArray(cur, HEADER_NAME_LIST);
                String[] hdrVals = IDataUtil.getStringArray(cur, HEADER_VAL_LIST);
                if(hdrNames != null && hdrVals != null) {
                	for(int i = 0; i < hdrNames.length; i++) {
                		String name = hdrNames[i];
                		String val = hdrVals[i];
                		if(StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(val)) {
                			channel.getHeaders().add(new Header(name, val));
                    	}
                	}
                } else {
                	String hdrName = IDataUtil.getString(cur, HEADER_NAME);
                    String hdrVal = IDataUtil.getString(cur, HEADER_VALUE);
                    if(StringUtils.isNotEmpty(hdrName) && StringUtils.isNotEmpty(hdrVal)) {
                    	channel.getHeaders().add(new Header(hdrName, hdrVal));
                    }
                }
                
                subCfg.setChannel(channel);

                //destination
                String destType = IDataUtil.getString(cur, STREAMING_SUB_DEST_TYPE);
                if (destType != null) {
                    DestinationType type = DestinationType.get(destType);
                    if (type != null) {
                        switch (type) {
                        case ESB:
                            configureESBDestination(subCfg, cur);
                            break;
                        case JOURNAL_LOG:
                            configureJournalLogDestination(subCfg, cur);
                            break;
                        default:
                            break;
                        }
                    }

                }
                IDataUtil.put(cur, NAME, newName);

                SubscriberConfig oldCfg = cfgMgr.getSubscriberConfig(subName);
                if(oldCfg != null) {
                	getSubscriberManager().disableSubscriber(oldCfg);
                }
                //init new
                getSubscriberManager().initSubscriber(subCfg);
                
                //save
                cfgMgr.saveSubscriber(subName, subCfg);
            }

            IDataUtil.put(cur, STATUS, SAVED);

        } catch (Exception e) {
            String ex = "";
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause != null) ex = rootCause.getMessage();
            else ex = e.getMessage();
            
            String subscriberName = (subCfg != null) ? subCfg.getName() : "";
            String errMsg = STREAMING_LOG_RES
                    .newMessage("0103.0047", new Object[] { subscriberName, ex }).getMessage();
            IDataUtil.put(cur, ERR, errMsg);
            streamingLogger.error("0103.0047", new Object[] { subscriberName, ex });
        }
    }

    private void configureJournalLogDestination(SubscriberConfig cfg, IDataCursor cur) {
        String levelval = IDataUtil.getString(cur, STREAMING_SUB_DEST_LOG_LEVEL);
        JournalLogDestination.Level level = JournalLogDestination.Level.get(levelval);
        if (level != null) {
            List<Destination> dests = cfg.getDestinations();
            dests.clear();
            JournalLogDestination jlDest = new JournalLogDestination();
            jlDest.setLevel(level);
            dests.add(jlDest);
        }
    }

    private void configureESBDestination(SubscriberConfig cfg, IDataCursor cur) {
        String svcName = IDataUtil.getString(cur, STREAMING_SUB_DEST_ESB_SERVICE);
        if (StringUtils.isNotEmpty(svcName)) {
            EsbServiceDestination esbDest = new EsbServiceDestination();
            List<Destination> dests = cfg.getDestinations();
            dests.clear();
            esbDest.setServiceName(svcName);
            dests.add(esbDest);

            String runAs = IDataUtil.getString(cur, STREAMING_SUB_DEST_ESB_SERVICE_RUNAS);

            if (StringUtils.isNotEmpty(runAs)) {
                esbDest.setRunAs(runAs);
            } else {
                esbDest.setRunAs("Default");
            }
        }
    }

    public void getAllSubscribers(IData pipeline) throws ServiceException {
        StreamingConfigManager mgr = getStreamingConfigManager();
        if (mgr != null) {
            Iterable<SubscriberConfig> subscribers = mgr.getAllSubscribers();
            if (subscribers != null) {
                List<IData> ids = new ArrayList<IData>();
                for (SubscriberConfig subscriber : subscribers) {
                    IData id = IDataFactory.create();
                    ids.add(id);
                    add(id.getCursor(), subscriber);
                }
                IDataUtil.put(pipeline.getCursor(), SUBSCRIBERS, ids.toArray(new IData[ids.size()]));
            }
        }

    }

    public void getSubscriber(IData pipeline) throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        SubscriberConfig cfg = getSubscriberConfig(cur);
        if (cfg != null) {
            add(cur, cfg);
        }
        put(cur, SUBSCRIBER_ISFOUND, cfg != null);
    }

    public void toggleSubscriberStatus(IData pipeline) throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        String subName = IDataUtil.getString(cur, NAME);
        SubscriberConfig cfg = getSubscriberConfig(cur);
        if (cfg != null) {
            boolean oldStatus = cfg.isEnabled();
            boolean newStatus = !oldStatus;
            cfg.setEnabled(newStatus);
            try {
                if (cfg.isEnabled()) {
                    cfg.setInitAsync(false);
                    getSubscriberManager().initSubscriber(cfg);
                } else {
                    getSubscriberManager().disableSubscriber(cfg);
                }
                getStreamingConfigManager().saveSubscriber(subName, cfg);
                put(cur, STREAMING_SUB_ISENABLED, newStatus);
            } catch (Exception e) {

                cfg.setEnabled(false);
                String ex = "";
                Throwable rootCause = ExceptionUtils.getRootCause(e);
                if (rootCause != null) ex = rootCause.getMessage();
                else ex = e.getMessage();
                
                String errMsg = STREAMING_LOG_RES
                        .newMessage("0103.0047", new Object[] { cfg.getName(), ex }).getMessage();
                IDataUtil.put(cur, ERR, errMsg);
                streamingLogger.error("0103.0047", new Object[] { cfg.getName(), ex });
            }
        }

    }

    private void add(IDataCursor cur, SubscriberConfig cfg) throws ServiceException {
        put(cur, STREAMING_SUB_NAME, cfg.getName());
        put(cur, STREAMING_SUB_ISENABLED, cfg.isEnabled());

        DefaultChannel channel = cfg.getChannel();
        if (channel != null) {
            put(cur, STREAMING_SUB_CHANNEL_ENDPOINT, channel.getEndpoint());
            put(cur, STREAMING_SUB_CHANNEL_METHOD, channel.getMethod());
            put(cur, STREAMING_SUB_CHANNEL_CONTENT_TYPE, channel.getContentType());
            String entity = channel.getEntity();
            if(StringUtils.isNotEmpty(entity)) {
            	put(cur, STREAMING_SUB_CHANNEL_ENTITY, entity);
            }
            addHttpHeaders(channel.getHeaders(), cur);
        }

        ProviderConfig provCfg = cfg.getProviderConfig();
        if (provCfg != null) {
            put(cur, STREAMING_SUB_PROV_NAME, provCfg.getName());
            put(cur, STREAMING_SUB_CLIENT_TYPE, provCfg.getType().toString());
        }

        List<Destination> destinations = cfg.getDestinations();
        if (destinations != null && !destinations.isEmpty()) {
            Destination dest = destinations.iterator().next();
            DestinationType type = dest.getType();
            put(cur, STREAMING_SUB_DEST_TYPE, type.name());
            put(cur, STREAMING_SUB_DEST_TYPE_VALUE, type.toString());
            switch (type) {
            case ESB:
                put(cur, STREAMING_SUB_DEST_ESB_SERVICE, ((EsbServiceDestination) dest).getServiceName());
                put(cur, STREAMING_SUB_DEST_ESB_SERVICE_RUNAS, ((EsbServiceDestination) dest).getRunAs());
                break;
            case JOURNAL_LOG:
                put(cur, STREAMING_SUB_DEST_LOG_LEVEL, ((JournalLogDestination) dest).getLevel().name());
                break;
            default:
                break;
            }
        }

    }

    private SubscriberConfig getSubscriberConfig(IDataCursor cur) {
        SubscriberConfig cfg = null;
        String subName = IDataUtil.getString(cur, NAME);
        if (StringUtils.isNotEmpty(subName)) {
            StreamingConfigManager mgr = getStreamingConfigManager();
            if (mgr != null) {
                cfg = mgr.getSubscriberConfig(subName);
            }
        }
        return cfg;
    }

    public void saveProvider(IData pipeline) throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        String provName = IDataUtil.getString(cur, NAME);
        try {
        	
            ProviderConfig cfg = new ProviderConfig();
            cfg.setNotifyMetaEvents(IDataUtil.getBoolean(cur, PROV_NOTIFY_META_EVENTS));
            String providerName = IDataUtil.getString(cur, PROV_NAME);
            if (StringUtils.isEmpty(providerName)) {
                throw new ServiceException(CORE_LOG_RES.newMessage("0101.0309").getMessage());
            }

            char badCh = UIUtils.hasInvalidChar(providerName);
            if (badCh != '\u0000') {
                throw new ServiceException(
                        CORE_LOG_RES.newMessage("0101.0308", new Object[] { String.valueOf(badCh) })
                                .getMessage());
            }
            cfg.setName(providerName);
            cfg.setApiVersion(IDataUtil.getString(cur, PROV_API_VERSION));
            cfg.setEndpoint(IDataUtil.getString(cur, PROV_ENDPOINT));
            ClientType provType = ClientType.get(IDataUtil.getString(cur, PROV_CLIENT_TYPE));
            
            cfg.setType(provType);
           
            ConnectionConfig connCfg = new ConnectionConfig();
            connCfg.setDebugEnabled(IDataUtil.getBoolean(cur, PROV_CONN_DEBUG));
            connCfg.setConnectTimeout(IDataUtil.getLong(cur, PROV_CONN_TIMEOUT, 30000l));
            connCfg.setReadTimeout(IDataUtil.getLong(cur, PROV_CONN_READ_TIMEOUT, 300000l));

            AuthnConfig authnCfg = new AuthnConfig();
            String authnTypeName  = IDataUtil.getString(cur,  PROV_AUTHN_TYPE);
            AuthnType authnType = AuthnType.get(authnTypeName);
            String alias;
            if (authnType != null) {
                authnCfg.setType(authnType);
                switch (authnType) {
                case BASIC:
                    authnCfg.setUsername(IDataUtil.getString(cur, PROV_AUTHN_BASIC_USER));
                    //If password not sent from client, get it from existing config
                    String pwdVal = IDataUtil.getString(cur, PROV_AUTH_BASIC_PWD);
                    if (StringUtils.isEmpty(pwdVal)) {
                        ProviderConfig oldCfg = getStreamingConfigManager().getProviderConfig(provName);
                        if (oldCfg != null) {
                            ConnectionConfig ccfg = oldCfg.getConnectionConfig();
                            if (ccfg != null) {
                                AuthnConfig acfg = ccfg.getAuthnConfig();
                                if (acfg != null) {
                                    pwdVal = acfg.getPassword();
                                }
                            }
                        }
                    }
                    authnCfg.setPassword(pwdVal);
                    break;
                case OAUTH_1:
                	 alias =IDataUtil.getString(cur, PROV_AUTHN_ALIAS);
                	
                	authnCfg.setAlias(alias);
                    break;
                case OAUTH_2:
                    
                	alias =IDataUtil.getString(cur, PROV_AUTHN_ALIAS);
                	
                	authnCfg.setAlias(alias);
                    break;
                case ESB_CALLBACK:
                    authnCfg.setEsbService(IDataUtil.getString(cur, PROV_AUTH_ESB_CALLBACK));
                default:
                    break;
                }
            }
            connCfg.setAuthnConfig(authnCfg);
            cfg.setConnectionConfig(connCfg);
            
            SSLConfig sslCfg = new SSLConfig();
            
            sslCfg.setTrustStoreAlias(IDataUtil.getString(cur, PROV_SSL_TS_ALIAS));
            sslCfg.setKeyStoreAlias(IDataUtil.getString(cur, PROV_SSL_KS_ALIAS));
            sslCfg.setValidateCerts(IDataUtil.getBoolean(cur, PROV_SSL_VALIDATE_CERTS, false));
            cfg.setSslConfig(sslCfg);

            
            StreamingConfigManager mgr = getStreamingConfigManager();
            if(mgr != null) {
            	
                mgr.saveProvider(provName, cfg);
                IDataUtil.put(cur, STATUS, SAVED);
                IDataUtil.put(cur,  NAME, cfg.getName());
            }
        } catch (Exception e) {
            String ex = "";
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause != null) ex = rootCause.getMessage();
            else ex = e.getMessage();
            String errMsg = STREAMING_LOG_RES
                    .newMessage("0103.0048", new Object[] { provName, ex }).getMessage();
            IDataUtil.put(cur, ERR, errMsg);
            streamingLogger.error("0103.0048", new Object[] { provName, ex });
        }
    }

    public void isProviderInUse(IData pipeline) throws ServiceException {
        IDataCursor mainCur = pipeline.getCursor();
        String provName = IDataUtil.getString(mainCur, NAME);
        StreamingConfigManager mgr = getStreamingConfigManager();

        List<SubscriberConfig> subs = mgr.getSubscribersUsingProviderConfig(provName);
        if (subs != null && !subs.isEmpty()) {
            List<String> names = new ArrayList<String>();
            for (SubscriberConfig sub : subs) {
                names.add(sub.getName());
            }
            IDataUtil.put(mainCur, SUBSCRIBERS_USING_PROVIDER, names.toArray(new String[names.size()]));
        }
    }

    public void deleteProvider(IData pipeline) throws ServiceException {
        IDataCursor mainCur = pipeline.getCursor();
        String provName = IDataUtil.getString(mainCur, NAME);

        StreamingConfigManager cfgMgr = getStreamingConfigManager();

        boolean isDeleted = false;
        if (cfgMgr != null) {
            try {
                List<SubscriberConfig> subscribersUsingProvider = cfgMgr.getSubscribersUsingProviderConfig(provName);
                if (subscribersUsingProvider != null) {
                    for (SubscriberConfig subCfg : subscribersUsingProvider) {
                        try {
                            disableSubscriber(subCfg.getName());
                            subCfg.setProviderConfig(null);

                        } catch (Exception e) {
                            streamingLogger.error("0103.0055",
                                    new Object[] { subCfg.getName(), provName }, e);
                        }
                    }
                }

                cfgMgr.removeProvider(provName);
                isDeleted = true;

            } catch (Exception e) {
                streamingLogger.error("0103.0023", provName, e);
                String err = STREAMING_LOG_RES
                        .newMessage("0103.0023", new Object[] { provName, e }).getMessage();
                IDataUtil.put(mainCur, DELETE_ERROR, err);
            }
        }
        IDataUtil.put(mainCur, CONFIG_DELETED, isDeleted);
    }

    protected StreamingConfigManager getStreamingConfigManager() {
        return (StreamingConfigManager) ConfigUtil.getInstance().getBean("streamingConfigManager");
    }

    protected SubscriberManager getSubscriberManager() {
        return (SubscriberManager) ConfigUtil.getInstance().getBean("subscriberManager");
    }

    public void getAllProviders(IData pipeline) throws ServiceException {
        StreamingConfigManager mgr = getStreamingConfigManager();

        if (mgr != null) {
            Iterable<ProviderConfig> cfgs = mgr.getAllProviders();

            if (cfgs != null) {
                List<IData> provData = new ArrayList<IData>();
                for (ProviderConfig cfg : cfgs) {
                    IData id = IDataFactory.create();
                    add(id.getCursor(), cfg);
                    provData.add(id);

                }

                IDataUtil.put(pipeline.getCursor(), PROVIDERS, provData.toArray(new IData[provData.size()]));
            }
        }
    }

    public void getProvider(IData pipeline) throws ServiceException {
        IDataCursor cur = pipeline.getCursor();
        String provName = IDataUtil.getString(cur, NAME);
        if (StringUtils.isNotEmpty(provName)) {
            StreamingConfigManager mgr = getStreamingConfigManager();
            if (mgr != null) {
                ProviderConfig cfg = mgr.getProviderConfig(provName);
                add(cur, cfg);
                put(cur, PROVIDER_ISFOUND, cfg != null);
            }
        }

    }

    private void add(IDataCursor cur, ProviderConfig cfg) {
        if (cfg != null) {
            put(cur, PROV_NAME, cfg.getName());
            put(cur, PROV_API_VERSION, cfg.getApiVersion());
            put(cur, PROV_CLIENT_TYPE, cfg.getType().toString());
            put(cur, PROV_ENDPOINT, cfg.getEndpoint());
            put(cur, PROV_NOTIFY_META_EVENTS, cfg.isNotifyMetaEvents());

            ConnectionConfig connCfg = cfg.getConnectionConfig();
            if (connCfg != null) {
                put(cur, PROV_CONN_DEBUG, connCfg.isDebugEnabled());
                put(cur, PROV_CONN_TIMEOUT, connCfg.getConnectTimeout());
                put(cur, PROV_CONN_READ_TIMEOUT, connCfg.getReadTimeout());

                AuthnConfig authnCfg = connCfg.getAuthnConfig();
                if (authnCfg != null) {
                    AuthnType type = authnCfg.getType();
                    if (type != null) {
                        put(cur, PROV_AUTHN_TYPE, type.name());
                    }
                    
                    String alias = authnCfg.getAlias();
                    if (alias != null) {
                        put(cur, PROV_AUTHN_ALIAS, alias);
                    }

                    put(cur, PROV_AUTHN_BASIC_USER, authnCfg.getUsername());
                    put(cur, PROV_AUTH_ESB_CALLBACK, authnCfg.getEsbService());
                }
            }

            SSLConfig sslCfg = cfg.getSslConfig();
            if(sslCfg != null) {
                String ksAlias = sslCfg.getKeyStoreAlias();
                if(ksAlias != null) {
                    put(cur, PROV_SSL_KS_ALIAS, ksAlias);
                }
                String tsAlias = sslCfg.getTrustStoreAlias();
                if(tsAlias != null) {
                    put(cur, PROV_SSL_TS_ALIAS, tsAlias);
                }
                boolean validateCerts = sslCfg.isValidateCerts();
                put(cur, PROV_SSL_VALIDATE_CERTS, validateCerts);
            }
        }
    }

    private void put(IDataCursor cursor, String key, Object val) {
        IDataUtil.put(cursor, key, val);
    }

    private void addHttpHeaders(Collection<Header> headers, IDataCursor cur) {
        if (headers != null && !headers.isEmpty()) {
            IData[] hdrs = new IData[headers.size()];
            int i = 0;
            for (Header hdr : headers) {
                hdrs[i] = IDataFactory.create();
                IDataUtil.put(hdrs[i].getCursor(), HEADER_NAME, hdr.getName());
                IDataUtil.put(hdrs[i].getCursor(), HEADER_VALUE, hdr.getValue());
                i++;
            }
            put(cur, HEADERS, hdrs);
        }
    }
}
