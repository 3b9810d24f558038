/*
 * Base for tree-walk actions, holding the source and target roots, the copy option and four skip
 * lists that subclasses read in their three callbacks. Callers add skip rules first and then call
 * trigger, which walks sourceDir through a CloudStreamsFileVisitor.
 */
package com.zallador.cloudstreams.nio.actions;

import com.zallador.cloudstreams.nio.CloudStreamsFileVisitor;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for actions run while walking a directory tree with NIO2.
 */
public abstract class CloudStreamsAction
{
	/**
	 * The filters are plain strings. Each subclass decides whether an entry matches a bare name or
	 * a path suffix.
	 */
	protected List<String> fileFilters = new ArrayList<String>();
	protected List<String> dirFilters = new ArrayList<String>();
	protected List<String> dirPathFilters = new ArrayList<String>();
	protected List<String> filePathFilters = new ArrayList<String>();
	protected StandardCopyOption copyOption = StandardCopyOption.REPLACE_EXISTING;

	CloudStreamsActionAttributes eventAttr;
	protected Path targetDir;
	protected Path sourceDir;

	public CloudStreamsActionAttributes getEventAttributes()
	{
		return eventAttr;
	}

	public abstract FileVisitResult preAction(Path dir, BasicFileAttributes attrs) throws IOException;

	public abstract FileVisitResult action(Path file, BasicFileAttributes attrs) throws IOException;

	public abstract FileVisitResult postAction(Path path, IOException exception) throws IOException;

	public void skipFile(String fileName)
	{
		fileFilters.add(fileName);
	}

	public void skipDirectory(String directoryName)
	{
		dirFilters.add(directoryName);
	}

	public void skipDirPath(String path)
	{
		dirPathFilters.add(path);
	}

	public void skipFilePath(String path)
	{
		filePathFilters.add(path);
	}

	/**
	 * sourceDir must be non-null by now; the subclass constructors set it.
	 */
	public void trigger() throws IOException
	{
		Files.walkFileTree(sourceDir, new CloudStreamsFileVisitor(this));
	}
}
