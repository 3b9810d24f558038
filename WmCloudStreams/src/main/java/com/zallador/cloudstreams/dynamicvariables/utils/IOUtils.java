/*
 * Maps a namespace name to its node.ndf file inside a server package, and writes messages to the
 * dynamic variables log.
 */
package com.zallador.cloudstreams.dynamicvariables.utils;

import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class IOUtils {

	public static File getNodeFilePathInServer(String packageName, String nsName) {
		nsName = convertNsNameToFilePath(nsName);
		Resources resources = Server.getResources();
		File packageDir = resources.getPackageDir(packageName);
		// Returns null when the package directory is missing, which ConnectionOfflineAsset treats
		// as no file.
		if(packageDir.exists()){
			String packagePath = resources.getPackageDir(packageName).getAbsolutePath();
			// Example: package P with name a.b:c gives <P dir>/ns/a/b/c/node.ndf, since both dots
			// and colons become path separators.
			Path nodePath = Paths.get(packagePath, "ns", nsName, "node.ndf");
			return nodePath.toFile();
		}
		return null;
	}

	public static String convertNsNameToFilePath(String nsName) {
		nsName = nsName.replace(".", File.separator);
		nsName = nsName.replace(":", File.separator);
		return nsName;
	}

	/**
	 * Writes the message to the dynamic variables log at the level (1 error, 2 warning, 3 info,
	 * 4 debug).
	 */
	public static void logMessage(int level, String message) {
		DynamicVariablesLogger.log(9999, level, new Object[] { message });
	}
}
