/*
 * Chooses module and phase names depending on whether ProductUtils reports CloudStreams. Each
 * method returns the CloudStreams variant in that case and the mediator variant otherwise,
 * including when no product type has been set yet.
 */
package com.zallador.pg.util;

import java.util.HashSet;
import java.util.Set;

public class ModuleUtils {

	public static final String PHASE_PRE_PGMEN = "pre-pgmen";
	public static final String PHASE_PGMEN   = "pgmen";
	public static final String PHASE_PRE_CLS_PGMEN = "pre-wst-pgmen";
	public static final String PHASE_CLS_PGMEN = "wst-pgmen";
	
	public static String getProductModuleName() {
		if(ProductUtils.isExecutingCloudStreams()) return "cloudstreams";
		
		return "mediator";
	}
	
	public static String getPolicyEngineModuleName() {
		if(ProductUtils.isExecutingCloudStreams()) return PHASE_CLS_PGMEN;
		
		return PHASE_PGMEN;
	}
	
	public static Set<String> getPolicyEnginePhases() {
		
		// A new set is built on each call, so callers may change it without affecting later
		// results.
		Set<String> phaseSet = new HashSet<String>();
		if(ProductUtils.isExecutingCloudStreams()) {
			phaseSet.add(PHASE_CLS_PGMEN);
			phaseSet.add(PHASE_PRE_CLS_PGMEN);
		}
		else {
			phaseSet.add(PHASE_PGMEN);
			phaseSet.add(PHASE_PRE_PGMEN);
		}
		
		return phaseSet;
	}

}
