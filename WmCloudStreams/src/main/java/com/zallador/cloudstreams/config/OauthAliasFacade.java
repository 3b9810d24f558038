package com.zallador.cloudstreams.config;

import com.zallador.cloudstreams.config.oauth.AliasSummary;
import com.zallador.cloudstreams.config.oauth.BaseOauthAccessDetails;
import com.zallador.cloudstreams.config.oauth.OAuthTokenRefreshRequestTypes;
import com.zallador.cloudstreams.config.oauth.OauthAccessDetailsManager;
import com.zallador.cloudstreams.config.oauth.OauthV10aAccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthV20AccessDetails;
import com.zallador.cloudstreams.config.oauth.OauthVersion;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.util.UIUtils;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * This is the interface-facing Facade class for the Oauth Detail storage classes. Its purpose is to tie the details manager classes into the Admin UI logic. It performs various
 * tasks keeping the Admin logic/architecture elements from directly having to deal with the storage of the OAuth details. They simply lean on this centralized component. This Facade
 * could be used by non-admin logic, although its main purpose is to help keep all the Admin/UI logic cleaner
 *
 */
public class OauthAliasFacade {

    /**
     * These constants are pipeline field names shared with the Admin UI. The list, lookup, add and
     * delete groups reuse the same strings, such as "aliasName", so a list entry and a lookup
     * response carry identical field names. Renaming one value changes the contract with the UI.
     */
    static final String LIST_ALIASES_KEY = "aliases";
    static final String LIST_ALIAS_NAME_KEY = "aliasName";
    static final String LIST_OAUTH_VERSION_KEY = "oauthVersion";
    static final String LIST_PROVIDER_ID_KEY = "providerId";
    static final String LIST_CLIENT_ID_KEY = "clientId";
    static final String LIST_CLIENT_SECRET_KEY = "clientSecret";
    static final String LIST_ACCESS_TOKEN_KEY = "accessToken";
    static final String LIST_ACCESS_TOKEN_SECRET_KEY = "accessTokenSecret";
    static final String LIST_IS_REFRESH_ACCESS_TOKEN = "refreshTokenCheck";
    static final String LIST_REFRESH_TOKEN_KEY = "refreshToken";
    static final String LIST_REFRESH_URL_KEY = "refreshUrl";
    static final String LIST_INSTANCE_URL_KEY = "instanceUrl";
    static final String LIST_REFRESH_ACCESS_KEY = "refreshAccessType";
    static final String LIST_REFRESH_CUSTOM_SERVICE_KEY = "refreshRequestTypeCustomService";

    static final String LOOKUP_REQ_ALIAS_NAME_KEY = "aliasName";

    static final String LOOKUP_RESP_DETAILS_KEY = "aliasDetails";
    static final String LOOKUP_RESP_ALIAS_NAME_KEY = "aliasName";
    static final String LOOKUP_RESP_OAUTH_VERSION_KEY = "oauthVersion";
    static final String LOOKUP_RESP_PROV_ID_KEY = "providerId";
    static final String LOOKUP_RESP_CLIENT_ID_KEY = "clientId";
    static final String LOOKUP_RESP_CLIENT_SECRET_KEY = "clientSecret";
    static final String LOOKUP_RESP_ACCESS_TOKEN_KEY = "accessToken";
    static final String LOOKUP_RESP_ACCESS_TOKEN_SECRET_KEY = "accessTokenSecret";
    static final String LOOKUP_IS_REFRESH_ACCESS_TOKEN = "refreshTokenCheck";
    static final String LOOKUP_RESP_REFRESH_TOKEN_KEY = "refreshToken";
    static final String LOOKUP_RESP_REFRESH_URL_KEY = "refreshUrl";
    static final String LOOKUP_RESP_INSTANCE_URL_KEY = "instanceUrl";
    static final String LOOKUP_RESP_REFRESH_REQUEST_TYPE_KEY = "refreshAccessType";
    static final String LOOKUP_RESP_REFRESH_REQUEST_TYPE_CUSTOM_SERVICE = "refreshRequestTypeCustomService";

    static final String ADD_REQ_ALIAS_NAME_KEY = "aliasName";
    static final String ADD_REQ_OLD_ALIAS_NAME_KEY = "origAliasName";
    static final String ADD_REQ_OAUTH_VERSION_KEY = "oauthVersion";
    static final String ADD_REQ_PROV_ID_KEY = "providerId";
    static final String ADD_REQ_CLIENT_ID_KEY = "clientId";
    static final String ADD_REQ_CLIENT_SECRET_KEY = "clientSecret";
    static final String ADD_REQ_ACCESS_TOKEN_KEY = "accessToken";
    static final String ADD_REQ_ACCESS_TOKEN_SECRET_KEY = "accessTokenSecret";
    static final String IS_REFRESH_ACCESS_TOKEN = "refreshTokenCheck";
    static final String ADD_REQ_REFRESH_TOKEN_KEY = "refreshToken";
    static final String ADD_REQ_REFRESH_URL_KEY = "refreshUrl";
    static final String ADD_REQ_REFRESH_REQUEST_TYPE_KEY = "refreshAccessType";
    static final String ADD_REQ_REFRESH_REQUEST_TYPE_CUSTOM_SERVICE = "refreshRequestTypeCustomService";
    static final String ADD_REQ_INSTANCE_URL_KEY = "instanceUrl";

    static final String DELETE_REQ_ALIAS_NAME_KEY = "aliasName";

