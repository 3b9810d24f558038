/*
 * Static NIO2 helpers for directory work: creating or reusing a directory, testing for one, and
 * copying trees. Both copy helpers build a SimpleDirCopyAction and walk the source tree through a
 * CloudStreamsFileVisitor. simpleDirCopy calls Files.walkFileTree directly; copyNamespace goes
 * through the action's trigger.
 */
package com.zallador.cloudstreams.nio;

import com.zallador.cloudstreams.nio.actions.CloudStreamsAction;
import com.zallador.cloudstreams.nio.actions.SimpleDirCopyAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/**
 * Utility functions built on NIO2, e.g. creating and copying directories.
 */
public class NIOUtils
{
	/**
	 * Simple directory copy (existing target files are replaced)
	 * 
	 * @param sourceDir
	 * @param targetDir
	 * @throws IOException
	 */
	public static void simpleDirCopy(Path sourceDir, Path targetDir) throws IOException
	{
		SimpleDirCopyAction dirCopyAction = new SimpleDirCopyAction(sourceDir, targetDir);
  		Files.walkFileTree(sourceDir, NIOUtils.createCloudStreamsFileVisitor(dirCopyAction));  
	}

	public static Path createDirectory(String location, String dirName) throws Exception
	{
		// The parts are joined with the platform separator, so "/tmp" and "x" give /tmp/x.
		// Files.createDirectory makes only that last level and fails if the parent is missing.
		StringBuffer tempDirLocBuf = new StringBuffer(location);
		tempDirLocBuf.append(File.separator);
		tempDirLocBuf.append(dirName);

		Path tempDirPath = Paths.get(tempDirLocBuf.toString());

		if (!Files.exists(tempDirPath))
		{
			return Files.createDirectory(tempDirPath);
		}

		// An existing entry is returned as is, even when it is a file.
		return tempDirPath;
	}

	public static boolean isDir(Path path)
	{
		if (path != null && Files.exists(path))
		{
			return Files.isDirectory(path);
		}

		return false;
	}

	public static CloudStreamsFileVisitor createCloudStreamsFileVisitor(CloudStreamsAction visitorAction)
	{
		return new CloudStreamsFileVisitor(visitorAction);
	}

	public static void copyNamespace(Path srcNsDir, Path trgtNsDir, String srcNs) throws IOException {
		// A name with a colon is refused before any directory is touched.
		if (srcNs.indexOf(":") != -1) {
			throw new IOException("Source namespace '" + srcNs + "' contains a node");
		}
		// Each dot-separated part is one folder level. For "a.b", a then a/b are resolved on both
		// sides, and a missing target level is created only where the matching source level
		// exists.
		String folders[] = srcNs.split(Pattern.quote("."));
		for (String folder : folders) {
			srcNsDir = srcNsDir.resolve(folder);
			trgtNsDir = trgtNsDir.resolve(folder);
			if (!Files.exists(trgtNsDir) && Files.exists(srcNsDir)) {
				Files.createDirectory(trgtNsDir);
			}
		}
		// The copy runs only when the full namespace folder exists on both sides.
		if (Files.exists(srcNsDir) && Files.exists(trgtNsDir)) {
			SimpleDirCopyAction action = new SimpleDirCopyAction(srcNsDir, trgtNsDir);
			action.trigger();
		}
	}
}
