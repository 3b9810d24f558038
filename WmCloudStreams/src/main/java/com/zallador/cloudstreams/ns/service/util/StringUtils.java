package com.zallador.cloudstreams.ns.service.util;

public class StringUtils {
	
	/**
	 * Only null or zero-length counts as empty; a whitespace-only name is not empty.
	 */
	public static boolean isEmpty(String name) {
		if (name == null || name.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * return CS+ package name depending upon tenantId and stage.
	 * @param tenantId - tenant id
	 * @param stage - deployment stage name
	 * @return CS+ package name
	 */
	public static String derivePackageName(String tenantId, String stage) {
		String packageName;

		// Without a tenant every caller shares the "Default" package.
		if (isEmpty(tenantId)) {
			packageName = "Default";
		} else {
			if (isEmpty(stage)) {
				// A missing stage becomes "00"; for example tenant "t1" with no stage gives
				// "pkg_t1_stage00".
				stage = "00";
			}
			packageName = "pkg_" + tenantId + "_stage" + stage;
		}

		return packageName;
	}
	
	/**
	 * return CS+ folder name depending upon tenantId, stage, project name, provider name and connector id.
	 * @param tenantId - tenant id
	 * @param stage - deployment stage name
	 * @param project - project name
	 * @param providerName - provider name
	 * @param connectorId - connector id used in connection; dots are replaced by underscores
	 * @return CS+ folder name
	 */
	public static String deriveFolderName(String tenantId, String stage, String project, String providerName,
			String connectorId) {
		String folderName;
		// connectorId must not be null; it is used before any check. Dots are replaced so the id
		// stays one folder segment.
		connectorId = connectorId.replace(".", "_");

		if (isEmpty(tenantId) || isEmpty(project)) {
			folderName = "services";
		} else {
			if (isEmpty(stage)) {
				stage = "00";
			}
			// Example: tenant "t1", stage "2", project "p", provider "prov", connector "a.b" gives
			// "fld_t1_stage2.projects.p.prov.a_b.actions".
			folderName = "fld_" + tenantId + "_stage" + stage + ".projects." + project + "." + providerName + "."
					+ connectorId + ".actions";
		}

		return folderName;
	}
}