    static final String RESPONSE_STATUS_KEY = "status";
    static final String RESPONSE_ERR_MSG_KEY = "errorMessage";
    /**
     * Handle fields are returned in place of secret values by both list and lookup.
     */
    static final String LOOKUP_RESP_CLIENT_SECRET_KEY_HANLDE = "clientSecretHandle";
    static final String LOOKUP_RESP_REFRESH_TOKEN_KEY_HANDLE = "refreshTokenHandle";
    static final String LOOKUP_RESP_ACCESS_TOKEN_KEY_HANDLE = "accessTokenHandle";
    static final String LOOKUP_RESP_ACCESS_TOKEN_SECRET_KEY_HANDLE = "accessTokenSecretHandle";
    /**
     * This field holds the comma-separated names of the secret fields whose new values should
     * replace the stored ones on update.
     */
    static final String PASSWORD_CHANGE_FIELD = "passwordChange";

    /**
     * This flow service queries for a list of the current Oauth Aliases and puts their details into the pipeline.
     *
     * Output Pipeline Fields: status : true/false, indicating whether service succeeded errorMessage : "" if status = true, a localized message if status = false aliases : iData[]
     * object, where each index holds the details of one alias (secret values are left blank, their handles are included).
     *
     * @param pipeline
     *            : The pipeline for this flow service; no input fields are read.
     */
    public static final void listOauthAliases(IData pipeline) {
        IDataCursor csr = pipeline.getCursor();
        try {
            List<AliasSummary> results = getManager().listOauthAliases();
            statusIntoPipeline(csr, true, "");
            summariesIntoData(csr, results);
        } catch (Exception e) {
            Object[] params = { "listOAuthAliases", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(csr, false, msg);
            // An empty aliases array is still put on failure, so callers always find the field
            // alongside the status.
            summariesIntoData(csr, null);
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    /**
     * The manager is fetched from ConfigUtil by the bean name "oauthDetailsManager" on every call,
     * so each call sees whatever bean is currently registered under that name.
     */
    public static OauthAccessDetailsManager getManager() {
        return (OauthAccessDetailsManager) ConfigUtil.getInstance().getBean("oauthDetailsManager");
    }

    /**
     * Adds the input list of AliasSummary instances as a multi-indexed document object into the iData cursor.
     *
     * @param inCursor
     *            iData cursor into which the field will be added.
     * @param inSummaries
     *            list of alias summaries; null results in an empty array.
     */
    private static void summariesIntoData(IDataCursor inCursor, List<AliasSummary> inSummaries) {
        IData[] summariesData = summaries2Data(inSummaries);
        IDataUtil.put(inCursor, LIST_ALIASES_KEY, summariesData);
    }

    /**
     * Adds the following two fields into the iData cursor - status (boolean), errorMessage (String).
     *
     * @param inCursor
     *            cursor into which the fields will be added.
     * @param inStatus
     *            status of operation. True = success, False = Failure.
     * @param inErrMsg
     *            if inStatus = false, this will contain the error msg.
     */
    private static void statusIntoPipeline(IDataCursor inCursor, boolean inStatus, String inErrMsg) {
        IDataUtil.put(inCursor, RESPONSE_STATUS_KEY, inStatus);
        IDataUtil.put(inCursor, RESPONSE_ERR_MSG_KEY, inErrMsg);
    }

    /**
     * Iterates over input list, building a single iData[] wrapper object to contain them.
     *
     * @param inSummaries
     *            list of alias summaries to be included in the pipeline object; may be null.
     * @return an array with one iData instance per summary, empty if the input is null.
     */
    private static IData[] summaries2Data(List<AliasSummary> inSummaries) {
        // A null list gives an empty array, never null. Otherwise the array has one entry per
        // summary, in list order.
        IData[] returnArray = new IData[0];
        if (inSummaries != null) {
            returnArray = new IData[inSummaries.size()];
            int ndx = 0;
            for (AliasSummary nextAlias : inSummaries) {
                returnArray[ndx++] = aliasSummary2Data(nextAlias);
            }
        }
        return returnArray;
    }

    /**
     * Method looks up the details of the summary's alias and creates an object to contain them.
     *
     * @param inAlias
     *            non-null summary of alias to be put into the pipeline object.
     * @return single iData instance with the alias details, empty if the alias could not be found.
     */
    private static IData aliasSummary2Data(AliasSummary inAlias) {
        // The returned IData is created before the lookup. An alias that can no longer be found
        // still occupies its index as an empty document.
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        BaseOauthAccessDetails details = getManager().lookupDetails(inAlias.getAliasName());
        if (details != null) {
            try {

                IDataUtil.put(csr, LIST_ALIAS_NAME_KEY, details.getKey());
                IDataUtil.put(csr, LIST_PROVIDER_ID_KEY, details.getProviderId());
                OauthVersion version = details.getOauthVersion();
                IDataUtil.put(csr, LIST_OAUTH_VERSION_KEY, version.toString());
                IDataUtil.put(csr, LIST_CLIENT_ID_KEY, details.getClientId());
                // Secret values are always sent blank. Only their handles are exposed, both here
                // and in aliasIntoData.
                IDataUtil.put(csr, LIST_CLIENT_SECRET_KEY, "");
                IDataUtil.put(csr, LOOKUP_RESP_CLIENT_SECRET_KEY_HANLDE, details.getClientSecretHandle());
                IDataUtil.put(csr, LIST_ACCESS_TOKEN_KEY, "");
                IDataUtil.put(csr, LOOKUP_RESP_ACCESS_TOKEN_KEY_HANDLE, details.getAccessTokenHandle());
                // Any version other than V10a is treated as OAuth 2.0, and the details are cast to
                // OauthV20AccessDetails.
                if (version == OauthVersion.V10a) {

                    OauthV10aAccessDetails v10aDetails = (OauthV10aAccessDetails) details;
                    IDataUtil.put(csr, LIST_ACCESS_TOKEN_SECRET_KEY, "");
                    IDataUtil.put(csr, LOOKUP_RESP_ACCESS_TOKEN_SECRET_KEY_HANDLE, v10aDetails.getAccessTokenSecretHandle());
                } else {
                    OauthV20AccessDetails v20Details = (OauthV20AccessDetails) details;
                    IDataUtil.put(csr, IS_REFRESH_ACCESS_TOKEN, v20Details.getIsRefreshAccessToken());
                    IDataUtil.put(csr, LIST_REFRESH_TOKEN_KEY, "");
                    IDataUtil.put(csr, LOOKUP_RESP_REFRESH_TOKEN_KEY_HANDLE, v20Details.getRefreshTokenHandle());
                    IDataUtil.put(csr, LIST_REFRESH_URL_KEY, v20Details.getRefreshUrl());
                    IDataUtil.put(csr, LIST_INSTANCE_URL_KEY, v20Details.getInstanceUrl());
                    IDataUtil.put(csr, LIST_REFRESH_ACCESS_KEY, v20Details.getRefreshUrlAccessType());
                    IDataUtil.put(csr, LIST_REFRESH_CUSTOM_SERVICE_KEY, v20Details.getRefreshUrlAccessCustomService());
                }
            } finally {
                if (csr != null) {
                    csr.destroy();
                }
            }
        } else {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * This flow service attempts to retrieve details for the alias name specified in the input pipeline.
     *
     * Input Pipeline Fields: aliasName : The name of the alias to be queried.
     *
     * Output Pipeline Fields: status : true/false, indicating whether service succeeded errorMessage : a localized message if status = false, plus the alias detail fields if status ==
     * true.
     *
     * @param pipeline
     *            : The input pipeline for this flow service, which consists solely of the alias name.
     */
    public static final void lookupDetails(IData pipeline) {

        IDataCursor csr = pipeline.getCursor();
        try {
            // The name is optional here, so a missing aliasName is passed to the manager as null
            // rather than rejected.
            String inAliasName = extractPipelineString(csr, LOOKUP_REQ_ALIAS_NAME_KEY, false);
            BaseOauthAccessDetails result = getManager().lookupDetails(inAliasName);
            // When no alias is found, status false is reported with message 0101.0083, and no
            // detail fields are added to the pipeline.
            if (result != null) {
                lookupResponseIntoPipeline(csr, result, true, null);
            } else {
                String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0083", new Object[] { inAliasName }).getMessage();
                lookupResponseIntoPipeline(csr, null, false, msg);
            }
        } catch (Exception e) {
            Object[] params = { "lookupDetails", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            lookupResponseIntoPipeline(csr, null, false, msg);
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    /**
     * This method extracts a single String field from the input pipeline. It throws an exception if the field is required but null or empty.
     *
     * @param inCursor
     *            pipeline's cursor into which we'll be looking for the field.
     * @param inKey
     *            name of the field to be extracted.
     * @param inValueRequired
     *            flag indicating whether or not this field is required to have a value.
     *
     * @return the String value of the input field.
     */
    private static String extractPipelineString(IDataCursor inCursor, String inKey, boolean inValueRequired) {
        // Throws only for a required field that is null or empty. Optional fields pass through as
        // null or "" unchanged.
        String returnString = IDataUtil.getString(inCursor, inKey);

        if (needToExcept(returnString, inValueRequired)) {
            // A null value is logged as the text "null" so that message 0101.0071 always gets two
            // parameters.
            Object[] params = { inKey, returnString == null ? "null" : returnString };
            ICloudStreamsLogger.coreLogger.error("0101.0071", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0071", params);
            // The caller's flow service catches this and turns it into status false with the
            // localized message, instead of failing the service.
            throw new IllegalArgumentException(msg.getMessage());
        }
        return returnString;
    }

    // A checkbox value of "on" counts as true.
    private static Boolean extractPipelineBoolean(IDataCursor inCursor, String inKey, boolean inValueRequired) {
        // A checkbox value of "on" does not parse as a boolean, so it is matched before
        // IDataUtil.getBoolean is asked.
        Object refreshTokenCheck = IDataUtil.get(inCursor, inKey);
        if (refreshTokenCheck != null && refreshTokenCheck.equals("on")) {
            return true;
        }
        return IDataUtil.getBoolean(inCursor, inKey);
    }

    /**
     * Evaluates the input String to determine if an exception needs to be thrown.
     *
     * @param inValue
     *            String to be evaluated, may be null.
     * @param inValueRequired
     *            flag indicating whether or not the field must contain data.
     * @return true if a value is required and the input is null or empty.
     */
    private static boolean needToExcept(String inValue, boolean inValueRequired) {
        return inValueRequired && CollectionUtils.eitherNullOrEmpty(inValue);
    }

    /**
     * Adds success/fail status to pipeline. If the alias is non-null, the alias details are added as well.
     *
     * @param inCursor
     *            cursor into which the fields will be added.
     * @param inAlias
     *            reference to the alias details to be added to the pipeline.
     * @param inStatus
     *            entire operation success/failure status (true = success, false = failure).
     * @param inErrMsg
     *            additional specifier for operational failure.
     */
    private static void lookupResponseIntoPipeline(IDataCursor inCursor, BaseOauthAccessDetails inAlias, boolean inStatus, String inErrMsg) {
        statusIntoPipeline(inCursor, inStatus, inErrMsg);
        aliasIntoData(inCursor, inAlias);
    }

    /**
     * Method will add the fields of the input alias, including the version specific ones for OAuth 1.0a or OAuth 2.0. Secret values are left blank, their handles are added.
     *
     * @param inCursor
     *            iData cursor onto which to put the data.
     * @param inDetails
     *            the details instance to put into the iData cursor; nothing is added if null.
     */
    private static void aliasIntoData(IDataCursor inCursor, BaseOauthAccessDetails inDetails) {
        // A null details argument adds nothing, so a failed lookup response carries only status
        // and errorMessage.
        if (inDetails != null) {

            IDataUtil.put(inCursor, LOOKUP_RESP_ALIAS_NAME_KEY, inDetails.getKey());
            IDataUtil.put(inCursor, LOOKUP_RESP_PROV_ID_KEY, inDetails.getProviderId());
            OauthVersion version = inDetails.getOauthVersion();
            IDataUtil.put(inCursor, LOOKUP_RESP_OAUTH_VERSION_KEY, version.toString());
            IDataUtil.put(inCursor, LOOKUP_RESP_CLIENT_ID_KEY, inDetails.getClientId());
            IDataUtil.put(inCursor, LOOKUP_RESP_CLIENT_SECRET_KEY, "");
            IDataUtil.put(inCursor, LOOKUP_RESP_CLIENT_SECRET_KEY_HANLDE, inDetails.getClientSecretHandle());
            IDataUtil.put(inCursor, LOOKUP_RESP_ACCESS_TOKEN_KEY, "");
            IDataUtil.put(inCursor, LOOKUP_RESP_ACCESS_TOKEN_KEY_HANDLE, inDetails.getAccessTokenHandle());
            // The version-specific fields follow the same rule as in aliasSummary2Data: V10a adds
            // the token secret handle, and every other version is cast to OAuth 2.0 details.
            if (version == OauthVersion.V10a) {
                OauthV10aAccessDetails v10Details = (OauthV10aAccessDetails) inDetails;
                IDataUtil.put(inCursor, LOOKUP_RESP_ACCESS_TOKEN_SECRET_KEY, "");
                IDataUtil.put(inCursor, LOOKUP_RESP_ACCESS_TOKEN_SECRET_KEY_HANDLE, v10Details.getAccessTokenSecretHandle());
            } else {
                OauthV20AccessDetails v20Details = (OauthV20AccessDetails) inDetails;
                IDataUtil.put(inCursor, LOOKUP_IS_REFRESH_ACCESS_TOKEN, v20Details.getIsRefreshAccessToken());
                IDataUtil.put(inCursor, LOOKUP_RESP_REFRESH_TOKEN_KEY, "");
                IDataUtil.put(inCursor, LOOKUP_RESP_REFRESH_TOKEN_KEY_HANDLE, v20Details.getRefreshTokenHandle());
                IDataUtil.put(inCursor, LOOKUP_RESP_REFRESH_URL_KEY, v20Details.getRefreshUrl());
                IDataUtil.put(inCursor, LOOKUP_RESP_INSTANCE_URL_KEY, v20Details.getInstanceUrl());
                IDataUtil.put(inCursor, LOOKUP_RESP_REFRESH_REQUEST_TYPE_KEY, v20Details.getRefreshUrlAccessType());
                IDataUtil.put(inCursor, LOOKUP_RESP_REFRESH_REQUEST_TYPE_CUSTOM_SERVICE, v20Details.getRefreshUrlAccessCustomService());
            }
        }
    }

    /**
     * Flow service to add a new alias. This is a catch-all for adding both OAuth 1.0a aliases and OAuth 2.0. An existing alias with the same name is replaced.
     *
     * This service will process the flow request according to the version specified in the oauthVersion field.
     *
     * @param pipeline
     *            input pipeline for the flow service.
     *
     *            Request Field specifications for OAuth 1.0a: aliasName (Required), oauthVersion (Required), providerId (Required), clientId (Required), clientSecret, accessToken
     *            (Required), accessTokenSecret (Required), origAliasName.
     *
     *            Request Field specifications for OAuth 2.0: aliasName (Required), oauthVersion (Required), providerId (Required), clientId (Required), clientSecret, accessToken
     *            (Required), instanceUrl, refreshTokenCheck, origAliasName.
     *
     *            Additional fields if refreshTokenCheck = true: refreshToken (Required), refreshUrl (Required), refreshAccessType (Required), refreshRequestTypeCustomService
     *            (Required if refreshAccessType = ESB).
     *
     *            Output Pipeline Fields: status : true/false, indicating whether service succeeded errorMessage : "" if status = true, a localized message if status = false
     */
    public static final void addAlias(IData pipeline) {
        IDataCursor csr = pipeline.getCursor();
        OauthVersion version = null;
        try {
            // The version is read before anything else so that the catch block can choose the
            // label "addV10aAlias" for a V10a request. A missing version leaves it null, and the
            // label becomes "addV20aAlias".
            version = extractVersion(csr);
            String aliasName = extractPipelineString(csr, ADD_REQ_ALIAS_NAME_KEY, true);
            UIUtils.validateCfgName(aliasName);
            // Required fields are checked before an existing alias is removed below.
            extractPipelineString(csr, ADD_REQ_PROV_ID_KEY, true);
            extractPipelineString(csr, ADD_REQ_CLIENT_ID_KEY, true);
            extractPipelineString(csr, ADD_REQ_ACCESS_TOKEN_KEY, true);
            if (version == OauthVersion.V10a) {
                extractPipelineString(csr, ADD_REQ_ACCESS_TOKEN_SECRET_KEY, true);
            } else if (version == OauthVersion.V20 && Boolean.TRUE.equals(extractPipelineBoolean(csr, IS_REFRESH_ACCESS_TOKEN, false))) {
                extractPipelineString(csr, ADD_REQ_REFRESH_TOKEN_KEY, true);
                requireRefreshFields(csr);
            }
            // An existing alias with the same name is removed here so that the version-specific
            // step below stores a fresh one in its place.
            BaseOauthAccessDetails details = getManager().lookupDetails(aliasName);
            if (details != null) {
                getManager().removeDetails(aliasName);
            }
            // OauthVersion.valueOf throws on an unrecognised string, and that is reported through
            // the catch. The default branch only handles OauthVersion constants other than V10a
            // and V20.
            switch (version) {
                case V10a:
                    v10aAliasFromData(csr);
                    statusIntoPipeline(csr, true, "");
                    break;

                case V20:
                    v20AliasFromData(csr);
                    statusIntoPipeline(csr, true, "");
                    break;

                default:
                    ICloudStreamsLogger.coreLogger.error("0101.0087", new Object[] {});
                    String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0087").getMessage();
                    statusIntoPipeline(csr, false, msg);
                    break;
            }
        } catch (Exception e) {
            String exceptionAlias;
            if (OauthVersion.V10a.equals(version)) {
                exceptionAlias = "addV10aAlias";
            } else {
                exceptionAlias = "addV20aAlias";
            }
            Object[] params = { exceptionAlias, e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(csr, false, msg);
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    private static String extractOldAliasName(IDataCursor inCursor) {
        return extractPipelineString(inCursor, ADD_REQ_OLD_ALIAS_NAME_KEY, false);
    }

    private static OauthVersion extractVersion(IDataCursor inCursor) {
        String versionString = extractPipelineString(inCursor, ADD_REQ_OAUTH_VERSION_KEY, true);
        return OauthVersion.valueOf(versionString);

    }

    /**
     * Flow service to add a new OAuth 1.0a alias.
     *
     * @param pipeline
     *            input pipeline for the flow service.
     *
     *            Request Field specifications: aliasName (Required), providerId (Required), clientId (Required), clientSecret, accessToken (Required), accessTokenSecret (Required),
     *            origAliasName.
     *
     *            Output Pipeline Fields: status : true/false, indicating whether service succeeded errorMessage : "" if status = true, a localized message if status = false
     */
    public static final void addV10aAlias(IData pipeline) {
        IDataCursor csr = pipeline.getCursor();
        try {
            v10aAliasFromData(csr);
            statusIntoPipeline(csr, true, "");
        } catch (Exception e) {
            Object[] params = { "addV10aAlias", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(csr, false, msg);
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    /**
     * Method extracts an OAuth V10a details objects from the input cursor and adds it to the storage mechanism. If the alias was renamed, the old alias is removed first. Missing
     * required fields cause an IllegalArgumentException.
     *
     * @param inCursor
     *            cursor containing the input objects.
     */
    private static void v10aAliasFromData(IDataCursor inCursor) throws ServiceException {
        // All fields, required ones included, are read before any removal. A missing required
        // field throws IllegalArgumentException while the stored aliases are still unchanged.
        String aliasName = extractPipelineString(inCursor, ADD_REQ_ALIAS_NAME_KEY, true);
        String providerId = extractPipelineString(inCursor, ADD_REQ_PROV_ID_KEY, true);
        String clientId = extractPipelineString(inCursor, ADD_REQ_CLIENT_ID_KEY, true);
        String clientSecret = extractPipelineString(inCursor, ADD_REQ_CLIENT_SECRET_KEY, false);
        String accessToken = extractPipelineString(inCursor, ADD_REQ_ACCESS_TOKEN_KEY, true);
        String accessTokenSecret = extractPipelineString(inCursor, ADD_REQ_ACCESS_TOKEN_SECRET_KEY, true);
        String oldAliasName = extractOldAliasName(inCursor);

        // On a rename the old alias is removed before the new one is stored. A null result means
        // no alias existed under the old name, and it is only logged at info level.
        if (aliasNameChanged(oldAliasName, aliasName)) {
            BaseOauthAccessDetails result = getManager().removeDetails(oldAliasName);
            if (result == null) {
                Object[] params = { OauthVersion.V10a.toString(), oldAliasName, aliasName };
                ICloudStreamsLogger.coreLogger.info("0101.0098", params);
            }
        }

        getManager().newV10aAccessDetails(aliasName, providerId, clientId, clientSecret, accessToken, accessTokenSecret);
    }

    /**
     * Flow service to add a new OAuth 2.0 alias.
     *
     * @param pipeline
     *            input pipeline for the flow service.
     *
     *            Request Field specifications : aliasName (Required), providerId (Required), clientId (Required), clientSecret, accessToken (Required), instanceUrl,
     *            refreshTokenCheck, origAliasName. If refreshTokenCheck = true: refreshToken (Required), refreshUrl (Required), refreshAccessType (Required),
     *            refreshRequestTypeCustomService (Required if refreshAccessType = ESB).
     *
     *            Output Pipeline Fields: status : true/false, indicating whether service succeeded errorMessage : "" if status = true, a localized message if status = false
     */
    public static final void addV20Alias(IData pipeline) {
        IDataCursor csr = pipeline.getCursor();
        try {
            v20AliasFromData(csr);
            statusIntoPipeline(csr, true, "");
        } catch (Exception e) {
            Object[] params = { "addV20Alias", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(csr, false, msg);
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    /**
     * Method extracts an OAuth V20 details objects from the input cursor and adds it to the storage mechanism. If the alias was renamed, the old alias is removed first. Missing
     * required fields cause an IllegalArgumentException.
     *
     * @param inCursor
     *            cursor wrapper for the input objects.
     */
    private static void v20AliasFromData(IDataCursor inCursor) throws ServiceException {
        // Fields common to both grant styles are validated before the rename removal below.
        String aliasName = extractPipelineString(inCursor, ADD_REQ_ALIAS_NAME_KEY, true);
        String providerId = extractPipelineString(inCursor, ADD_REQ_PROV_ID_KEY, true);
        String clientId = extractPipelineString(inCursor, ADD_REQ_CLIENT_ID_KEY, true);
        String clientSecret = extractPipelineString(inCursor, ADD_REQ_CLIENT_SECRET_KEY, false);
        String accessToken = extractPipelineString(inCursor, ADD_REQ_ACCESS_TOKEN_KEY, true);
        String instanceUrl = extractPipelineString(inCursor, ADD_REQ_INSTANCE_URL_KEY, false);
        boolean isRefreshAccessToken = extractPipelineBoolean(inCursor, IS_REFRESH_ACCESS_TOKEN, false);
        String oldAliasName = extractOldAliasName(inCursor);

        if (aliasNameChanged(oldAliasName, aliasName)) {
            BaseOauthAccessDetails result = getManager().removeDetails(oldAliasName);
            if (result == null) {
                Object[] params = { OauthVersion.V20.toString(), oldAliasName, aliasName };
                ICloudStreamsLogger.coreLogger.info("0101.0098", params);
            }
        }

        // Refresh fields are read and required only when refreshTokenCheck is set. Otherwise the
        // shorter newV20AccessDetails overload stores the alias without them.
        if (isRefreshAccessToken) {
            String refreshToken = extractPipelineString(inCursor, ADD_REQ_REFRESH_TOKEN_KEY, true);
            String refreshUrl = extractPipelineString(inCursor, ADD_REQ_REFRESH_URL_KEY, true);
            String refreshAccessType = extractPipelineString(inCursor, ADD_REQ_REFRESH_REQUEST_TYPE_KEY, true);
            String refreshAccessCustomService = null;
            // The custom service is required only when the type matches the ESB constant name
            // exactly, since String.equals is case-sensitive. refreshAccessType cannot be null
            // here because it was read as required.
            if (refreshAccessType.equals(OAuthTokenRefreshRequestTypes.ESB.name())) {
                refreshAccessCustomService = extractPipelineString(inCursor, ADD_REQ_REFRESH_REQUEST_TYPE_CUSTOM_SERVICE, true);
            }
            getManager().newV20AccessDetails(aliasName, providerId, clientId, clientSecret, accessToken, isRefreshAccessToken, refreshToken, refreshUrl, refreshAccessType,
                    refreshAccessCustomService, instanceUrl);
        } else {
            getManager().newV20AccessDetails(aliasName, providerId, clientId, clientSecret, accessToken, instanceUrl);
        }
    }

    /**
     * Requires the refresh URL and request type, plus the custom service when the type is ESB.
     */
    private static void requireRefreshFields(IDataCursor inCursor) {
        extractPipelineString(inCursor, ADD_REQ_REFRESH_URL_KEY, true);
        String refreshAccessType = extractPipelineString(inCursor, ADD_REQ_REFRESH_REQUEST_TYPE_KEY, true);
        if (refreshAccessType.equals(OAuthTokenRefreshRequestTypes.ESB.name())) {
            extractPipelineString(inCursor, ADD_REQ_REFRESH_REQUEST_TYPE_CUSTOM_SERVICE, true);
        }
    }

    /**
     * Returns whether the alias was renamed: the old name must be filled in and differ from the new name.
     */
    private static boolean aliasNameChanged(String inOldAliasName, String inNewAliasName) {
        // A null or empty old name counts as "not renamed". The comparison is case-sensitive, so
        // "Alias" and "alias" count as a rename.
        return CollectionUtils.neitherNullNorEmpty(inOldAliasName) && !inOldAliasName.equals(inNewAliasName);
    }

    /**
     * This flow service attempts to delete the alias specified in the supplied aliasName field from the storage facility.
     *
     * Pipeline Input Fields: aliasName : The name of the alias to be removed (Required).
     *
     * Pipeline Output Fields: status : true/false, indicating whether service succeeded errorMessage : "" if status = true, a localized message if status = false
     *
     * @param pipeline
     *            input pipeline from the flow service caller, containing the aliasName field.
     *
     */
    public static final void deleteDetails(IData pipeline) {

        IDataCursor csr = pipeline.getCursor();
        try {
            // The name is required, so an empty aliasName fails with message 0101.0071 before the
            // manager is called.
            String inAliasName = extractPipelineString(csr, DELETE_REQ_ALIAS_NAME_KEY, true);
            BaseOauthAccessDetails result = getManager().removeDetails(inAliasName);
            // A null result means nothing was stored under that name. This is reported as status
            // false with message 0101.0074.
            if (result == null) {
                Object[] params = { inAliasName };
                ICloudStreamsLogger.coreLogger.error("0101.0074", params);
                LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0074", params);
                statusIntoPipeline(csr, false, msg.getMessage());
            } else {
                statusIntoPipeline(csr, true, "");
            }
        } catch (Exception e) {
            Object[] params = { "deleteDetails", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            LocalizedMessage msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params);
            statusIntoPipeline(csr, false, msg.getMessage());
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    /**
     * This flow service updates an existing alias. The alias is looked up by origAliasName if it was renamed, otherwise by aliasName. Secret values not listed in the passwordChange
     * field are kept from the existing alias.
     *
     * Pipeline Output Fields: status : true/false, indicating whether service succeeded errorMessage : "" if status = true, a localized message if status = false
     *
     * @param pipeline
     *            input pipeline from the flow service caller.
     *
     */
    public static void updateAlias(IData pipeline) {

        // The version and alias name are checked first. A missing or unknown version, or a name
        // rejected by validateCfgName, is reported through the catch before any stored alias is
        // touched.
        IDataCursor csr = pipeline.getCursor();
        OauthVersion version = null;
        try {
            version = extractVersion(csr);
            String aliasName = extractPipelineString(csr, ADD_REQ_ALIAS_NAME_KEY, true);
            UIUtils.validateCfgName(aliasName);
            // With a non-empty origAliasName that differs from aliasName, the alias is found under
            // its old name. Otherwise it is found under aliasName.
            String oldAliasName = extractOldAliasName(csr);
            BaseOauthAccessDetails details;
            if (aliasNameChanged(oldAliasName, aliasName)) {
                details = getManager().lookupDetails(oldAliasName);
            } else {
                details = getManager().lookupDetails(aliasName);
            }
            if (details != null) {
                updateAlias(pipeline, details, version);
            } else {
                String lookupName = aliasNameChanged(oldAliasName, aliasName) ? oldAliasName : aliasName;
                String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0083", new Object[] { lookupName }).getMessage();
                statusIntoPipeline(csr, false, msg);
            }
        } catch (Exception e) {
            Object[] params = { "updateAlias", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(csr, false, msg);
        } finally {
            if (csr != null) {
                csr.destroy();
            }
        }
    }

    /**
     * Rebuilds an alias from the pipeline while keeping stored secrets the caller did not resend.
     * Each secret is taken from the pipeline only when its field name is listed in passwordChange.
     * Otherwise it is filled from the stored details before those details are removed and the
     * alias is stored again under the requested version.
     */
    private static void updateAlias(IData pipeline, BaseOauthAccessDetails details, OauthVersion version) {
        IDataCursor cursor = pipeline.getCursor();
        try {
        String pwdFields = extractPipelineString(cursor, PASSWORD_CHANGE_FIELD, false);
        String accessToken = null;
        String clientSecret = null;
        String accessTokenSecret = null;
        String refreshToken = null;

        // passwordChange is a comma-separated list of secret field names. For
        // "clientSecret,refreshToken" the client secret and refresh token are read from the
        // pipeline, while the access token keeps its stored value. Names not matched by the switch
        // are ignored.
        if (CollectionUtils.neitherNullNorEmpty(pwdFields)) {
            String[] fields = pwdFields.split(",");
            for (String field : fields) {
                if (!field.isEmpty()) { // a string like "accessTokenSecret," splits into "accessTokenSecret" and ""
                    switch (field) {
                        case ADD_REQ_ACCESS_TOKEN_KEY:
                            accessToken = extractPipelineString(cursor, ADD_REQ_ACCESS_TOKEN_KEY, false);
                            break;
                        case ADD_REQ_CLIENT_SECRET_KEY:
                            clientSecret = extractPipelineString(cursor, ADD_REQ_CLIENT_SECRET_KEY, false);
                            break;
                        case ADD_REQ_ACCESS_TOKEN_SECRET_KEY:
                            accessTokenSecret = extractPipelineString(cursor, ADD_REQ_ACCESS_TOKEN_SECRET_KEY, false);
                            break;

                        case ADD_REQ_REFRESH_TOKEN_KEY:
                            refreshToken = extractPipelineString(cursor, ADD_REQ_REFRESH_TOKEN_KEY, false);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // A listed field that is absent from the pipeline is still null here, so it falls back to
        // the stored value as if it were unlisted. A listed field sent as "" is not null and
        // replaces the stored secret with an empty string.
        if (accessToken == null) {
            accessToken = details.getAccessToken();
        }
        if (clientSecret == null) {
            clientSecret = details.getClientSecret();
        }
        OauthV20AccessDetails v20Details = null;
        OauthV10aAccessDetails v10aDetails = null;
        // The fallbacks follow the version of the stored alias, not the requested one. When a V10a
        // alias is updated to V20, refreshToken stays null unless it was listed. When a V20 alias
        // is updated to V10a, accessTokenSecret stays null unless it was listed.
        if (details.getOauthVersion().equals(OauthVersion.V20)) {
            v20Details = (OauthV20AccessDetails) details;
            if (refreshToken == null) {
                refreshToken = v20Details.getRefreshToken();
            }
        } else if (details.getOauthVersion().equals(OauthVersion.V10a)) {
            v10aDetails = (OauthV10aAccessDetails) details;
            if (accessTokenSecret == null) {
                accessTokenSecret = v10aDetails.getAccessTokenSecret();
            }
        }
        // The fields the new version requires are checked before the stored alias is removed.
        extractPipelineString(cursor, ADD_REQ_PROV_ID_KEY, true);
        extractPipelineString(cursor, ADD_REQ_CLIENT_ID_KEY, true);
        if (version == OauthVersion.V10a && !CollectionUtils.neitherNullNorEmpty(accessTokenSecret)) {
            throw new IllegalArgumentException(ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0072", new Object[] { ADD_REQ_ACCESS_TOKEN_SECRET_KEY }).getMessage());
        }
        if (version == OauthVersion.V20 && Boolean.TRUE.equals(extractPipelineBoolean(cursor, IS_REFRESH_ACCESS_TOKEN, false))) {
            requireRefreshFields(cursor);
            if (refreshToken == null) {
                throw new IllegalArgumentException(ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0072", new Object[] { "refreshToken" }).getMessage());
            }
        }
        // Removes by the stored key, which is the old name when the alias is renamed. The new name
        // is stored afterwards, so the old entry does not remain. A null result only means nothing
        // was stored under that key, and it is logged at info level.
        BaseOauthAccessDetails result = getManager().removeDetails(details.getKey());
        if (result == null) {
            Object[] params = { details.getOauthVersion().toString(), details.getKey(), details.getKey() };
            ICloudStreamsLogger.coreLogger.info("0101.0098", params);
        }
        // The switch uses the version from the pipeline, so an update can change an alias between
        // OAuth 1.0a and 2.0.
        switch (version) {
            case V10a:
                updateOauthV10a(accessToken, clientSecret, accessTokenSecret, cursor);
                break;
            case V20:
                updateOauthV20(accessToken, clientSecret, refreshToken, cursor);
                break;
            default:
                ICloudStreamsLogger.coreLogger.error("0101.0087", new Object[] {});
                String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0087").getMessage();
                statusIntoPipeline(cursor, false, msg);
                break;
        }
        } finally {
            cursor.destroy();
        }
    }

    /**
     * aliasName, providerId and clientId are read outside the try. A missing one throws out of
     * this method and is reported by the public updateAlias under "updateAlias".
     */
    private static void updateOauthV20(String accessToken, String clientSecret, String refreshToken, IDataCursor cursor) {
        String aliasName = extractPipelineString(cursor, ADD_REQ_ALIAS_NAME_KEY, true);
        String providerId = extractPipelineString(cursor, ADD_REQ_PROV_ID_KEY, true);
        String clientId = extractPipelineString(cursor, ADD_REQ_CLIENT_ID_KEY, true);
        String instanceUrl = extractPipelineString(cursor, ADD_REQ_INSTANCE_URL_KEY, false);
        boolean isRefreshAccessToken = extractPipelineBoolean(cursor, IS_REFRESH_ACCESS_TOKEN, false);
        try {
            if (isRefreshAccessToken) {
                String refreshUrl = extractPipelineString(cursor, ADD_REQ_REFRESH_URL_KEY, true);
                String refreshAccessType = extractPipelineString(cursor, ADD_REQ_REFRESH_REQUEST_TYPE_KEY, true);
                String refreshAccessCustomService = null;
                if (refreshAccessType.equals(OAuthTokenRefreshRequestTypes.ESB.name())) {
                    refreshAccessCustomService = extractPipelineString(cursor, ADD_REQ_REFRESH_REQUEST_TYPE_CUSTOM_SERVICE, true);
                }
                // A refresh-enabled alias needs a refresh token, either sent through
                // passwordChange or kept from a stored V20 alias. Without one, status false is
                // reported with message 0101.0072 and nothing is stored.
                if (refreshToken == null) {
                    String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0072", new Object[] { "refreshToken" }).getMessage();
                    statusIntoPipeline(cursor, false, msg);
                    return;
                }
                getManager().newV20AccessDetails(aliasName, providerId, clientId, clientSecret, accessToken, isRefreshAccessToken, refreshToken, refreshUrl, refreshAccessType,
                        refreshAccessCustomService, instanceUrl);
            } else {
                getManager().newV20AccessDetails(aliasName, providerId, clientId, clientSecret, accessToken, instanceUrl);
            }
            statusIntoPipeline(cursor, true, "");
        } catch (Exception e) {
            Object[] params = { "updateV20Alias", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(cursor, false, msg);
        }
    }

    /**
     * Updates only reach here after the stored alias was removed. The access token secret must be
     * non-empty, whether it was sent or kept from a stored V10a alias. Otherwise the update is
     * rejected before the stored alias is removed.
     */
    private static void updateOauthV10a(String accessToken, String clientSecret, String accessTokenSecret, IDataCursor cursor) {
        try {
            if (!CollectionUtils.neitherNullNorEmpty(accessTokenSecret)) {
                String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0072", new Object[] { ADD_REQ_ACCESS_TOKEN_SECRET_KEY }).getMessage();
                throw new Exception(msg);
            }
            String aliasName = extractPipelineString(cursor, ADD_REQ_ALIAS_NAME_KEY, true);
            String providerId = extractPipelineString(cursor, ADD_REQ_PROV_ID_KEY, true);
            String clientId = extractPipelineString(cursor, ADD_REQ_CLIENT_ID_KEY, true);
            getManager().newV10aAccessDetails(aliasName, providerId, clientId, clientSecret, accessToken, accessTokenSecret);
            statusIntoPipeline(cursor, true, "");
        } catch (Exception e) {
            Object[] params = { "updateV10aAlias", e.getClass().getName(), e.getMessage() };
            ICloudStreamsLogger.coreLogger.error("0101.0070", params);
            String msg = ICloudStreamsLogger.CORE_LOG_RES.newMessage("0101.0070", params).getMessage();
            statusIntoPipeline(cursor, false, msg);
        }
    }
}
