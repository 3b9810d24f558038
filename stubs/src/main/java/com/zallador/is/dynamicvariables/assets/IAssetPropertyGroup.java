/* Stand-in for the host integration server's API: a named group of asset properties. */
package com.zallador.is.dynamicvariables.assets;

import com.zallador.util.IDataMap;

public interface IAssetPropertyGroup {
	IDataMap toIDataMap();
}
