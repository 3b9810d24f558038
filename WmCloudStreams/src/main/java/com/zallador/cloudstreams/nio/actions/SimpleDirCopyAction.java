/*
 * Mirrors a source tree under targetDir. Each directory is recreated at the same relative path,
 * and each file is copied there with REPLACE_EXISTING, unless a skip list prunes it.
 */
package com.zallador.cloudstreams.nio.actions;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Simple directory copy (existing target files are replaced)
 */
public class SimpleDirCopyAction extends CloudStreamsAction
{

	public SimpleDirCopyAction(Path sourceDir, Path targetDir)
	{
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
	}

	public FileVisitResult preAction(Path dir, BasicFileAttributes attrs) throws IOException
	{
		boolean skipFolder = false;
		for (String dirPath : dirPathFilters)
		{
			// Path.endsWith compares whole name elements, so the filter "a/b" matches src/x/a/b
			// but not src/x/ab.
			if (dir.endsWith(Paths.get(dirPath)))
			{
				skipFolder = true;
			}
		}

		// A directory with a listed name is pruned only if it holds manifest.cpd; otherwise it is
		// copied like any other.
		if ((dirFilters.contains(dir.getFileName().toString()) && Files.exists(dir.resolve("manifest.cpd"))) || skipFolder)
		{
			return FileVisitResult.SKIP_SUBTREE;
		}

		// The first call is for sourceDir itself, whose relative path is empty, so targetDir
		// itself is created if it is missing.
		Path targetPath = targetDir.resolve(sourceDir.relativize(dir));

		if (!Files.exists(targetPath))
		{
			Files.createDirectories(targetPath);
		}
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult action(Path file, BasicFileAttributes attrs) throws IOException
	{
		boolean skipFile = false;

		for (String filePath : filePathFilters)
		{
			if (file.endsWith(Paths.get(filePath)))
			{
				skipFile = true;
			}
		}

		if (!fileFilters.contains(file.getFileName().toString()) && !skipFile)
		{
			Files.copy(file, targetDir.resolve(sourceDir.relativize(file)), copyOption);
		}
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult postAction(Path path, IOException exception) throws IOException
	{
		// Do nothing
		return FileVisitResult.CONTINUE;
	}
}
