/* Stand-in for the host integration server's API: the components of one deployment archive. */
package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.List;

public class CompositeConfig {
	private final String name;
	private final List<ComponentConfig> components = new ArrayList<ComponentConfig>();

	public CompositeConfig() { this(null); }
	public CompositeConfig(String name) { this.name = name; }

	public String getName() { return name; }
	public void addComponent(ComponentConfig component) { components.add(component); }
	public void addComponents(List<ComponentConfig> list) { if (list != null) components.addAll(list); }

	public List<ComponentConfig> getComponents() { return components; }

	/** Components of one implementation type, in archive order. */
	public List<ComponentConfig> getComponents(String implementationType) {
		List<ComponentConfig> out = new ArrayList<ComponentConfig>();
		for (ComponentConfig c : components) {
			if (implementationType == null ? c.getImplementationType() == null : implementationType.equals(c.getImplementationType())) out.add(c);
		}
		return out;
	}
}
