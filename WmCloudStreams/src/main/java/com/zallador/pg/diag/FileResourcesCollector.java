/*
 * Gathers diagnostic files from an IS home directory into a list of ResourceEntry objects, which
 * callers read through getResources. All collection happens in the constructor: it resolves the
 * home directory, sets the exclusion sets and calls buildFileList. buildFileList adds selected log
 * files, caching and web-service configs, server.cnf, start scripts and temp-dir tc-config files.
 * It then walks the package directory through insertRecursiveFilesIntoZip, which recurses using
 * the shared exclusion sets and getPackageName's cached result. If no home directory resolves or
 * it does not exist, the list stays empty.
 */
package com.zallador.pg.diag;

import com.zallador.pg.util.ProductUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects IS file resources to help in troubleshooting a support case.
 */
class FileResourcesCollector {
	/**
	 * Output list, filled only during construction; each entry pairs a name such as
	 * "is/logs/server.log" with its file.
	 */
	protected List<ResourceEntry> entries = null;
	protected File isHomeDir = null;
	private final static String IS_HOME_KEY = "watt.server.homeDir";
	/**
	 * excludedDirs and excludedSuffixes stay null unless the home directory exists;
	 * insertRecursiveFilesIntoZip uses them without a null check and is reached only from
	 * buildFileList, which runs only after they are set.
	 */
	private Set<String> excludedDirs = null;
	private Set<String> excludedSuffixes = null;
	private String packageName = null;
	/*---------------------------------------------------------------------------
	 *  Constructors
	 *--------------------------------------------------------------------------*/
	public FileResourcesCollector(String isHome) {
		entries = new ArrayList<ResourceEntry>();

		// A null argument falls back to the watt.server.homeDir system property; if that is also
		// unset, no files are collected.
		if (isHome==null) {
			isHome = System.getProperty(IS_HOME_KEY);
		}
		if (isHome!=null) {
			isHomeDir = new File(isHome);
			if (isHomeDir.exists()) {
				// These are the package subdirectories skipped during the package walk, and the
				// file suffixes (the text after the last dot of the path) that are never
				// collected.
				excludedDirs = new TreeSet<String>(Arrays.asList("code","doc","lib", "ns","pub","resources","templates"));
				excludedSuffixes = new TreeSet<String>(Arrays.asList("jar","class","mar"));
				buildFileList();
			}
		}

	}
	public FileResourcesCollector() {
		this(null);
	}
	/**
	 * Returns the live list, not a copy, so changes by the caller show in this collector.
	 */
	List<ResourceEntry> getResources() {
		return entries;
	}
	/*---------------------------------------------------------------------------
	 *  Private Methods
	 *--------------------------------------------------------------------------*/
	private void buildFileList() {
		// Limits: server logs after the first stop at 50 MB (52,428,800 bytes), the other logs
		// stop at 10 MB, and at most three server logs are kept.
		long serverLogMaxSize = 50 * 1024 * 1024;
		long maxSize = 10 * 1024 * 1024;
		int maxCount = 3;
		// Starts at now and moves back to the oldest server log taken; if none is taken, the
		// one-day window for WMERROR, caching and ehcache files ends at the current time.
		long oldestServerLogMillis = System.currentTimeMillis();

		// Get IS logs folder files...
		File logsDir = new File(isHomeDir, "logs");
		if (logsDir.exists()) {
			//Get IS's server log files...
			File[] theFiles = logsDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return ((!pathname.isHidden()) && (pathname.exists()) && (pathname.getName().startsWith("server.")));
				}
			});
			int fileCount = theFiles==null ? 0 : theFiles.length;
			if (fileCount>0) {
				// Sorts newest first by modification time, so the limits below drop the oldest
				// files.
				Arrays.sort(theFiles, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (o1.lastModified()<o2.lastModified()) {
							return 1;
						}
						else {
							if (o1.lastModified()>o2.lastModified()) {
								return -1;
							}
						}
						return 0;
					}
				});
				int idx = 0;
				for (File logFile : theFiles) {
					// The newest server log is always taken whatever its size; after it,
					// collection stops at the first file over 50 MB or at the fourth file. E.g.
					// sizes 80 MB, 20 MB, 60 MB keep only the first two.
					if ((++idx>1) && (logFile.length()>serverLogMaxSize)) {
						break;
					}
					else if (idx > maxCount) {
						break;
					}

					final String resourcePrefix = "is/logs/";
					entries.add(new FileResourceEntry(resourcePrefix + logFile.getName(), logFile));
					// Files run newest first, so this ends as the time of the oldest server log
					// added.
					oldestServerLogMillis = logFile.lastModified();
				}
			}

			// Look for WMERROR* files...
			theFiles = logsDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return ((!pathname.isHidden()) && (pathname.exists()) && (pathname.getName().startsWith("WMERROR")));
				}
			});
			fileCount = theFiles==null ? 0 : theFiles.length;
			if (fileCount>0) {
				Arrays.sort(theFiles, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (o1.lastModified()<o2.lastModified()) {
							return 1;
						}
						else {
							if (o1.lastModified()>o2.lastModified()) {
								return -1;
							}
						}
						return 0;
					}
				});
				int idx = 0;
				for (File logFile : theFiles) {
					++idx;
					// Take each WMERROR file up to a day old  - or up to 10MB in size.  Stop at first file outside those range...
					boolean isTooOld = logFile.lastModified() < (oldestServerLogMillis-(24 * 60 * 60 * 1000));
					if ((idx>1) && (logFile.length()>maxSize)) {
						break;
					}
					else if (isTooOld) {
						break;
					}
					final String resourcePrefix = "is/logs/";
					entries.add(new FileResourceEntry(resourcePrefix + logFile.getName(), logFile));
				}
			}

			// Look for caching* files...
			theFiles = logsDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return ((!pathname.isHidden()) && (pathname.exists()) && (pathname.getName().startsWith("caching")));
				}
			});
			fileCount = theFiles==null ? 0 : theFiles.length;
			if (fileCount>0) {
				int idx = 0;
				for (File logFile : theFiles) {
					++idx;
					// Take each caching file up to a day old  - or up to 10MB in size.  Stop at first file outside those range...
					boolean isTooOld = logFile.lastModified() < (oldestServerLogMillis-(24 * 60 * 60 * 1000));
					if ((idx>1) && (logFile.length()>maxSize)) {
						break;
					}
					else if (isTooOld) {
						break;
					}
					final String resourcePrefix = "is/logs/";
					entries.add(new FileResourceEntry(resourcePrefix + logFile.getName(), logFile));
				}
			}

			// Look for ehcache* files...
			theFiles = logsDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return ((!pathname.isHidden()) && (pathname.exists()) && (pathname.getName().startsWith("ehcache")));
				}
			});
			fileCount = theFiles==null ? 0 : theFiles.length;
			if (fileCount>0) {
				int idx = 0;
				for (File logFile : theFiles) {
					++idx;
					// Take each ehcache file up to a day old  - or up to 10MB in size.  Stop at first file outside those range...
					boolean isTooOld = logFile.lastModified() < (oldestServerLogMillis-(24 * 60 * 60 * 1000));
					if ((idx>1) && (logFile.length()>maxSize)) {
						break;
					}
					else if (isTooOld) {
						break;
					}
					final String resourcePrefix = "is/logs/";
					entries.add(new FileResourceEntry(resourcePrefix + logFile.getName(), logFile));
				}
			}
		}

		// Look for Terracota config files...
		File cacheConfigDir = new File(isHomeDir, "config/Caching");
		if (cacheConfigDir.exists()) {
			File[] theFiles = cacheConfigDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return ((!pathname.isHidden()) && (pathname.exists()));
				}
			});
			int fileCount = theFiles==null ? 0 : theFiles.length;
			if (fileCount>0) {
				for (File cfgFile : theFiles) {
					String resourceName = "is/config/Caching/" + cfgFile.getName();
					entries.add(new FileResourceEntry(resourceName, cfgFile));
				}
			}
		}

		// Look for Terracota client side configs - in <TMP>/tc-config files...
		String tmpPath = System.getProperty("java.io.tmpdir");
		File tmpDir = new File(tmpPath);
		if (tmpDir.exists()) {
			File[] theFiles = tmpDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return ((!pathname.isHidden()) && (pathname.exists()) && (pathname.getName().startsWith("tc-config")));
				}
			});
			if (theFiles!=null) {
				Arrays.sort(theFiles, new Comparator<File>() {
					@Override
					public int compare(File o1, File o2) {
						if (o1.lastModified()<o2.lastModified()) {
							return 1;
						}
						else {
							if (o1.lastModified()>o2.lastModified()) {
								return -1;
							}
						}
						return 0;
					}
				});
			}
			int fileCount = theFiles==null ? 0 : theFiles.length;
			if (fileCount>0) {
				int idx = 0;
				for (File cfgFile : theFiles) {
					String resourceName = "tmpdir/" + cfgFile.getName();
					entries.add(new FileResourceEntry(resourceName, cfgFile));
					// The check follows the add, so up to 26 files are taken: the 26th add raises
					// idx to 26 and ends the loop.
					if (++idx > 25) {
						break;
					}
				}
			}
		}

		// Look for axis2.xml in IS_HOME/config/wss...
		File axis2Cfg = new File(isHomeDir, "config/wss/axis2.xml");
		if (axis2Cfg.exists()) {
			String resourceName = "is/config/wss/" + axis2Cfg.getName();
			entries.add(new FileResourceEntry(resourceName, axis2Cfg));
		}

		// Server config file...
		final String SERVER_CONFIG_FILE = "server.cnf";
		File serverCnf = new File(isHomeDir, "config/" + SERVER_CONFIG_FILE);
		if (serverCnf.exists()) {
			String resourceName = "is/config/" + SERVER_CONFIG_FILE;
			entries.add(new FileResourceEntry(resourceName, serverCnf));
		}

		// Look for start/stop script files...
		File binDir = new File(isHomeDir, "bin");
		if (binDir.exists()) {
			// Collect server.bat and server.sh files...
			File f = new File(binDir, "server.bat");
			if (f.exists()) {
				entries.add(new FileResourceEntry("is/bin/" + f.getName(), f));
			}
			f = new File(binDir, "server.sh");
			if (f.exists()) {
				entries.add(new FileResourceEntry("is/bin/" + f.getName(), f));
			}
			// Collect environment override files...
			f = new File(binDir, "setenv.bat");
			if (f.exists()) {
				entries.add(new FileResourceEntry("is/bin/" + f.getName(), f));
			}
			f = new File(binDir, "setenv.sh");
			if (f.exists()) {
				entries.add(new FileResourceEntry("is/bin/" + f.getName(), f));
			}

			// Collect Mediator related files - recursively...
			String pkgName = getPackageName();
			File medPkgDir = new File(isHomeDir, "packages/" + pkgName);
			if (medPkgDir.exists()) {
				insertRecursiveFilesIntoZip(pkgName, medPkgDir);
			}
		}
	}
	/**
	 * Adds every file below fileToInsert, named rootPath plus its relative path, and recurses into
	 * subdirectories unless they are skipped below.
	 */
	private void insertRecursiveFilesIntoZip(String rootPath, File fileToInsert) {

		File[] theFiles = fileToInsert.listFiles(new FileFilter() {
			public boolean accept(File candidate) {
				String path = candidate.getAbsolutePath();
				boolean suffixOk = true;
				// The suffix is whatever follows the last dot in the full path, e.g.
				// "/p/lib/a.jar" gives "jar" and is dropped; directories are filtered the same
				// way.
				String[] parts = path.split("\\.");
				int sz = parts==null ? 0 : parts.length;
				if (sz>1) {
					if (excludedSuffixes.contains(parts[sz-1])) {
						suffixOk = false;
					}
				}
				return ((!candidate.isHidden()) && (candidate.exists()) && suffixOk);
			}
		});

		// listFiles returns null when the path is not a readable directory; nothing is added then.
		if (theFiles==null) {
			return;
		}
		// Now bring in those contents into zip archive...
		for (File file : theFiles) {
			if (file.isDirectory()) {
				// Should we recurse into this directory. We exclude certain directories to speed things up...
				File parent = file.getParentFile();
				boolean ok2Recurse = true;
				if (parent!=null) {
					// Only children of a directory named like the package (case ignored) are
					// checked against excludedDirs, so WmCloudStreams/lib is skipped but
					// WmCloudStreams/config/lib is walked.
					if (getPackageName().equalsIgnoreCase(parent.getName())) {
						// Within Mediator package. Code, lib, pub and templates type subdirectories do not need to be collected.
						if (!excludedDirs.contains(file.getName())) {
							ok2Recurse = true;
						}
						else {
							// Within Mediator's code, lib, pub, templates folder. Do NOT recurse...
							ok2Recurse = false;
						}
					}
				}
				if (ok2Recurse) {
					//recursively insert contents into zip
					String newPath = null;
					// An empty or null rootPath makes the child path just the directory name,
					// avoiding a leading slash.
					int sz = rootPath==null ? 0 : rootPath.length();
					if (sz>0) {
						newPath = rootPath + "/" + file.getName();
					}
					else {
						newPath = file.getName();
					}
					insertRecursiveFilesIntoZip(newPath, file);
				}
			}
			else {
				//insert file
				entries.add(new FileResourceEntry(rootPath + "/" + file.getName(), file));
			}
		}
	}
	/*---------------------------------------------------------------------------
	 * Some helper methods
	 *--------------------------------------------------------------------------*/
	String getPackageName(){
		// Decided once from ProductUtils.isExecutingCloudStreams and cached in packageName for
		// later calls, including each directory check during the walk.
		if (packageName==null) {
			if (ProductUtils.isExecutingCloudStreams()) {
				packageName = "WmCloudStreams";
			}
			else {
				packageName = "WmMediator";
			}
		}
		return packageName;
	}
}
