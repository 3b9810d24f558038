/*
 * A predicate on a PGService, implemented and combined by the filter classes.
 */
package com.zallador.cloudstreams.config.filters;

import com.zallador.pg.config.PGService;

public interface IServiceFilter {

	public boolean accept(PGService service);
}
