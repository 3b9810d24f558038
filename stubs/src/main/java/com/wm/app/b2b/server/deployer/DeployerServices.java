/* Stand-in for the host integration server's API: the deployer's part on the server (wm.server.deployer:extract, deploy,
   delete): the asset handlers and deployers that packages register (META-INF/services) extract assets into an archive
   folder, deploy the archive's components with substituted values, and delete assets. */
package com.wm.app.b2b.server.deployer;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.config.ReferenceConfig;
import com.wm.app.b2b.server.deployer.handlers.AbstractAssetHandler;
import com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class DeployerServices {
	/** The archive's components (the composite), kept beside the data files that the deployers write. */
	private static final String COMPOSITE = "composite.xml";

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : DeployerServices.class.getClassLoader();
	}

	private static AbstractDeployerImpl deployer(String implementationType) {
		for (AbstractDeployerImpl d : ServiceLoader.load(AbstractDeployerImpl.class, loader()))
			if (d.getAssetImplementationType().equals(implementationType)) return d;
		return null;
	}

	private static AbstractAssetHandler handler(String implementationType) {
		for (AbstractAssetHandler h : ServiceLoader.load(AbstractAssetHandler.class, loader()))
			if (implementationType == null || h.handles(implementationType)) return h;
		return null;
	}

	private static FileHandler archive(IData pipe) throws ServiceException {
		String dir = ValuesEmulator.getString(pipe, "archive");
		if (dir == null || dir.isEmpty()) throw new ServiceException("archive is required");
		return new FileHandler(new File(dir).getAbsoluteFile());
	}

	/**
	 * archive (folder), implementationType (a run-time asset type: all its assets) and/or nodes (design-time assets by
	 * node name) -> components (name, implementationType, properties, references) and messages; the archive keeps them.
	 */
	public static IData extract(IData pipe) throws Exception {
		FileHandler files = archive(pipe);
		String type = ValuesEmulator.getString(pipe, "implementationType");
		String[] nodes = ValuesEmulator.getStringArray(pipe, "nodes");
		List<AcdlReportMessage> messages = new ArrayList<>();
		List<ComponentConfig> components = new ArrayList<>();
		if (type != null) {
			AbstractDeployerImpl d = deployer(type);
			if (d == null) throw new ServiceException("No deployer for assets of type " + type);
			components.addAll(d.extract(files, messages));
		}
		for (String n : nodes == null ? new String[0] : nodes) {
			NSNode node = Namespace.current().getNode(n);
			if (node == null) throw new ServiceException("No node " + n);
			AbstractAssetHandler h = handler(null);
			ComponentConfig c = h == null ? null : h.extract(new NSNodeAsset(node), messages);
			if (c != null) components.add(c);
		}
		IData[] out = new IData[components.size()];
		for (int i = 0; i < out.length; i++) out[i] = toIData(components.get(i));
		IData composite = IDataFactory.create();
		ValuesEmulator.put(composite, "components", out);
		files.addFile(null, COMPOSITE, composite);
		ValuesEmulator.put(pipe, "components", out);
		ValuesEmulator.put(pipe, "messages", toIData(messages));
		return pipe;
	}

	/**
	 * archive, variables (optional: per component name, a record of property -> value), simulate -> messages: the
	 * archive's components deployed by their deployer, or handed to their asset handler.
	 */
	public static IData deploy(IData pipe) throws Exception {
		FileHandler files = archive(pipe);
		IData variables = (IData) ValuesEmulator.get(pipe, "variables");
		boolean simulate = "true".equals(ValuesEmulator.getString(pipe, "simulate"));
		IData[] stored = (IData[]) ValuesEmulator.get(files.getFileAsIData(null, COMPOSITE), "components");
		CompositeConfig composite = new CompositeConfig(files.getRootDir().getName());
		List<String> types = new ArrayList<>();
		for (IData c : stored == null ? new IData[0] : stored) {
			ComponentConfig component = toComponent(c);
			IData values = variables == null ? null : (IData) ValuesEmulator.get(variables, component.getName());
			for (String key : values == null ? new String[0] : ValuesEmulator.getKeys(values)) {
				PropertyConfig p = component.getProperty(key);
				if (p == null) throw new ServiceException("No property " + key + " in " + component.getName());
				p.setValue(ValuesEmulator.getString(values, key));
			}
			composite.addComponent(component);
			if (!types.contains(component.getImplementationType())) types.add(component.getImplementationType());
		}
		List<AcdlReportMessage> messages = new ArrayList<>();
		for (String type : types) {
			AbstractDeployerImpl d = deployer(type);
			AbstractAssetHandler h = d == null ? handler(type) : null;
			if (d == null && h == null) throw new ServiceException("No deployer for assets of type " + type);
			CompositeConfig part = new CompositeConfig(composite.getName());
			part.addComponents(composite.getComponents(type));
			if (d != null) {
				d.setSimulate(simulate);
				d.deploy(part, files, messages);
			} else if (!simulate) {
				h.preDeploy(part, messages);
				h.postDeploy(part, messages);
			}
		}
		ValuesEmulator.put(pipe, "messages", toIData(messages));
		return pipe;
	}

	/** implementationType, name -> messages: the asset of that type and name deleted. */
	public static IData delete(IData pipe) throws Exception {
		String type = ValuesEmulator.getString(pipe, "implementationType"), name = ValuesEmulator.getString(pipe, "name");
		List<AcdlReportMessage> messages = new ArrayList<>();
		AbstractDeployerImpl d = deployer(type);
		AbstractAssetHandler h = d == null ? handler(type) : null;
		if (d == null && h == null) throw new ServiceException("No deployer for assets of type " + type);
		if (d != null) d.delete(name, name, messages); else h.delete(type, name, messages);
		ValuesEmulator.put(pipe, "messages", toIData(messages));
		return pipe;
	}

	private static IData[] toIData(List<AcdlReportMessage> messages) {
		IData[] out = new IData[messages.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = IDataFactory.create();
			ValuesEmulator.put(out[i], "type", String.valueOf(messages.get(i).getType()));
			ValuesEmulator.put(out[i], "message", messages.get(i).getMessage());
		}
		return out;
	}

	private static IData toIData(ComponentConfig c) {
		IData out = IDataFactory.create();
		ValuesEmulator.put(out, "name", c.getName());
		ValuesEmulator.put(out, "implementationType", c.getImplementationType());
		IData props = IDataFactory.create();
		List<String> secure = new ArrayList<>();
		for (PropertyConfig p : c.getProperties()) {
			ValuesEmulator.put(props, p.getName(), p.getValue());
			if (p.isSecure()) secure.add(p.getName());
		}
		ValuesEmulator.put(out, "properties", props);
		ValuesEmulator.put(out, "secure", secure.toArray(new String[0]));
		IData[] refs = new IData[c.getReferences().size()];
		for (int i = 0; i < refs.length; i++) {
			ReferenceConfig r = c.getReferences().get(i);
			refs[i] = IDataFactory.create();
			ValuesEmulator.put(refs[i], "name", r.getName());
			ValuesEmulator.put(refs[i], "target", r.getTarget());
			ValuesEmulator.put(refs[i], "nsName", r.getNSName());
			ValuesEmulator.put(refs[i], "assetType", r.getAssetType());
		}
		ValuesEmulator.put(out, "references", refs);
		return out;
	}

	private static ComponentConfig toComponent(IData c) {
		ComponentConfig out = new ComponentConfig(ValuesEmulator.getString(c, "name"), ValuesEmulator.getString(c, "implementationType"));
		IData props = (IData) ValuesEmulator.get(c, "properties");
		List<String> secure = java.util.Arrays.asList(ValuesEmulator.getStringArray(c, "secure") == null ? new String[0] : ValuesEmulator.getStringArray(c, "secure"));
		for (String key : props == null ? new String[0] : ValuesEmulator.getKeys(props)) {
			PropertyConfig p = new PropertyConfig(key, ValuesEmulator.getString(props, key));
			p.setSecure(secure.contains(key));
			out.addProperty(p);
		}
		IData[] refs = (IData[]) ValuesEmulator.get(c, "references");
		for (IData r : refs == null ? new IData[0] : refs)
			out.addReference(ValuesEmulator.getString(r, "name"), ValuesEmulator.getString(r, "target"), ValuesEmulator.getString(r, "nsName"),
					ValuesEmulator.getString(r, "assetType"));
		return out;
	}
}
