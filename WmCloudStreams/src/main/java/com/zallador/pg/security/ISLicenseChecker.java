/*
 * Decides whether the server license covers this product and records a positive result in a shared
 * static flag.
 */
package com.zallador.pg.security;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;
import com.wm.app.b2b.server.lic.KeyInfo;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class ISLicenseChecker implements ILicenseChecker {

	public static final String KEY_CODE = "PIE";

	static PGLoggingResources lr = new PGLoggingResources(ISLicenseChecker.class, PGLoggingResources.LoggingFacility.CORE);

	static WmJournalLogger logger = lr.logger();

	public ISLicenseChecker() {
	}

	public void init() {
		// store the license status in the static field of PolicyGateway class
		if (isLicensed()) {
			// A failed check leaves the flag untouched rather than setting it to false.
			PolicyGateway.setLicensed(true);
		}
	}

	public boolean isLicensed() {
		boolean isLicensed = false;
		if (!KeyInfo.isExpired()) {
			String code = KeyInfo.getISProductCode();
			// An expired key or an empty code yields false. Whitespace around the code is ignored,
			// so " PIE " matches.
			if (StringUtils.isNotEmpty(code) && code.trim().equals(KEY_CODE)) {
				isLicensed = true;
			}
		}
		return isLicensed;
	}	
}
