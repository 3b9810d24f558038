/*
 * Expands the range expression once, at construction, into an explicit set of codes, so matching
 * is a method check plus a set lookup. Equality and hashing use the method-prefixed expression
 * text, which lets instances serve as HashMap keys in ResourceDetails.
 */
package com.zallador.cloudstreams.vs.api;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A set of response status codes for an HTTP method, given as an expression
 * of comma separated codes and low-high ranges, e.g. "200,201-204".
 * A null method matches every method.
 */
public class ResponseCodeRange implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String SET_DELIM          = ",";
    private static final String RANGE_DELIM        = "-";

    private String expr = null;
    private Set<Integer> codes = null;
    private HttpMethods method = null;

    public ResponseCodeRange(final HttpMethods method, final String rangeExpr) {
        super();
        codes = new HashSet<Integer>();
        // The key text is the method name, or "*" for a null method, then a slash and the
        // expression unchanged, so "200,201" and "200-201" give unequal ranges with the same
        // codes. A null or empty expression leaves the set empty, matching nothing.
        if(method == null) expr = "*" + "/" + rangeExpr;
        else expr = method.name() + "/" + rangeExpr;
        this.method = method;
        if (StringUtils.isNotEmpty(rangeExpr)) normalizeSet(rangeExpr);
    }

    public ResponseCodeRange(final String rangeExpr) {
        // Defaults to POST, not to null, so this range matches POST only.
        this(HttpMethods.POST, rangeExpr);
    }

    /**
     * A null method argument matches only a range whose own method is null.
     */
    public boolean isCodeInRange(final HttpMethods method, final int code)
    {
        boolean its_a_match = false;
        if(this.method == method || this.method == null) {
            its_a_match = codes.contains(code);
        }
        return its_a_match;
    }

    public Set<Integer> getCodes()
    {
        return Collections.unmodifiableSet(codes);
    }

    public String getRangeExpression()
    {
        return this.expr;
    }

    public HttpMethods getMethod() { return method; }

    /**
     * Splits on commas and hands each piece to normalizeRange. Example: "200,201-204" yields "200"
     * then "201-204", giving codes 200 to 204; empty pieces, as in "200,,300" or a trailing comma,
     * are skipped by normalizeRange.
     */
    private void normalizeSet(final String expr)
        throws IllegalArgumentException
    {
        int last = 0, pos = 0;
        String substr = null;
        do {
            if (StringUtils.isNotEmpty(expr)) {
                pos = expr.indexOf(SET_DELIM, last);
                if (pos > 0) {
                    substr = expr.substring(last, pos);
                    last = pos+1;
                } else {
                    substr = expr.substring(last);
                }
                normalizeRange(substr);
            }
        } while (pos > 0);
    }

    private void normalizeRange(final String expr)
    {
        if (StringUtils.isNotEmpty(expr)) {
            int pos = expr.indexOf(RANGE_DELIM);
            // A dash at index 0 is not a delimiter, so "-5" parses as the single code -5. Both
            // halves are trimmed; a non-numeric part throws NumberFormatException out of the
            // constructor.
            if (pos > 0) {
                int low  = Integer.parseInt(expr.substring(0, pos).trim());
                int high = Integer.parseInt(expr.substring(pos+1).trim());
                // A range must rise strictly: "5-5" and "9-2" throw, though "5" alone is accepted.
                if (low >= high) {
                    throw new IllegalArgumentException("Invalid range, " + expr);
                }
                int end = high + 1;
                for (int idx = low; idx < end; idx++)
                {
                    codes.add(idx);
                }
            } else {
                final int code = Integer.parseInt(expr.trim());
                codes.add(code);
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 0;
        if (expr != null) hash = expr.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj_expr)
    {
        boolean isEqual = false;

        if (obj_expr instanceof ResponseCodeRange)
        {
            final ResponseCodeRange rcr = (ResponseCodeRange)obj_expr;
            isEqual = compareStrings(rcr.getRangeExpression(), getRangeExpression());
        }
        return isEqual;
    }

    /**
     * Compares two strings; two nulls are equal.
     */
    private boolean compareStrings(final String s1, final String s2)
    {
        boolean isEqual = false;
        if (s1 == null)
        {
            isEqual = (s2 == null);
        } else {
            isEqual = s1.equals(s2);
        }
        return isEqual;
    }
}
