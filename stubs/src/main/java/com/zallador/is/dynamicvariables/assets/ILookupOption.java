/* Stand-in for the host integration server's API: one option found by a field lookup. */
package com.zallador.is.dynamicvariables.assets;

import java.util.List;
import java.util.Map;

public interface ILookupOption extends IAssetValueOption {
	String getDescription();
	void setDescription(String description);
	/** Values of dependent fields, by field name; may be null. */
	Map<String, List<IAssetValueOption>> getFieldValues();
}
