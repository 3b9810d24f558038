/*
 * Combines child service filters with AND or OR. Every child is asked in array order, with no
 * short-circuit, and a null array rejects every service.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.pg.config.PGService;

public class CompositeFilter  implements IServiceFilter {

	public static enum Op {
		OR, AND
	}
	Op defaultOp = Op.AND;
	IServiceFilter[] filters;
	
	public CompositeFilter(Op op, IServiceFilter... filters)
	{
		this.defaultOp = op;
		this.filters = filters;
	}
	
	public boolean accept(PGService service) {
		return filters == null ? false : applyFilters(service);
	}

	private boolean applyFilters(PGService service) {
		
		boolean doingAnd = defaultOp.equals(Op.AND);
		// The result starts at the operator's identity, true for AND and false for OR, so an empty
		// array accepts under AND and rejects under OR.
		boolean result = doingAnd;
		
		for (IServiceFilter filter : filters) {
			boolean filterResult = filter.accept(service);
			result = doingAnd ? result && filterResult : result || filterResult;
		}
		
		return result;
	}

}
