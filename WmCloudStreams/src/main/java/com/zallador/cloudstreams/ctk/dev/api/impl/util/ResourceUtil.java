/*
 * Gives file-tree helpers for copying and deleting directories, builders for error documents from
 * resource and validation exceptions, and small string checks. The helpers share no state, so each
 * method can be called on its own.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.util;

import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class ResourceUtil {

	public static void copyFiles(Path sourceDirPath, Path targetDirPath) throws IOException {
		// preVisitDirectory creates each mirrored directory before the files inside it are
		// visited. Files.copy without options throws if a target file already exists.
		Files.walkFileTree(sourceDirPath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(targetDirPath.resolve(sourceDirPath.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

				Files.copy(file, targetDirPath.resolve(sourceDirPath.relativize(file)));
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public static void deleteDirectories(Path targetDirPath) throws IOException {
		// Files are deleted in visitFile, and each directory is deleted only after its contents in
		// postVisitDirectory, so the root itself goes last.
		Files.walkFileTree(targetDirPath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public static IData createErrorDocument(ResourceException reEx) {
		IData errorData = IDataFactory.create();
		ValuesEmulator.put(errorData, "code", reEx.getErrorCode().getErrorSummary());
		ValuesEmulator.put(errorData, "key", reEx.getKey());
		ValuesEmulator.put(errorData, "message", reEx.getMessage());
		// detail is written only when present, as a one-element string array.
		if (reEx.getDetail() != null) {
			ValuesEmulator.put(errorData, "detail", new String[] { reEx.getDetail() });
		}
		return errorData;
	}

	public static IData createValidationErrorDocument(ValidationException validationException) {
		IData errorData = IDataFactory.create();
		ValuesEmulator.put(errorData, "code", validationException.getErrorCode().getErrorSummary());
		ValuesEmulator.put(errorData, "key", validationException.getKey());
		ValuesEmulator.put(errorData, "message", validationException.getMessage());
		// Unlike createErrorDocument, detail is always written, as an array holding each entry of
		// the error list.
		ValuesEmulator.put(errorData, "detail",
				validationException.getErrorList().toArray(new String[validationException.getErrorList().size()]));
		return errorData;
	}

	public static boolean isNsConvention(String connectorId, String serviceName, String existingNsName) {
		boolean isNsConvention = false;

		StringBuffer conventionNs = new StringBuffer(connectorId);
		conventionNs.append(".").append(serviceName);

		// Matches on the "<connectorId>.<serviceName>" prefix. For example, "crm" and "acct" match
		// "crm.acct.ops", and a null name gives false.
		if ((existingNsName != null) && (existingNsName.startsWith(conventionNs.toString()))) {
			isNsConvention = true;
		}

		return isNsConvention;
	}

	public static boolean isStringEmpty(String input) {

		return (input == null || input.isEmpty()) ? true : false;
	}

}
