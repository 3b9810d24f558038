package com.zallador.cloudstreams.conn.impl;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryInvalidValueException;
import com.zallador.cloudstreams.conn.api.ConnectionFactoryLogger;
import com.zallador.cloudstreams.conn.api.FieldModelType;
import com.zallador.cloudstreams.conn.api.FieldType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class to maintain the additional request headers besides the
 * protocol specific ConfigField-s. This class implements
 * {@link IConfigurableGroup}.
 * 
 * <table border="1" cellspacing="0">
 * <caption>HTTP HEADERS level configuration fields.</caption>
 * <tr>
 * <th align="center"><b>S.No</b></th>
 * <th align="center"><b>Configuration Field's alias</b></th>
 * <th align="center"><b>Description</b></th>
 * <th align="center"><b>Mandatory</b></th>
 * <th align="center"><b>Default Value</b></th>
 * </tr>
 * 
 * <tr>
 * <td align="center">1</td>
 * <td align="left"><b>rh.requestHeaderNames</b></td>
 * <td align="left">Used to set any number of additional HTTP header names in
 * the request. Example values: "X-My-Header", "X-My-Customer" (and their
 * associated values). <i>NOTE: This field does not allow to specify any custom
 * 'Content-Type' headers.</i></td>
 * <td align="center">-</td>
 * <td align="center">-</td>
 * </tr>
 * 
 * <tr>
 * <td align="center">2</td>
 * <td align="left"><b>rh.requestHeaderValues</b></td>
 * <td align="left">Used to set any number of additional HTTP header values in
 * the request. Example values: "ABCD-1234", "John Doe" (and their associated
 * names)</td>
 * <td align="center">-</td>
 * <td align="center">-</td>
 * </tr>
 * 
 * </table>
 * 
 * <p>
 * <i>NOTE: For the additional HTTP header entries, the arrays of field "rh.requestHeaderNames" and
 * "rh.requestHeaderValues" must always have an equal number of non-empty entries.</i>
 * <p>
 * 
 * @see IConfigurableGroup
 * @see FieldType
 * 
 */
public class RequestHeadersConfig extends BaseConfigurableGroup implements ConnectionConstants,
		ConnectionFieldConstants, IConfigurableGroup {

	/**
	 * This is an optional configurable field for a connection configuration
	 * which defines an array of all the names (in HTTP request) which must be
	 * associated with the values in 'headerValues' field.
	 * <p>
	 * It is recommended that the value for 'headerNames' and 'headerValues'
	 * array is always of same length to avoid runtime errors.
	 * <p>
	 * Example values: "X-My-Header", "X-My-Customer".
	 * </p>
	 * NOTE: This field does not allow to specify any custom 'Content-Type'
	 * headers.
	 */
	@FieldType(key = RH_HEADER_NAMES, isArray = true, modelType = FieldModelType.Advanced, isDevProperty = true)
	String[] names = null;

	/**
	 * This is an optional configurable field for a connection configuration
	 * which defines an array of all the values (in HTTP request) which can be
	 * associated with the names in 'headerNames' field.
	 * <p>
	 * It is recommended that the value for 'headerNames' and 'headerValues'
	 * array is always of same length to avoid runtime errors.
	 * <p>
	 * Example values: "ABCD-1234", "First lastname".
	 * </p>
	 */
	@FieldType(key = RH_HEADER_VALUES, isArray = true, modelType = FieldModelType.Advanced, isDevProperty = true)
	String[] values = null;

	@Override
	public ConfigGroup getGroup() {
		// This group is identified by REQUEST_HEADERS_GROUP.
		return ConfigGroup.REQUEST_HEADERS_GROUP;
	}

	@Override
	public boolean isAlwaysIncluded() {
		// The request headers group is optional. It takes part in a configuration only when that
		// configuration names it.
		return false;
	}

	@Override
	public void onBind(ConnectionConfiguration hcConnCfg) throws ConnectionFactoryInvalidValueException {

		// A null array counts as length 0, so with no names and no values the loop does not run
		// and binding passes.
		final int sz_1 = (names == null ? 0 : names.length);
		final int sz_2 = (values == null ? 0 : values.length);

		// The loop runs to the longer length, so each index must hold a non-empty name and a
		// non-empty value. With names ["A","B"] and values ["1"], index 1 falls past the values
		// array.
		final int count = Math.max(sz_1, sz_2);
		try {
			// An index past a shorter array, or a null array, throws here and is reported through
			// the catch with message 0300.0046 and the exception text.
			for (int idx = 0; idx < count; idx++) {
				// An empty or null entry on either side is reported with message 0300.0047, which
				// lists both arrays.
				if (StringUtil.isEmpty(names[idx]) || StringUtil.isEmpty(values[idx])) {
					ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0047",
							new Object[] { getAlias(), arrayToString(names).toString(), arrayToString(values).toString() });
				}
			}
		} catch (Exception e) {
			ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0046",
					new Object[] { getAlias(), arrayToString(names).toString(), arrayToString(values).toString(), e.getMessage() }, e);
		}
	}

	/**
	 * Getter method for names.
	 * 
	 * @return the names
	 */
	public String[] getNames() {
		return names;
	}

	/**
	 * Setter method for names.
	 * 
	 * @param names
	 *            the names to set
	 */
	public void setNames(String[] names) {
		this.names = names;
	}

	/**
	 * Getter method for values.
	 * 
	 * @return the values
	 */
	public String[] getValues() {
		return values;
	}

	/**
	 * Setter method for values.
	 * 
	 * @param values
	 *            the values to set
	 */
	public void setValues(String[] values) {
		this.values = values;
	}

	/**
	 * Returns request headers as a map with name-value mapping.
	 * 
	 * @return the headers map
	 */
	public Map<String, String> getHeadersMap() {
		Map<String, String> map = new HashMap<String, String>();
		// Entries are paired by index. With a repeated name, the later value replaces the earlier
		// one, so names ["X-A","X-A"] with values ["1","2"] map to X-A=2.
		final int sz = (names == null ? 0 : names.length);
		for (int idx = 0; idx < sz; idx++) {
			map.put(names[idx], values[idx]);
		}
		return map;
	}

	public static String arrayToString(Object[] array) {
		StringBuilder sb = new StringBuilder();
		// A null or empty array gives an empty string. Each element is written in brackets
		// followed by a space, so {"a", null} becomes "[a] [null] ".
		final int sz = (array == null ? 0 : array.length);
		if (sz > 0) {
			for (Object o : array) {
				sb.append("[").append(o).append("] ");
			}
		}
		return sb.toString();
	}

}
