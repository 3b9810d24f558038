/*
 * Computes an OAuth 1.0 style signature for a request. createSignature turns the algorithm label
 * into a JCA MAC name, joins the parameters with buildParameterString, and wraps them with the
 * method and URL in buildSignatureBaseString. It then MACs that string under the UTF-8 bytes of
 * the signing key and returns the MAC as Base64 text. The helpers keep no state; the only shared
 * data is the static label table, filled once when the class loads.
 */
package com.zallador.cloudstreams.config.oauth;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class OAuth10SignatureUtil {

	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final String UTF8 = "UTF-8";
	/**
	 * Translates the signingAlgorithm label to a JCA name; the null key makes a missing label mean
	 * HmacSHA1, while a label absent from the table yields null, which SecretKeySpec rejects with
	 * IllegalArgumentException.
	 */
	private static final Map<String, String>  ALOGORITHM_MAP = new HashMap<String, String>();
    
    static {
    	ALOGORITHM_MAP.put("RS256", "SHA256withRSA");
    	ALOGORITHM_MAP.put("RS384", "SHA384withRSA");
    	ALOGORITHM_MAP.put("RS512", "SHA512withRSA");
    	ALOGORITHM_MAP.put(null, HMAC_SHA1);
    	ALOGORITHM_MAP.put("HMAC-SHA1", HMAC_SHA1);
    	ALOGORITHM_MAP.put("HMAC-SHA256", "HmacSHA256");
    	ALOGORITHM_MAP.put("HMAC-SHA384", "HmacSHA384");
    	ALOGORITHM_MAP.put("HMAC-SHA512", "HmacSHA512");
    }

	/**
	 * Signs the request's signature base string with the given key and returns the Base64-encoded MAC.
	 */
	public static String createSignature(String httpMethod, String baseRequestUrl, TreeSet<EncodedParam> params,
			String signingKey, String signingAlgorithm)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		Base64 b64 = new Base64();
		SecretKeySpec key = new SecretKeySpec(signingKey.getBytes(UTF8), ALOGORITHM_MAP.get(signingAlgorithm));
		Mac mac = Mac.getInstance(ALOGORITHM_MAP.get(signingAlgorithm));
		// The Mac must be initialised with the key before doFinal, otherwise doFinal throws
		// IllegalStateException.
		mac.init(key);
		String paramString = buildParameterString(params);
		String baseString = buildSignatureBaseString(httpMethod, baseRequestUrl, paramString);
		if (ICloudStreamsLogger.coreLogger.isTraceEnabled()) {
			ICloudStreamsLogger.coreLogger.trace("0101.0302", new Object[] { baseString });
		}
		byte[] bytes = mac.doFinal(baseString.getBytes(UTF8));
		if (ICloudStreamsLogger.coreLogger.isTraceEnabled()) {
			ICloudStreamsLogger.coreLogger.trace("0101.0303", new Object[] { new String(bytes) });
		}
		String signature = new String(b64.encode(bytes), UTF8);
		if (ICloudStreamsLogger.coreLogger.isTraceEnabled()) {
			ICloudStreamsLogger.coreLogger.trace("0101.0304", new Object[] { signature });
		}
		return signature;
	}

	/**
	 * Joins the encoded parameters as key=value pairs, leaving out oauth_signature and realm.
	 */
	static String buildParameterString(TreeSet<EncodedParam> params) {
		StringBuilder oauthParams = new StringBuilder();

		// Iterates in the TreeSet's sort order, so pairs come out in EncodedParam's ordering
		// rather than insertion order.
		Iterator<EncodedParam> pIt = params.iterator();
		EncodedParam ep = null;
		while (pIt.hasNext()) {
			ep = pIt.next();
			if (!"oauth_signature".equals(ep.getKey()) && !"realm".equals(ep.getKey())) {
				oauthParams.append(ep.getEncodedKey()).append("=").append(ep.getEncodedValue()).append("&");
			}
		}
		// Drops the trailing '&'; if the set is empty or holds only excluded keys, the builder is
		// empty and deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		oauthParams.deleteCharAt(oauthParams.length() - 1);
		return oauthParams.toString();
	}

	static String buildSignatureBaseString(String httpMethod, String baseRequestUri, String paramString) {
		// Example: method 'get', uri U and params P give ENC("GET") + "&" + ENC(U) + "&" + ENC(P),
		// where ENC is EncodedParam.encode; upper-casing makes 'get' and 'GET' sign alike.
		String baseString = String.format("%s&%s&%s", EncodedParam.encode(httpMethod.toUpperCase()),
				EncodedParam.encode(baseRequestUri), EncodedParam.encode(paramString));
		return baseString;
	}
	
}
