/*
 * Moves or renames a connector's directory inside a provider package, from an old project and
 * connector id to new ones, and keeps a temporary backup so the change can be rolled back. update
 * first copies the old connector tree to a temp location, then creates the target directories,
 * copies the tree across and renames its descriptor from the old id's .xml to the new id's .xml.
 * Unless both the id and the project are unchanged, it then deletes the old connector directory,
 * and the old project directory if that is now empty. Callers can then call restoreBackup to put
 * the saved tree back, or cleanUp to delete the temp files; both do nothing until update has run.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.connector;

import com.zallador.cloudstreams.ctk.dev.api.impl.util.ResourceUtil;
import com.zallador.cloudstreams.nio.actions.SimpleDirCopyAction;
import com.zallador.cloudstreams.nio.actions.SimpleDirDeleteAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class ConnectorUpdater {

	private String provider;

	private String oldConnectorId;

	private String newConnectorId;

	private String oldProject;

	private String newProject;

	/**
	 * All four paths are derived once, in the constructor, from the provider, project and id;
	 * update, Backup and restore all work on them.
	 */
	private Path oldConnectorPath;

	private Path newConnectorPath;
	
	private Path oldProjectPath;

	private Path newProjectPath;

	/**
	 * Set by update and read by restoreBackup and cleanUp; it stays null until update runs.
	 */
	private Backup backup;

	/**
	 * Paths are resolved eagerly, so an id or project name that normalises outside its base
	 * directory makes the constructor throw IllegalArgumentException from ConnectorUtil.
	 */
	public ConnectorUpdater(String provider, String oldConnectorId, String oldProject, String newConnectorId,
			String newProject) {
		this.provider = provider;
		this.oldConnectorId = oldConnectorId;
		this.oldProject = oldProject;
		this.newConnectorId = newConnectorId;
		this.newProject = newProject;
		initialize();
	}

	private void initialize() {
		oldConnectorPath = ConnectorUtil.getConnectorDir(provider, oldProject, oldConnectorId);
		newConnectorPath = ConnectorUtil.getConnectorDir(provider, newProject, newConnectorId);
		oldProjectPath = ConnectorUtil.getProjectPath(provider, oldProject);
		newProjectPath = ConnectorUtil.getProjectPath(provider, newProject);
	}

	public void update() throws IOException {
		// Locks on this instance so that two update calls on the same updater cannot interleave
		// their copy, rename and delete steps.
		synchronized (this) {

			// The backup is taken before anything changes, because its constructor copies the old
			// tree that the later steps delete.
			this.backup = takeBackup();

			if (!Files.exists(this.newProjectPath)) {
				Files.createDirectories(this.newProjectPath);
			}
			if (!Files.exists(this.newConnectorPath)) {
				Files.createDirectories(this.newConnectorPath);
			}

			// If either id is empty, only the target directories are created and nothing is
			// copied, renamed or removed.
			if (!ResourceUtil.isStringEmpty(oldConnectorId) && !ResourceUtil.isStringEmpty(newConnectorId)) {
				SimpleDirCopyAction copyAction = new SimpleDirCopyAction(oldConnectorPath, newConnectorPath);
				copyAction.trigger();
				// The descriptor is named after the connector id, so old-id.xml becomes
				// new-id.xml; when the ids and paths are equal, Files.move sees the same file and
				// does nothing.
				Files.move(newConnectorPath.resolve(oldConnectorId + ".xml"),
						newConnectorPath.resolve(newConnectorId + ".xml"));
				// Deletion is skipped only when both the id and the project stay the same, because
				// then old and new are one directory; renaming connector a to b within one project
				// still deletes a's directory.
				if (!(oldConnectorId.equals(newConnectorId) && isProjectEqual())) {
					SimpleDirDeleteAction dirDelete = new SimpleDirDeleteAction(oldConnectorPath);
					dirDelete.trigger();
					// deleteIfExists removes the directory entry itself if it is still present
					// after the delete action.
					Files.deleteIfExists(oldConnectorPath);
					Stream<Path> list = null;
					try {
						// Files.list opens a directory stream that must be closed, hence the
						// finally block; count() consumes the stream.
						list = Files.list(oldProjectPath);
						// With a null project the path is the shared dev/connectors root, which is
						// kept even when it is empty.
						if (oldProject != null && list.count() == 0) {
							Files.deleteIfExists(oldProjectPath);
						}
					} finally {
						if (list != null) {
							list.close();
						}
					}
				}
			}
		}

	}

	/**
	 * Returns true only when both project names resolve to the same project directory.
	 */
	private boolean isProjectEqual() {
		if (oldProjectPath.equals(newProjectPath)) {
			return true;
		}
		return false;
	}

	public void restoreBackup() throws IOException {
		if (this.backup != null) {
			this.backup.restore();
		}
	}

	public void cleanUp() throws IOException {
		if (this.backup != null) {
			this.backup.cleanUp();
		}
	}

	private Backup takeBackup() throws IOException {
		return new Backup();
	}

	/**
	 * Holds a copy of the old connector tree under a fresh temp directory, laid out as
	 * <tmp>/<millis>/<project>/<id>, or <tmp>/<millis>/<id> when there is no project.
	 */
	class Backup {
		private Path tmpDirConnectorPath;

		private Path tempPath;

		private Path rootTmpPath;

		public Backup() throws IOException {
			Path tmpDirPath = Files.createTempDirectory(null);
			this.rootTmpPath = tmpDirPath;
			init(tmpDirPath, ConnectorUpdater.this.oldConnectorPath);
		}

		private void init(Path tmpDirPath, Path oldConnectorPath) throws IOException {
			long currentTimeMillis = System.currentTimeMillis();
			this.tempPath = Paths.get(tmpDirPath.toString(), Long.toString(currentTimeMillis));
			if (ConnectorUpdater.this.oldProject != null) {
				tmpDirPath = Paths.get(tempPath.toString(), ConnectorUpdater.this.oldProject,
						ConnectorUpdater.this.oldConnectorId);
			} else {
				tmpDirPath = Paths.get(tempPath.toString(), ConnectorUpdater.this.oldConnectorId);
			}
			this.tmpDirConnectorPath = Files.createDirectories(tmpDirPath);
			SimpleDirCopyAction copyAction = new SimpleDirCopyAction(oldConnectorPath, tmpDirConnectorPath);
			copyAction.trigger();
		}

		/**
		 * Removes the timestamp subtree and then the root temp directory; deleteIfExists fails
		 * with DirectoryNotEmptyException if anything else is left in the root.
		 */
		public void cleanUp() throws IOException {
			SimpleDirDeleteAction dirDelete = new SimpleDirDeleteAction(this.tempPath);
			dirDelete.trigger();
			Files.deleteIfExists(this.tempPath);
			Files.deleteIfExists(this.rootTmpPath);
		}

		/**
		 * Copies the saved tree back to the old path, then deletes the new path unless it is the
		 * same directory, since deleting it then would remove the files just restored.
		 */
		public void restore() throws IOException {
			SimpleDirCopyAction copyAction = new SimpleDirCopyAction(this.tmpDirConnectorPath,
					ConnectorUpdater.this.oldConnectorPath);
			copyAction.trigger();
			if (Files.exists(ConnectorUpdater.this.newConnectorPath)
					&& !ConnectorUpdater.this.newConnectorPath.equals(ConnectorUpdater.this.oldConnectorPath)) {
				SimpleDirDeleteAction dirDelete = new SimpleDirDeleteAction(ConnectorUpdater.this.newConnectorPath);
				dirDelete.trigger();
			}
		}
	}
	   public static void main(String[] args) {
	        Integer i = 126;
	        System.out.println(i.intValue());
	    }

}
