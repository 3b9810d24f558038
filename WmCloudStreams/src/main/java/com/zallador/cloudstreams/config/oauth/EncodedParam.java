package com.zallador.cloudstreams.config.oauth;

import org.scribe.utils.OAuthEncoder;

/**
 * Utility class for performing string manipulation operations related to Oauth signature
 * creation (Oauth 1). Instances of this class preserve both the unencoded & encoded versions of query-string and request
 * body parameter values.
 *
 */
public class EncodedParam implements Comparable {

    private String key = null;
    private String value = null;
    private String encodedKey = null;
    private String encodedValue = null;
    /**
     * True means key and value arrive already encoded and are kept unchanged.
     */
    boolean queryParam = false;

    public EncodedParam(String key, String value) {
        this(key, value, false);
    }

    /**
     * Null key or value is rejected up front so both encoded forms are always set.
     */
    public EncodedParam(String key, String value, boolean isQueryParam) {
        if (key == null) throw new IllegalArgumentException("key can't be null");
        if (value == null) throw new IllegalArgumentException("value can't be null");

        this.key = key;
        this.value = value;

        // Query-string values are taken as already encoded; other values are encoded once here, so
        // encoding them again elsewhere would double-escape.
        if (isQueryParam) {
            this.encodedKey = key;
            this.encodedValue = value;
        } else {
            this.encodedKey = EncodedParam.encode(key);
            this.encodedValue = EncodedParam.encode(value);
        }

        this.queryParam = isQueryParam;
    }

    public String getEncodedKey() {
        return encodedKey;
    }

    public String getEncodedValue() {
        return encodedValue;
    }

    public String getKey() {
        return key;
    }

    public boolean isQueryParam() {
        return queryParam;
    }

    public String getValue() {
        return value;
    }

    /**
     * Encodes the string using the OAuth encoding rules.
     *
     * @param str the string to encode
     * @return the encoded string
     */
    public static String encode(String str) {
        return OAuthEncoder.encode(str);
    }

    /**
     * Orders by the unencoded key only. In a TreeSet two params with the same key count as one, so
     * a second value for that key is not added.
     */
    @Override
    public int compareTo(Object o) {
        int cmp = 0;
        String k = null;
        if (o instanceof EncodedParam) {
            k = ((EncodedParam) o).getKey();
            cmp = key.compareTo(k);
        }
        return cmp;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EncodedParam");
        sb.append("{key='").append(key).append('\'');
        sb.append(", value='").append(value).append('\'');
        sb.append(", encodedKey='").append(encodedKey).append('\'');
        sb.append(", encodedValue='").append(encodedValue).append('\'');
        sb.append(", queryParam=").append(queryParam);
        sb.append('}');
        return sb.toString();
    }
}
