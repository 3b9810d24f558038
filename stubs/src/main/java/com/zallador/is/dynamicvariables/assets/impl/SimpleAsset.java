/* Stand-in for the host integration server's API: an asset with its identity, state, source metadata and property groups. */
package com.zallador.is.dynamicvariables.assets.impl;

import com.zallador.is.dynamicvariables.assets.IAssetPropertyGroup;
import com.zallador.is.dynamicvariables.assets.State;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleAsset {
	private final String category;
	private final String type;
	private final String assetId;
	private final String displayName;
	private State state = State.UNKNOWN;
	private final Map<String, String> sourceMetadata = new LinkedHashMap<String, String>();
	private final List<IAssetPropertyGroup> propertyGroups = new ArrayList<IAssetPropertyGroup>();

	public SimpleAsset(String category, String type, String assetId, String displayName) {
		this.category = category;
		this.type = type;
		this.assetId = assetId;
		this.displayName = displayName;
	}

	public String getCategory() { return category; }
	public String getType() { return type; }
	public String getAssetId() { return assetId; }
	public String getDisplayName() { return displayName; }
	public State getState() { return state; }
	public void setState(State state) { this.state = state; }
	public Map<String, String> getSourceMetadata() { return sourceMetadata; }
	public void addSourceMetadata(String key, String value) { sourceMetadata.put(key, value); }
	public List<IAssetPropertyGroup> getPropertyGroups() { return propertyGroups; }
	public void addPropertyGroup(IAssetPropertyGroup group) { propertyGroups.add(group); }
}
