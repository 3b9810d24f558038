/* Stand-in for the host integration server's API: base of the run-time asset deployers. */
package com.wm.app.b2b.server.deployer.processors;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.util.List;

public abstract class AbstractDeployerImpl {
	protected boolean isSimulate;

	public AbstractDeployerImpl() { }

	public void setSimulate(boolean simulate) { this.isSimulate = simulate; }
	public boolean isSimulate() { return isSimulate; }

	public abstract String getAssetImplementationType();
	public abstract boolean canExtractAssets(FileHandler fileHandler);
	public abstract List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	public abstract void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	protected abstract boolean assetExists(String compName);
	protected abstract void deleteAsset(String sourceComponentName, String compName, List<AcdlReportMessage> messages) throws DeployerException;

	/** Deletes a component when it exists on this server. */
	public void delete(String sourceComponentName, String compName, List<AcdlReportMessage> messages) throws DeployerException {
		if (assetExists(compName)) {
			if (!isSimulate) deleteAsset(sourceComponentName, compName, messages);
		} else {
			messages.add(new AcdlReportMessage(MessageType.DELETE, "Asset " + compName + " does not exist.", compName, getAssetImplementationType()));
		}
	}

	protected IData executeService(String ifc, String service, IData input) throws DeployerException {
		try {
			return Service.doInvoke(ifc, service, input);
		} catch (Exception e) {
			throw new DeployerException(ifc + ":" + service + " failed: " + e.getMessage(), e);
		}
	}

	protected IData executeService(String ifc, String service, IData input, ComponentConfig component,
			List<AcdlReportMessage> messages) throws DeployerException {
		IData out = executeService(ifc, service, input);
		if (messages != null && component != null) {
			messages.add(new AcdlReportMessage(MessageType.SUCCESS, "Deployed " + component.getName(), component.getName(), component.getImplementationType()));
		}
		return out;
	}

	protected void handleErrorOnDeploy(List<AcdlReportMessage> messages, Exception e, ComponentConfig component) {
		messages.add(error("Deploy failed", e, component));
	}

	protected void handleErrorOnExtract(List<AcdlReportMessage> messages, Exception e, ComponentConfig component) {
		messages.add(error("Extract failed", e, component));
	}

	protected void handleErrorOnDelete(List<AcdlReportMessage> messages, Exception e, String assetName) {
		messages.add(new AcdlReportMessage(MessageType.ERROR, "Delete failed: " + e.getMessage(), assetName, getAssetImplementationType()));
	}

	protected void handleSummaryOnDeploy(List<AcdlReportMessage> messages, int successCount, int failCount) {
		messages.add(summary("Deployed", successCount, failCount));
	}

	protected void handleSummaryOnExtract(List<AcdlReportMessage> messages, int successCount, int failCount) {
		messages.add(summary("Extracted", successCount, failCount));
	}

	private AcdlReportMessage error(String what, Exception e, ComponentConfig c) {
		return new AcdlReportMessage(MessageType.ERROR, what + ": " + e.getMessage(), c == null ? null : c.getName(), getAssetImplementationType());
	}

	private AcdlReportMessage summary(String what, int ok, int failed) {
		return new AcdlReportMessage(failed > 0 ? MessageType.WARNING : MessageType.MESSAGE,
				what + " " + ok + " asset(s), " + failed + " failed.", null, getAssetImplementationType());
	}
}
