/* Stand-in for the host integration server's API: an asset the deployer can extract. */
package com.zallador.is.metadata.assets;

public interface Asset {
	String getName();
}
