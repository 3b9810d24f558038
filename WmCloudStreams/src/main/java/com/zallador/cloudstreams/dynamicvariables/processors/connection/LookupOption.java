/*
 * Holds one lookup choice: a value, a display name that defaults to the value when it is null, and
 * a description that can also be set later.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.is.dynamicvariables.assets.IAssetValueOption;
import com.zallador.is.dynamicvariables.assets.ILookupOption;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class LookupOption implements ILookupOption {

	private String value;
	private String displayName;
	private String description;
	
	public LookupOption(String value) {
		this.value = value;
	}
	
	public LookupOption(String value, String displayName)
	{
		this(value);
		// Only this constructor and the three-argument one apply the fallback. The single-argument
		// constructor leaves displayName null.
		this.displayName = Objects.nonNull(displayName) ? displayName : value;
	}
	
	public LookupOption(String value, String displayName, String description) {
		this(value, displayName);
		this.description = description;
	}
	
	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getDisplayValue() {
		return displayName;
	}

	@Override
	public Map<String, List<IAssetValueOption>> getFieldValues() {
		// No per-field values are attached to an option, so callers get null rather than an empty
		// map.
		return null;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	
}
