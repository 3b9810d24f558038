/*
 * Resolves locations under a provider package's dev/connectors directory. A connector sits
 * directly in that directory, or under dev/connectors/projects/<project> when a non-blank project
 * is given. Every project name and connector id passes through resolveWithin, which rejects names
 * that land outside their base.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.wm.app.b2b.server.PackageManager;

import java.io.IOException;
import java.nio.file.Path;

public class ConnectorUtil {

	public static Path getConnectorDir(String providerName, String project, String connectorId) {
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(providerName);
		return resolveWithin(getConnectorRootDirPath(pkg.getPackageDir().toPath(), project), connectorId);
	}

	/**
	 * Same result as the three-argument overload called with a null project.
	 */
	public static Path getConnectorDir(String providerName, String connectorId) throws IOException {
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(providerName);
		return resolveWithin(getConnectorRootDirPath(pkg.getPackageDir().toPath(), null), connectorId);
	}

	/**
	 * Both paths are normalised before they are compared, so a name such as ../x resolves to a
	 * sibling of base, fails startsWith and throws; an absolute name replaces base and also fails
	 * unless it lies under base.
	 */
	private static Path resolveWithin(Path base, String name) {
		Path normalizedBase = base.normalize();
		Path resolved = normalizedBase.resolve(name).normalize();
		if (!resolved.startsWith(normalizedBase)) {
			throw new IllegalArgumentException("Invalid name: " + name);
		}
		return resolved;
	}

	static Path getConnectorRootDirPath(Path providerPkgDir, String project) {
		// A null, empty or blank project puts connectors directly in dev/connectors.
		if (!StringUtil.isNullEmptyOrBlankString(project)) {
			return resolveWithin(providerPkgDir.resolve("dev/connectors").resolve("projects"), project);
		}
		return providerPkgDir.resolve("dev/connectors");
	}

	/**
	 * Gives the same path as getConnectorRootDirPath on the package directory, so a project path
	 * is the parent of each of its connector directories.
	 */
	public static Path getProjectPath(String provider, String project) {
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(provider);
		Path providerPkgDir = pkg.getPackageDir().toPath();
		if (!StringUtil.isNullEmptyOrBlankString(project)) {
			return resolveWithin(providerPkgDir.resolve("dev/connectors").resolve("projects"), project);
		}
		return providerPkgDir.resolve("dev/connectors");
	}

	public static Path getConnectorRootDirPath(Path providerPkgDir) {
		return providerPkgDir.resolve("dev/connectors");
	}
}
