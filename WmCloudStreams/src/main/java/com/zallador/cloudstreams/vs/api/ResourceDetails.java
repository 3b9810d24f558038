/*
 * Describes how one service resource is called and how its messages are typed: HTTP method, path,
 * request metadata, response metadata per ResponseCodeRange, plain parameters and multi-valued
 * query parameters. Response metadata sits in two maps, one read for builder types, exclude-root
 * flags and names, the other for formatter types; addResponseMetadata puts one shared entry in
 * both, while the deprecated setters touch one map each. Lookups by method and status code take
 * the first matching range in HashMap iteration order. Subclasses supply only the resource type.
 */
package com.zallador.cloudstreams.vs.api;

import com.zallador.cloudstreams.axis2.idata.IDataConstants;
import com.zallador.cloudstreams.client.common.RESTSignatureStyleEnum;
import com.zallador.cloudstreams.conn.api.IMethod;
import com.zallador.pg.axis2.MessageTypeFinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class ResourceDetails implements MessageTypeFinder
{
    /**
     * Catch-all key for the deprecated single-value setters: a null method, so any method matches,
     * and codes 1 to 999.
     */
    private static final ResponseCodeRange all_responses = new ResponseCodeRange(null,"1-999");

    /**
     * One value per key; addParameter on an existing key replaces the value.
     */
    private Map<String, String> parameters = null;
    // query string parameters, each name may carry several values
    private Map<String, List<String>> queryStringParams = null;

    /**
     * Field initializers, including those below that set these maps to null, run before this body,
     * so the maps created here are the ones kept. The LinkedHashMap keeps query names in
     * first-insertion order.
     */
    public ResourceDetails() {
        responseBuilderTypes = new HashMap<ResponseCodeRange, Metadata>();
        responseMessageFormatterTypes = new HashMap<ResponseCodeRange, Metadata>();
        parameters = new HashMap<String, String>();
        queryStringParams = new LinkedHashMap<String, List<String>>();
    }

    /**
     * Stays POST until setMethod is called.
     */
    protected IMethod method = HttpMethods.POST;
    protected String path = null;
    private Metadata requestMetadata = null;
    private Map<ResponseCodeRange, Metadata> responseBuilderTypes = null;
    private Map<ResponseCodeRange, Metadata> responseMessageFormatterTypes = null;
    private RESTSignatureStyleEnum restSignatureStyle;

    public RESTSignatureStyleEnum getRestSignatureStyle() {
		return restSignatureStyle;
	}

	public void setRestSignatureStyle(RESTSignatureStyleEnum restSignatureStyle) {
		this.restSignatureStyle = restSignatureStyle;
	}

	public IMethod getMethod()
    {
        return method;
    }

    public void setMethod(IMethod method)
    {
        this.method = method;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getRequestBuilderType() {
        return (requestMetadata != null) ? requestMetadata.getBuilderType() : null;
    }

    /**
     * Without request metadata this goes through setRequestMetadata, which defaults an empty
     * builder type; with metadata present the value is stored as given, even if empty.
     */
    @Deprecated
    public void setRequestBuilderType(String builderType) {
        if(requestMetadata != null) requestMetadata.setBuilderType(builderType);
        else setRequestMetadata(null, builderType, null, false);
    }

    public String getRequestMessageFormatterType() {
        return (requestMetadata != null) ? requestMetadata.getMessageFormatterType() : null;
    }

    /**
     * Replaces any earlier request metadata whole. An empty builder type becomes the IData object
     * content type; the formatter type gets no default, so getRequestMessageFormatterType may
     * return null.
     */
    public void setRequestMetadata(String name, String builderType,
            String formatterType, boolean excludeRoot) {
        Metadata metadata = new Metadata(name, excludeRoot);
        metadata.setBuilderType(StringUtils.isEmpty(builderType) ? IDataConstants.IDATA_OBJECT_CONTENT_TYPE : builderType);
        metadata.setMessageFormatterType(formatterType);
        this.requestMetadata = metadata;
    }

    @Deprecated
    public void setRequestMessageFormatterType(String messageFormatterType) {
        if(requestMetadata != null) requestMetadata.setMessageFormatterType(messageFormatterType);
        else setRequestMetadata(null, null, messageFormatterType, false);
    }

    @Deprecated
    public String getResponseBuilderType() {
        return getResponseBuilderType(null);
    }

    protected Map<ResponseCodeRange, Metadata> getResponseBuilderTypes() {
        return responseBuilderTypes;
    }

    /**
     * A given range is found by equal expression text, not equal codes, so "200-201" misses an
     * entry stored under "200,201". A null range takes the first entry in iteration order, which
     * is fixed only when one entry exists; an empty map gives null.
     */
    public String getResponseBuilderType(final ResponseCodeRange rcr) {
        String type = null;

        if (rcr != null) {
            Metadata metadata = responseBuilderTypes.get(rcr);
            type = (metadata != null) ? metadata.getBuilderType() : null;
        } else {
            for(Metadata metadata : getResponseBuilderTypes().values()) {
                type = metadata.getBuilderType();
                break;
            }
        }

        return type;
    }

    @Deprecated
    public void setResponseBuilderType(String builderType)
    {
        // Replaces the whole builder map with a single catch-all entry, dropping earlier names and
        // exclude-root flags; the formatter map is untouched.
        responseBuilderTypes = new HashMap<ResponseCodeRange, Metadata>();
        Metadata metadata = new Metadata(null);
        metadata.setBuilderType(builderType);
        responseBuilderTypes.put(all_responses, metadata);
    }

    @Deprecated
    public void setResponseBuilderType(ResponseCodeRange rcr, String builderType)
    {
        // An existing entry is updated in place, keeping its name and exclude-root flag.
        Metadata metadata = responseBuilderTypes.get(rcr);

        if(metadata == null) {
            metadata = new Metadata(null);
        }
        metadata.setBuilderType(builderType);

        responseBuilderTypes.put(rcr, metadata);
    }

    /**
     * Goes into the builder map, which also backs isExcludeRootInResponse and
     * getResponseResourceName, and into the formatter map. An existing entry for an equal range is
     * replaced.
     */
    public void addResponseMetadata(ResponseCodeRange rcr, String name,
            String messageFormatterType, String builderType, boolean excludeRoot)
    {
        Metadata metadata = new Metadata(name, excludeRoot);
        metadata.setBuilderType(builderType);
        metadata.setMessageFormatterType(messageFormatterType);
        responseBuilderTypes.put(rcr, metadata);
        // Both maps hold the same instance, so a later in-place update through one map's setter is
        // seen through the other.
        responseMessageFormatterTypes.put(rcr, metadata);
    }

    @Deprecated
    public String getResponseMessageFormatterType()
    {
        return getResponseMessageFormatterType(null);
    }

    /**
     * Never returns null or empty: a missing entry, an empty map or an empty formatter type all
     * give the IData object content type.
     */
    public String getResponseMessageFormatterType(final ResponseCodeRange responseCodeRange)
    {
        String type = IDataConstants.IDATA_OBJECT_CONTENT_TYPE;

        if (responseCodeRange != null) {
            Metadata metadata = getResponseMessageFormatterTypes().get(responseCodeRange);
            if (metadata != null) {type = metadata.getMessageFormatterType();}
        } else {
            for(Metadata metadata : getResponseMessageFormatterTypes().values()) {
                type = metadata.getMessageFormatterType();
                break;
            }
        }

        if(StringUtils.isEmpty(type)) type = IDataConstants.IDATA_OBJECT_CONTENT_TYPE;

        return type;

    }

    protected Map<ResponseCodeRange, Metadata> getResponseMessageFormatterTypes() {
        return responseMessageFormatterTypes;
    }

    @Deprecated
    public void setResponseMessageFormatterType(String messageFormatterType)
    {
        // Leaves only the catch-all entry in the formatter map; builder entries are untouched.
        responseMessageFormatterTypes = new HashMap<ResponseCodeRange, Metadata>();
        Metadata metadata = new Metadata(null);
        metadata.setMessageFormatterType(messageFormatterType);
        responseMessageFormatterTypes.put(all_responses, metadata);
    }

    @Deprecated
    public void setResponseMessageFormatterType(ResponseCodeRange rcr, String formatterType)
    {
        Metadata metadata = responseMessageFormatterTypes.get(rcr);

        if(metadata == null) {
            metadata = new Metadata(null);
        }
        metadata.setMessageFormatterType(formatterType);

        responseMessageFormatterTypes.put(rcr, metadata);
    }

    public abstract ResourceType getResourceType();

    public String getBuilderType(final String httpMethod, final int statusCode) {
        String builderType = null;

        Iterator<ResponseCodeRange> rcrIt = getResponseBuilderTypes().keySet().iterator();
        ResponseCodeRange rcr = null;
        while(rcrIt.hasNext()) {
            rcr = rcrIt.next();
            if(rcr.isCodeInRange(HttpMethods.valueOf(httpMethod), statusCode)) {
                Metadata metadata = getResponseBuilderTypes().get(rcr);
                if(metadata != null) builderType = metadata.getBuilderType();
                break;
            }
        }

        return builderType;
    }

    /**
     * Same scan over the formatter map, but no match or an empty type gives the IData object
     * content type.
     */
    public String getMessageFormatterType(final String httpMethod, final int statusCode) {
        String formatterType = null;

        Iterator<ResponseCodeRange> rcrIt = getResponseMessageFormatterTypes().keySet().iterator();
        ResponseCodeRange rcr = null;
        while(rcrIt.hasNext()) {
            rcr = rcrIt.next();
            if(rcr.isCodeInRange(HttpMethods.valueOf(httpMethod), statusCode)) {
                Metadata metadata = getResponseMessageFormatterTypes().get(rcr);
                if(metadata != null) formatterType = metadata.getMessageFormatterType();
                break;
            }
        }

        if(StringUtils.isEmpty(formatterType)) formatterType = IDataConstants.IDATA_OBJECT_CONTENT_TYPE;

        return formatterType;
    }

    /**
     * Read-only view, so later additions and removals show through it.
     */
    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }
    public Map<String, List<String>> getQueryStringParameters(){
        return Collections.unmodifiableMap(queryStringParams);
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * Values accumulate per name: adding a=1, b=2, then a=3 gives {a=[1, 3], b=[2]}.
     */
    public void addQueryParameter(String name, String value) {
        List<String> paramList = queryStringParams.get(name);
        if (paramList == null) {
            paramList = new LinkedList<String>();
            queryStringParams.put(name, paramList);
        }
        paramList.add(value);
    }

    public void removeParameter(String key) {
        parameters.remove(key);
    }

    /**
     * Metadata for the request or for one response range; the setters are package-private, so only
     * code in this package changes an entry after creation.
     */
    static class Metadata {
        private int code;
        private String name;
        private boolean excludeRoot;
        private String builderType;
        private String messageFormatterType;

        public Metadata(String name) {
            this(name, false);
        }

        public Metadata(String name, boolean excludeRoot) {
            this.name = name;
            this.excludeRoot = excludeRoot;
        }

        public int getCode() {
            return code;
        }

        void setCode(final int code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        void setName(final String name) {
            this.name = name;
        }

        public boolean isExcludeRoot() {
            return excludeRoot;
        }

        void setExcludeRoot(final boolean excludeRoot) {
            this.excludeRoot = excludeRoot;
        }

        public String getBuilderType() {
            return builderType;
        }

        void setBuilderType(final String builderType) {
            this.builderType = builderType;
        }

        public String getMessageFormatterType() {
            return messageFormatterType;
        }

        void setMessageFormatterType(final String messageFormatterType) {
            this.messageFormatterType = messageFormatterType;
        }
    }

    public boolean isExcludeRootInRequest() {
        // False when no request metadata has been set.
        return (requestMetadata != null) ? requestMetadata.excludeRoot : false;
    }

    /**
     * Reads the builder map only. Each range is tested against its own method, so only the code
     * decides; the first match in iteration order wins, and no match gives false.
     */
    public boolean isExcludeRootInResponse(final int responseCode) {
        Map<ResponseCodeRange, Metadata> responseCodeRangeMetadataMap = getResponseBuilderTypes();
        for(ResponseCodeRange eachRange : responseCodeRangeMetadataMap.keySet()) {
            if(eachRange.isCodeInRange(eachRange.getMethod(), responseCode)) {
                return responseCodeRangeMetadataMap.get(eachRange).isExcludeRoot();
            }
        }

        return false;
    }

    /**
     * Same scan as isExcludeRootInResponse, giving the matching entry's name, null for entries
     * created by the deprecated setters, or null when nothing matches.
     */
    public String getResponseResourceName(final int responseCode) {
        Map<ResponseCodeRange, Metadata> responseCodeRangeMetadataMap = getResponseBuilderTypes();
        for(ResponseCodeRange eachRange : responseCodeRangeMetadataMap.keySet()) {
            if(eachRange.isCodeInRange(eachRange.getMethod(), responseCode)) {
                return responseCodeRangeMetadataMap.get(eachRange).getName();
            }
        }

        return null;
    }
}
