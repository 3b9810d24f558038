/*
 * Adapts a CloudStreamsAction to NIO2's FileVisitor so Files.walkFileTree can drive it. Directory
 * entry, each file and directory exit go to preAction, action and postAction, and their results
 * steer the walk.
 */
package com.zallador.cloudstreams.nio;

import com.zallador.cloudstreams.nio.actions.CloudStreamsAction;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * FileVisitor that delegates all visiting work to a CloudStreamsAction.
 * Failures while visiting a file are rethrown.
 */
public class CloudStreamsFileVisitor implements FileVisitor<Path>
{
	private CloudStreamsAction action;

	public CloudStreamsFileVisitor(CloudStreamsAction action)
	{
		super();
		this.action = action;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
	{
		return action.preAction(dir, attrs);
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
	{
		return action.action(file, attrs);
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException
	{		
		return action.postAction(dir, exception);
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException
	{
		// Rethrowing ends the walk and passes the error to whoever called walkFileTree or trigger,
		// so an unreadable entry is not skipped quietly.
		throw exception;
	}
}
