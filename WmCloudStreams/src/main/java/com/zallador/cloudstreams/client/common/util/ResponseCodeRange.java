/*
 * Holds a set of HTTP response codes tied to one HttpMethods value, parsed from an expression such
 * as "200,201-204". Membership is true only for the same method and a listed code. Equality and
 * hashing use the text "METHOD/expression", not the parsed set.
 */
package com.zallador.cloudstreams.client.common.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ResponseCodeRange implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SET_DELIM   = ",";
	private static final String RANGE_DELIM = "-";

	private String expr     = null;
	private Set<Integer> codes = null;
	private HttpMethods method   = null;

	public ResponseCodeRange(HttpMethods method, String rangeExpr) {
		codes = new HashSet<Integer>();

		// For example "POST/200-204". Because equality uses this text, "200,201" and "201,200"
		// compare unequal although they hold the same codes.
		expr = method.name() + "/" + rangeExpr;
		this.method = method;

		if(isNotEmpty(rangeExpr)) {
			normalizeSet(rangeExpr);
		}
	}

	public ResponseCodeRange(String rangeExpr) {
		// Uses POST as the method when none is given.
		this(HttpMethods.POST, rangeExpr);
	}

	/**
	 * Check if provided code is in the range set
	 * @param method The HttpMethod type
	 * @param code The actual code to check
	 * @return true if it is in set
	 */
	public boolean isCodeInRange(HttpMethods method, int code) {

		boolean its_a_match = false;

		if(this.method == method) {
			its_a_match = codes.contains(code);
		}
		return its_a_match;
	}

	public Set<Integer> getCodes() {
		return Collections.unmodifiableSet(codes);
	}

	public String getRangeExpression() {
		return expr;
	}

	public HttpMethods getMethod() {
		return method;
	}

	/**
	 * Parse the set expression
	 */
	private void normalizeSet(String expr) throws IllegalArgumentException {

		// Splits the expression on commas and hands each piece to normalizeRange. "200,201-204"
		// gives "200" and "201-204". A trailing comma gives an empty piece, which is ignored.
		int last = 0;
		int pos = 0;
		String substr = null;

		do {

			if(isNotEmpty(expr)) {
				pos = expr.indexOf(SET_DELIM, last);
				if(pos > 0) {

					substr = expr.substring(last, pos);
					last = pos + 1;

				} else {

					substr = expr.substring(last);

				}
				normalizeRange(substr);

			} // is not empty

		} while(pos > 0);
	}

	private boolean isNotEmpty(String value) {
		if((value == null) ||(value.isEmpty()) ) {
			return false;
		}
		return true;
	}

	/**
	 * Parse the range expression
	 */
	private void normalizeRange(String expr) {

		if(isNotEmpty(expr)) {
			int pos = expr.indexOf(RANGE_DELIM);
			if(pos > 0) {

				int low = Integer.parseInt(expr.substring(0,pos).trim());
				int high = Integer.parseInt(expr.substring(pos+1).trim());

				if(low >= high) {
					throw new IllegalArgumentException("Invalid range, " + expr);
				}

				int end = high + 1;
				for(int idx = low; idx < end; idx++) {
					codes.add(idx);
				}

			} else {

				int code = Integer.parseInt(expr.trim());
				codes.add(code);

			}
		}
	}

	@Override
	public int hashCode() {
		int hash = 0;
		if(expr != null) {
			hash = expr.hashCode();
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj_expr) {

		boolean isEqual = false;
		if(obj_expr instanceof ResponseCodeRange) {
			ResponseCodeRange rcr = (ResponseCodeRange) obj_expr;
			isEqual = compareStrings(rcr.getRangeExpression(), this.getRangeExpression());
		}
		return isEqual;
	}

	/**
	 * Two nulls are equal; null and a non-null string are not.
	 */
	private boolean compareStrings(String s1, String s2) {
		boolean isEqual = false;
		if(s1 == null) {
			isEqual = (s2 == null);
		} else {
			isEqual = (s1.equals(s2));
		}
		return isEqual;
	}
}
