/* Stand-in for the host integration server's API: one value an asset field may take. */
package com.zallador.is.dynamicvariables.assets;

public interface IAssetValueOption {
	String getValue();
	String getDisplayValue();
}
