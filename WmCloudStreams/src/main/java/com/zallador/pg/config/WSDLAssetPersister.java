/*
 * Saves a service's WSDL jar bytes into its service directory and unpacks the jar's entries next
 * to it. store finds the directory through getVSDLocation, then storeBytes writes "<service>.jar"
 * and extracts it there. ProxyLoader reads a jar of that name back from the service directory when
 * it loads the service. Extraction resolves every entry to a canonical path and throws IOException
 * for the first one that falls outside the target directory. Subclasses can change the location,
 * as VirtualServicePersister does.
 */
package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;

public class WSDLAssetPersister {

    static final PGLoggingResources LOG_RES =
            new PGLoggingResources(WSDLAssetPersister.class,
                    PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    static WmJournalLogger logger = LOG_RES.logger();

    String serviceName;
    byte bytes[];

    public WSDLAssetPersister(String serviceName, byte bytes[]) {
        this.serviceName = serviceName;
        this.bytes = bytes;
    }

    /**
     * Returns false when there are no bytes or no directory, and true once extraction has run
     * through.
     */
    public boolean store() throws IOException {
        boolean isStored = false;
        if (bytes != null) {
            File serviceDir = getVSDLocation();
            if (serviceDir != null) {
                isStored = storeBytes(bytes, serviceDir);
            }
        }

        return isStored;
    }

    /**
     * Default location: the proxyLoader bean's directory, or the default directory if that is
     * empty, with the service name appended. Returns null instead of creating a directory that
     * does not exist.
     */
    protected File getVSDLocation() {
        ProxyLoader loader =
                (ProxyLoader) ConfigUtil.getInstance().getBean("proxyLoader");

        String proxyDir = loader.getProxyLocation();
        if (StringUtils.isEmpty(proxyDir)) {
            proxyDir = loader.getDefaultVirtualServiceDirectory();
        }

        File serviceDir = new File(proxyDir, serviceName);

        if (serviceDir.exists()) {
            logger.debug("0050.0072", new Object[] { serviceName,
                    serviceDir.getAbsolutePath()
            });
        } else {
            logger.warn("0050.0071", serviceName);
            serviceDir = null;
        }

        return serviceDir;
    }

    protected boolean storeBytes(byte bytes[], File destination)
            throws IOException {
        boolean isStored = false;
        // An empty array is handled like null: nothing is written and the result is false.
        if ((bytes != null) && (bytes.length > 0)) {
            String jarName = serviceName + ".jar";

            // The bytes are first saved as a file because JarFile opens archives from disk. The
            // jar stays in the directory after extraction.
            File wsdlAssetsFile = persistJarBytes(jarName, bytes, destination);
            isStored = extractJarContentsTo(wsdlAssetsFile, destination);
        }

        return isStored;
    }

    protected File persistJarBytes(String inJarName, byte[] inBytes,
            File inJarDir) throws IOException {
        // persist the JAR to the dir
        File returnFile = new File(inJarDir, inJarName);
        FileOutputStream tmpFos = null;
        try {
            tmpFos = new FileOutputStream(returnFile);
            tmpFos.write(inBytes);
        } finally {
            if (tmpFos != null) {
                tmpFos.close();
            }
        }

        return returnFile;
    }

    protected boolean extractJarContentsTo(File inJarName, File inDestDir)
            throws IOException {
        JarFile jarFile = null;
        boolean rc = false;

        try {
            // The archive is closed in finally, even when extraction throws.
            jarFile = new JarFile(inJarName);
            rc = extractJarContentsTo(jarFile, inDestDir);
        } finally {
            if (jarFile != null) {
                jarFile.close();
            }
        }
        return rc;

    }

    protected boolean extractJarContentsTo(JarFile inJar, File inDestDir)
            throws IOException {

        JarEntry nextEntry;
        File entryDestFile;
        // Entries come in archive order, so a file can arrive before its directory entry;
        // ensureParentDirs creates the missing parents.
        Enumeration en = inJar.entries();
        while (en.hasMoreElements()) {
            nextEntry = (JarEntry) en.nextElement();

            // check to see if we have to worry about ensuring parent structures
            // first..
            entryDestFile = new File(assembleFullEntryName(nextEntry, inDestDir));

            // Stops the whole extraction at the first entry that escapes the directory; entries
            // already written stay on disk.
            if (!isWithinDirectory(entryDestFile, inDestDir)) {
                throw new IOException("Jar entry " + nextEntry.getName()
                        + " is outside of the target directory");
            }

            if (nextEntry.isDirectory()) {
                if (!entryDestFile.isDirectory() && !entryDestFile.mkdirs()) {
                    logger.warn("0050.0101",
                            new Object[] { entryDestFile.getAbsoluteFile() });
                }
                continue;
            }
            // A true result means something else already sits at that path as a directory, so the
            // entry is not written.
            if (ensureParentDirs(entryDestFile)) {
                continue;
            }
            extracyJarEntry(inJar, nextEntry, entryDestFile);
        }

        // Returns true whenever no exception was thrown.
        return true;
    }

    private boolean isWithinDirectory(File inFile, File inDir)
            throws IOException {
        // Canonical paths resolve ".." and links. For example, with directory /p/svc, the entry
        // "../other/a.wsdl" resolves to /p/other/a.wsdl, which does not start with "/p/svc/" and
        // is rejected. The trailing separator stops /p/svc2 from matching /p/svc.
        String dirPath = inDir.getCanonicalPath();
        String filePath = inFile.getCanonicalPath();
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath
                : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
    }

    protected String assembleFullEntryName(JarEntry inEntry, File inDestDir) {
        String fullname =
                inDestDir + File.separator + inEntry.getName();

        return fullname;
    }

    protected boolean ensureParentDirs(File inTargetFile) {
        boolean rc = false;

        if (inTargetFile.isDirectory()) {
            if (!inTargetFile.mkdir()) {
                logger.warn("0050.0101",
                        new Object[] { inTargetFile.getAbsoluteFile() });
            }

            rc = true;
        } else {
            // Creates any missing parents and returns false so that the caller writes the file.
            // mkdirs returns false when the parents already exist, so this warning can also appear
            // in that case.
            if (!inTargetFile.getParentFile().mkdirs()) {
                logger.warn("0050.0101", new Object[] { inTargetFile.getParentFile().getPath() });
            }
        }

        return rc;
    }

    protected void extracyJarEntry(JarFile inJar, JarEntry inEntry,
            File inDestFile) throws IOException {
        FileOutputStream fos = null;
        // Copies in chunks of 4096 bytes until read returns zero or less, which at the end of the
        // entry is -1.
        byte buf[] = new byte[4096];
        int len = 0;

        try {
            InputStream is = inJar.getInputStream(inEntry);

            fos = new FileOutputStream(inDestFile);

            do {
                len = is.read(buf);
                if (len > 0) {
                    fos.write(buf, 0, len);
                }
            } while (len > 0);

        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

}
