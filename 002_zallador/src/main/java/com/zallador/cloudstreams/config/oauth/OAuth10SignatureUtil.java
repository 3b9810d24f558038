package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Creates OAuth 1.0 HMAC-SHA1 request signatures.
 */
public class OAuth10SignatureUtil {

    private static final String HMAC_SHA1="HmacSHA1";
    private static final String UTF8="UTF-8";

    /**
     * The signing key is the UTF-8 bytes of signingKey. HMAC-SHA1 yields 20 bytes, which Base64
     * turns into a 28-character signature.
     */
    public static String createSignature(String httpMethod, String baseRequestUrl, TreeSet<EncodedParam> params, String signingKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

        Base64 b64 = new Base64();
        SecretKeySpec key = new SecretKeySpec(signingKey.getBytes(UTF8), HMAC_SHA1);
        // get instance for encoding
        Mac mac = Mac.getInstance(HMAC_SHA1);
        // initialize mac with the secret value
        mac.init(key);

        // create a parameter string from all parameters except the signature
        String paramString = buildParameterString(params);

        // build the signature base string
        String baseString = buildSignatureBaseString(httpMethod, baseRequestUrl, paramString);

        if (ICloudStreamsLogger.coreLogger.isTraceEnabled()){
            ICloudStreamsLogger.coreLogger.trace("0101.0302", new Object[]{baseString});
        }
        // hash the signature base string
        byte[] bytes = mac.doFinal(baseString.getBytes(UTF8));

        if (ICloudStreamsLogger.coreLogger.isTraceEnabled()){
            // Traces the raw digest bytes decoded as text, only when trace is enabled.
            ICloudStreamsLogger.coreLogger.trace("0101.0303", new Object[]{new String(bytes)});
        }

        String signature = new String(b64.encode(bytes), UTF8);

        if (ICloudStreamsLogger.coreLogger.isTraceEnabled()){
            ICloudStreamsLogger.coreLogger.trace("0101.0304", new Object[]{signature});
        }
        // return the signature
        return signature ;
    }

    /**
     * Joins the encoded parameters as key=value pairs separated by '&', skipping the oauth_signature parameter.
     * @param params the sorted parameters
     * @return the parameter string
     */
    static String buildParameterString(TreeSet<EncodedParam> params){
        StringBuilder oauthParams = new StringBuilder();
        Iterator<EncodedParam> pIt = params.iterator();
        EncodedParam ep = null;
        while (pIt.hasNext()){
            ep = pIt.next();
            // oauth_signature is excluded so a signature is never computed over itself.
            if ("oauth_signature".equals(ep.getKey())){
                continue; // if we found the signature param, then skip that value
            }
            oauthParams.append(ep.getEncodedKey());
            oauthParams.append("=");
            oauthParams.append(ep.getEncodedValue());
            oauthParams.append("&");
        }
        // Drops the trailing '&' left after the last pair.
        oauthParams.deleteCharAt(oauthParams.length()-1);
        return oauthParams.toString();
    }

    /**
     *
     * @param httpMethod the GET/POST/etc used in the actual request.
     * @param baseRequestUri the scheme, hostname and path of the request
     * @param paramString the proper query-string format of the oauth param values
     * @return the signature base string
     */
    static String buildSignatureBaseString(String httpMethod, String baseRequestUri, String paramString){
        return String.format("%s&%s&%s", EncodedParam.encode(httpMethod.toUpperCase()), EncodedParam.encode(baseRequestUri), EncodedParam.encode(paramString));
    }
}
