package com.zallador.cloudstreams.conn.impl.auth.aws;

import com.zallador.cloudstreams.conn.api.ConnectionFactoryException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * A utility class that provides some "index adjustment" for the 1-to-many
 * problem with query parameters.
 * 
 *
 */
public class AWSParams {
	
	/**
	 * Stands in for null or empty keys, since a TreeMap using natural ordering rejects a null key.
	 */
	private static final String NULL_KEY = "$__null_key__$";
	/**
	 * When true, map keys are lowercased on both store and lookup. The names inside each AWSParam
	 * keep their case. Map keys sort in natural String order, so uppercase letters come before
	 * lowercase.
	 */
	private boolean lowercaseKeys = false;
	/**
	 * Contains the params for a service.
	 * The key is the original query param key. The case is dependent upon
	 * the user's provided value.
	 * 
	 *   params-> key1 -> param[0]
	 *                    param[1]
	 *         -> key2 -> param[0]
	 */
	private TreeMap<String, ArrayList<AWSParam>> params = null;
	
	/**
	 * The casing on the keys is dependent upon the caller.
	 */
	public AWSParams(boolean lowercaseKeys) {
		params = new TreeMap<String, ArrayList<AWSParam>>();
		this.lowercaseKeys = lowercaseKeys;
	}
	
	/**
	 * Adds the supplied, already encoded query param to this structure and
	 * preserves the original display of key.
	 * 
	 * @param key
	 *            The "key" of the query parameter (case IS preserved).
	 * @param value
	 *            The value, or <code>null</code> if not applicable.
	 */
	public void addEncodedParam(String key, String value) {
		addParam(key, value, false);
	}
	
	/**
	 * Adds all of the supplied query param pairs to the state of this structure.
	 * Order doesn't matter.
	 * 
	 * @param epURI
	 *            A URI that _MIGHT_ have query params.
	 */
	public void addEncodedParams(URI epURI) {		
		if(epURI != null) {
			// getRawQuery keeps the percent-encoding, so params are stored in their encoded form.
			addRawParams(epURI.getRawQuery());
		}
	}
	
	/**
	 * Creates params in the state of this structure and encodes the key with value
	 * to value string.
	 * 
	 * @param queryStringParams
	 *            Key-value pairs of query parameters.
	 * @throws UnsupportedEncodingException 
	 */
	public void createAndEncodeQueryParams(Map<String,List<String>> queryStringParams) throws UnsupportedEncodingException {	
		if(queryStringParams != null && queryStringParams.size() > 0) {
			Iterator<Entry<String, List<String>>> queryParamsIterator = queryStringParams.entrySet().iterator();
			while (queryParamsIterator.hasNext()) {
				Entry<String, List<String>> entry = queryParamsIterator.next();
				String encodedQueryParamKey = null;
				// The encoded key becomes the param name, but the bucket is keyed by the raw key.
				encodedQueryParamKey = AWSUtils.encode(entry.getKey(),false);
				// When query param has multiple values, then we need to sort the encoded values and then 
				// insert in the list (of AWS Params)
				List<String> queryParamValues = entry.getValue();
				// create a list of encoded query param values
				List<String> queryParamEncodedValues = new ArrayList<String>(queryParamValues.size());
				for (String queryParamValue : queryParamValues) {
					String encodedValue = queryParamValue;
					// Null values are stored as null.
					if(queryParamValue != null) {
						encodedValue = AWSUtils.encode(queryParamValue,false);
					}
					queryParamEncodedValues.add(encodedValue);
			    }
				// sort the encoded query param values
				Collections.sort(queryParamEncodedValues, new Comparator<String>() {
					public int compare(String a, String b) {
						if (a == null) {
							return (b == null) ? 0 : -1;
						}
						return (b == null) ? 1 : a.compareTo(b);
					}
				});
				// add AWS Param that has encoded query param key and value
				for (String queryParamEncodedValue : queryParamEncodedValues) {
					addParamToList(entry.getKey(), 
							   new AWSParam(encodedQueryParamKey, queryParamEncodedValue));
				}
			}
		}
	}
	
