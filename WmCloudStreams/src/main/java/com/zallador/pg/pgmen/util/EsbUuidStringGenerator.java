/*
 * Builds a UUID string by taking the platform's UUID text and inserting hyphens to split it into
 * five groups.
 */
package com.zallador.pg.pgmen.util;

import com.wm.util.UUID;

public class EsbUuidStringGenerator implements IUuidStringGenerator {
    public String generate() {
		String esbUuid = UUID.generate();
		StringBuilder buff = new StringBuilder();
		// The UUID text needs at least 20 characters, or substring throws. A 32-character value
		// gives groups of 8, 4, 4, 4 and 12.
		buff.append(esbUuid.substring(0, 8)).append("-");
		buff.append(esbUuid.substring(8, 12)).append("-");
		buff.append(esbUuid.substring(12, 16)).append("-");
		buff.append(esbUuid.substring(16, 20)).append("-");
		buff.append(esbUuid.substring(20));
		return buff.toString();
	}
}
