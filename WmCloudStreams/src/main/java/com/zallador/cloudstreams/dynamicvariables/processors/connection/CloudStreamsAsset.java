/*
 * Wraps a connection asset as a SimpleAsset whose state is set at construction, and renders its
 * fields, source metadata and property groups as one readable string.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.is.dynamicvariables.assets.IAssetPropertyGroup;
import com.zallador.is.dynamicvariables.assets.State;
import com.zallador.is.dynamicvariables.assets.impl.SimpleAsset;

import java.util.Map;

public class CloudStreamsAsset extends SimpleAsset {
	
	/**
	 * Parameters arrive as id, name, type, category, but the superclass takes category, type, id,
	 * name, so they are reordered here; state is set separately because it is not passed to super.
	 */
	CloudStreamsAsset(String assetId, String displayName, String type, String category, State state) {
		super(category, type, assetId, displayName);
		this.setState(state);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CloudStreamAsset {");
		sb.append("assetId= " + this.getAssetId()).append(", ");
		sb.append("displayName= " + this.getDisplayName()).append(", ");
		sb.append("type= " + this.getType()).append(", ");
		sb.append("category= " + this.getCategory()).append(", ");
		sb.append("state= " + this.getState()).append(", ");
		sb.append("sourceMetadata[");
		// The first flag puts a separator before every entry except the first, so an empty map
		// prints sourceMetadata[].
		boolean first = true;
		for (Map.Entry<String, String> entry : this.getSourceMetadata().entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			first = false;
		}
		sb.append("], ");
		sb.append("propertyGroup[");
		first = true;
		
		for (IAssetPropertyGroup item : this.getPropertyGroups()) {
			if (!first) {
				sb.append(", ");
			}
			// Each group is printed through its IData form from toIDataMap().
			sb.append(item.toIDataMap().getIData());
			first = false;
		}
		sb.append("]");
		sb.append("}");
		return sb.toString();
	}
}