	/**
	 * Splits the supplied parameters into its key-value pairs and adds each one.
	 * Note: segments with more than one '=' will cause method to fail.
	 * 
	 * @param rawParams
	 *            The URL parameters. A null or blank won't fail (gracefully
	 *            ignored).
	 */
	public void addRawParams(String rawParams) {
		// StringUtils.split drops empty tokens. "a=1&&b=2" gives two pairs, "k=" gives a lone key
		// k with a null value, "=v" gives a lone key v, and "a=b=c" throws.
		if (StringUtils.isNotBlank(rawParams)) {
			String[] kvPairs = StringUtils.split(rawParams, "&");
			if (kvPairs != null) {
				for (String kvPair : kvPairs) {
					String key = null;
					String val = null;
					String[] kv = StringUtils.split(kvPair, "=");
					int sz = (kv == null) ? 0 : kv.length;
					switch (sz) {
					case 1:
						// This segment is a "lone" query parameter.
						key = kv[0];
						break;
					case 2:
						// Assume this is a proper Key-Value pair.
						key = kv[0];// Partial encoded.
						val = kv[1];// Fully encoded.
						break;
					default: // assume formatting error...
						throw new IllegalArgumentException(kvPair);
					}
					// Stored as given, with no decoding.
					addParam(key, val, false);
				}
			}
		}
	}
	
	/**
	 * Retrieves all of the ENCODED parameter names for query parameters in the
	 * state of this structure. If it existed as <i>k1=blah&k1=yada&k2=fun</i>,
	 * it will return <i>k1,k2</i>.
	 * 
	 * @return The set of query parameter "keys" that are currently in the state
	 *         of this structure.
	 */
	public TreeSet<String> getEncodedParamNames() {
		TreeSet<String> keys = new TreeSet<String>();
		// Only existing keys are visited here, so getParamList creates no new entries.
		for (String key : params.keySet()) {
			ArrayList<AWSParam> awsParams = getParamList(key);
			for(AWSParam p : awsParams){
				keys.add(p.getName());
			}
		}
		return keys;
	}

	/**
	 * Retrieves all of the raw keys for query parameters in the
	 * state of this structure. If it existed as <i>k1=blah&k1=yada&k2=fun</i>,
	 * it will return <i>k1,k2</i>.
	 * 
	 * @return The set of query parameter "keys" that are currently in the state
	 *         of this structure.
	 */
	public String[] getKeys() {
		// The result also includes keys holding empty lists, left behind by lookups of missing
		// keys.
		int sz = params.keySet().size();
		return params.keySet().toArray(new String[sz]);
	}

	/**
	 * Adds the key-raw value state to this structure.
	 * 
	 * @param key
	 *            The (raw) key.
	 * @param value
	 *            The (raw) value.
	 */
	public void addRawParam(String key, String value) {
		addParam(key, value, true);
	}

	/**
	 * Retrieves the encoded value of the specified parameter.
	 * 
	 * @param key
	 *            The name of the query parameter. Case is dependent on the case
	 *            of the call to <code>addRawParam()/addEncodedParam()</code>.
	 *            <p><b>Return:</b> a list of values, empty if none</p>
	 */
	public ArrayList<String> getEncodedParamValue(String key) {
		ArrayList<String> valList = new ArrayList<String>();
		ArrayList<AWSParam> awsParams = getParamList(key);
		for(AWSParam p : awsParams){
			valList.add(p.getVal());
		}
		return valList;
	}
	
	/**
	 * Retrieves the list of params for a specific key name.
	 * 
	 * @param key
	 *            The name of the query param.
	 * @return a list of AWS Param, empty if key does not exist.
	 */
	public ArrayList<AWSParam> getParams(String key) {
		return getParamList(key);
	}
	
	/**
	 * Retrieves the encoded value of the specified parameter for a specific
	 * name.
	 * 
	 * @param name
	 *            The name of the query parameter. Case IS dependent on the name
	 *            of the call to <code>addParam()</code>.
	 *            <p><b>Return:</b> a list of values, empty if none</p>
	 */
	public ArrayList<String> getEncodedParamValueUsingName(String name) {
		ArrayList<String> valList = new ArrayList<String>();
		// The caller may not have anything in mind...
		if (StringUtils.isNotEmpty(name)) {
			ArrayList<AWSParam> awsParams = getParamList(name);
			for (AWSParam p : awsParams) {
				// Matches against the stored name, so a name whose encoded form differs from its
				// raw key finds nothing.
				if (name.equals(p.getName())) {
					valList.add(p.getVal());
				}
			}
		}
		return valList;
	}
	
