package com.zallador.cloudstreams.nio.actions;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;

/**
 * Deletes the contents of a directory tree, keeping filtered files and
 * directories as well as the source directory itself.
 */
public class SimpleDirDeleteAction extends CloudStreamsAction
{	
	public SimpleDirDeleteAction(Path sourceDir)
	{
		this.sourceDir = sourceDir;
	}

	public FileVisitResult preAction(Path dir, BasicFileAttributes attrs) throws IOException
	{
		if(Files.exists(dir))
		{
			// A filtered directory keeps its whole subtree.
			if (dirFilters.contains(dir.getFileName().toString()))
			{
				return FileVisitResult.SKIP_SUBTREE;
			}
			
			return FileVisitResult.CONTINUE;
		}
		throw new IOException("Directory by name '"+dir.getFileName().toString()+ "' does not exisit");
	}

	public FileVisitResult action(Path file, BasicFileAttributes attrs) throws IOException
	{
		if(Files.exists(file))
		{
			if(!fileFilters.contains(file.getFileName().toString()))
			{
				// A filtered file stays, which leaves its parent directory non-empty.
				Files.delete(file);
			}
		}

		return FileVisitResult.CONTINUE;
	}

	private boolean hasEntries(Path path) throws IOException
	{
		DirectoryStream<Path> dirStream = null;
		
		try
		{
			dirStream = Files.newDirectoryStream(path);
			
			Iterator<Path> iterator = dirStream.iterator();
			if(iterator.hasNext())
			{
				return true;
			}
			
			return false;
		}
		finally
		{
			// Closing in finally releases the directory handle even when iteration throws.
			if(null != dirStream)
			{
				dirStream.close();
			}
		}
	}
	
	public FileVisitResult postAction(Path path, IOException exception) throws IOException
	{
		if(!dirFilters.contains(path.getFileName().toString()))
		{
			// The root is never removed, only its contents.
			if(!(path.equals(sourceDir)))
			{
				// Only directories that are now empty are deleted. A kept file or filtered
				// subdirectory also keeps its parents.
				if(!hasEntries(path))
				{
					Files.delete(path);
				}
			}
		}
		
		return FileVisitResult.CONTINUE;
	}
}
