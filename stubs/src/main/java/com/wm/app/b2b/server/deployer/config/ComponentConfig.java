/* Stand-in for the host integration server's API: one deployable component: name, type, properties and references. */
package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.List;

public class ComponentConfig {
	private final String name;
	private String displayName;
	private final ImplementationConfig implementation;
	private final List<PropertyConfig> properties = new ArrayList<PropertyConfig>();
	private final List<ReferenceConfig> references = new ArrayList<ReferenceConfig>();

	public ComponentConfig(String name, String implementationType) {
		this.name = name;
		this.implementation = new ImplementationConfig(implementationType);
	}

	public String getName() { return name; }
	public String getDisplayName() { return displayName != null ? displayName : name; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public ImplementationConfig getImplementation() { return implementation; }
	public String getImplementationType() { return implementation.getType(); }

	/** The live list: changes to it change the component. */
	public List<PropertyConfig> getProperties() { return properties; }

	public void addProperties(List<PropertyConfig> props) {
		if (props != null) properties.addAll(props);
	}

	public void addProperty(PropertyConfig prop) { properties.add(prop); }

	public PropertyConfig getProperty(String propName) {
		for (PropertyConfig p : properties) if (p.getName() != null && p.getName().equals(propName)) return p;
		return null;
	}

	public void addReference(String refName, String target, String nsName, String assetType) {
		references.add(new ReferenceConfig(refName, target, nsName, assetType));
	}

	public List<ReferenceConfig> getReferences() { return references; }

	public String toString() { return name + " (" + getImplementationType() + ") " + properties; }
}