	/**
	 * Retrieves the encoded name for the key passed.  Useful for conditionals.
	 * @param key
	 *        the key whose name we are interested in 
	 * @return a set containing the name associated with the key.
	 */
	public TreeSet<String> getEncodedParamName(String key){
		TreeSet<String> nameSet = new TreeSet<String>();
		ArrayList<AWSParam> awsParams = getParamList(key);
		for(AWSParam p : awsParams){
			nameSet.add(p.getName());
		}
		return nameSet;
	}
	/**
	 * Where the real 'add' code lives (except for the public "raw" adds).
	 * 
	 * @param key
	 *            The name of the query parameter (case is preserved).
	 * @param value
	 *            The value of the query parameter, or null if N/A.
	 * @param encodeMe
	 *            True if the supplied parameter is NOT already properly
	 *            encoded, false if it is.
	 */
	void addParam(String key, String value, boolean encodeMe) {
		AWSParam ap = null;
		if (encodeMe) {
			String encodedValue = null;
			if (value != null) {
				encodedValue = AWSUtils.uriEncodeParam(value);
			}
			// Both key and value are encoded for the AWSParam, while the bucket stays keyed by the
			// raw key.
			ap = new AWSParam(AWSUtils.uriEncodeParam(key), encodedValue);
		} else {
			ap = new AWSParam(key, value);
		}

		addParamToList(key, ap);		
	}	
	
	
	/**
	 * Retrieves the list of values for the supplied key. 
	 * 
	 * @param key
	 *            The name of the query parameter (case is preserved, unless
	 *            <code>lowercaseKey</code> is <code>true</code>)
	 * @return The ArrayList that holds all of the raw values for the supplied key (an
	 *         empty list is created and stored if the key was not found).
	 */
	private ArrayList<AWSParam> getParamList(String key) {
		// Lookups are not read-only. A missing key gets an empty list stored under it, and that
		// key then shows up in getKeys.
		if (StringUtils.isEmpty(key)) {
			key = NULL_KEY;
		}
		if (lowercaseKeys) {
			key = key.toLowerCase();
		}
		ArrayList<AWSParam> apList = params.get(key);
		// This may not be what is expected (null vs. 0-size list)...
		if (apList == null) {
			apList = new ArrayList<AWSParam>();
			params.put(key, apList);
		}
		return apList;
	}
	
	
	/**
	 * Adds the param to the list for the supplied key.
	 * 
	 * @param key
	 *            The name of the query parameter (case is preserved, unless
	 *            <code>lowercaseKey</code> is <code>true</code>)
	 * @param ap
	 *             The AWS param to add to the state of this structure
	 */
	private void addParamToList(String key, AWSParam ap) {
		if (StringUtils.isEmpty(key)) {
			key = NULL_KEY;
		}
		if (lowercaseKeys) {
			key = key.toLowerCase();
		}
		ArrayList<AWSParam> apList = params.get(key);
		// Duplicate keys are kept: the new value goes after earlier ones and the repeat is traced.
		if (apList == null) {
			apList = new ArrayList<AWSParam>();
			params.put(key, apList);
		} else {
			ConnectionFactoryLogger.getInstance().getLogger().trace("0300.0113", key);
		}
		apList.add(ap);	
	}

	/**
	 * This will be used by the many V2/V3/V4 algorithms which do not support the notion
	 * of multiple parameters with the same key.
	 * 
	 * @param awsParams the data structure
	 * @param key The "case dependent" key of the desired parameter.
	 * @return The single(!) value for the supplied key.
	 * @throws ConnectionFactoryException If the structure has too many values.
	 */
	public static String getScalarEncodedValue(AWSParams awsParams, String key)
			throws ConnectionFactoryException {
		String val = null;
		if (awsParams != null) {
			ArrayList<String> valList = awsParams.getEncodedParamValue(key);
			if (valList != null) {
				int sz = valList.size();
				// No values gives null, which is the same result as a lone key stored without a
				// value. More than one value raises 0300.0117.
				switch (sz) {
				case 0:
					val = null; // not supplied.
					break;
				case 1:
					val = valList.get(0); // only one entry.
					break;
				default: // too many to handle.
					ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0117", new Object[] { key, valList }, null);
				}
			}
		}
		return val;
	}	
	
	/**
	 * This will be used by the many V2/V3/V4 algorithms which do not support the notion
	 * of multiple parameters with the same key.
	 * 
	 * @param awsParams The data structure
	 * @param key The "case dependent" key of the desired parameter.
	 * @return The single(!) name for the supplied key.
	 * @throws ConnectionFactoryException If the structure has too many values.
	 */
	public static String getScalarEncodedName(AWSParams awsParams, String key)
			throws ConnectionFactoryException {
		String name = null;
		if (awsParams != null) {
			TreeSet<String> nameSet = awsParams.getEncodedParamName(key);
			if (nameSet != null) {
				// Distinct names are counted, so the same name repeated counts once. Two
				// differently encoded names under one key raise 0300.0117.
				int sz = nameSet.size();
				switch (sz) {
				case 0:
					name = null; // not supplied.
					break;
				case 1:
					name = nameSet.first(); // only one entry.
					break;
				default: // too many to handle.
					ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0117", new Object[] { key, nameSet }, null);
				}
			}
		}
		return name;
	}
}
