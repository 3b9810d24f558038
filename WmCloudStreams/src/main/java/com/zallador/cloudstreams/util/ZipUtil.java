/*
 * Extracts every entry of a zip file into a freshly recreated output directory. The directory is
 * deleted and made again, and each entry's canonical path is checked against it. Directories are
 * then created and files are streamed out through a 2048-byte buffer. Any stream or check failure
 * propagates as an IOException and leaves whatever was extracted before it in place.
 */
package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.webmethods.sc.LocalizedMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ZipUtil implements ICloudStreamsLogger
{
    public static final int BUFFER = 2048;

    public static void decompress(File pkgTemplateZip, File outputDir) throws IOException
    {
        // Existing contents are removed first, so the output holds only what this zip contains.
        if (outputDir.exists())
        {
            FileUtils.deleteDirectory(outputDir);
        }

        // mkdir creates only the last path element, so a missing parent makes it fail, and the
        // method then throws the localized error below instead of extracting.
        boolean isCreated = outputDir.mkdir();

        if (isCreated)
        {

            ZipFile zipfile = new ZipFile(pkgTemplateZip);

            Enumeration<?> e = zipfile.entries();
            try
            {
                // Canonical paths resolve '..' and symbolic links, so the comparison below sees
                // where an entry really lands.
                String outputDirPath = outputDir.getCanonicalPath();
                while (e.hasMoreElements())
                {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    coreLogger.debug("0101.0043", entry.getName());

                    File outputFile = new File(outputDir, entry.getName());
                    // reject entries that would be extracted outside of the output directory
                    String outputFilePath = outputFile.getCanonicalPath();
                    // The separator is appended so that a sibling such as /tmp/outer is not
                    // accepted for /tmp/out. An entry like ../x resolving to /tmp/x fails the
                    // check and aborts the whole extraction.
                    if (!outputFilePath.equals(outputDirPath)
                            && !outputFilePath.startsWith(outputDirPath + File.separator))
                    {
                        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                    }
                    if (entry.isDirectory())
                    {
                        // A directory that cannot be created is only logged; a later file inside
                        // it then fails when its output stream is opened.
                        if (!outputFile.exists() && !outputFile.mkdirs())
                        {
                            coreLogger.warn("0101.0042", outputFile.getAbsolutePath());
                        }
                    }
                    else
                    {
                        BufferedInputStream is = null;
                        BufferedOutputStream dest = null;
                        FileOutputStream fos = null;
                        int count;
                        byte data[] = new byte[BUFFER];
                        try
                        {
                            is = new BufferedInputStream(zipfile.getInputStream(entry));
                            // create the parent folders if they don't exist yet
                            if (!outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs())
                            {
                                coreLogger.warn("0101.0042", outputFile.getAbsolutePath());
                            }
                            fos = new FileOutputStream(outputFile);
                            dest = new BufferedOutputStream(fos, BUFFER);
                            // loop data buffer
                            while ((count = is.read(data, 0, BUFFER)) != -1)
                            {
                                // Only count bytes are written, since the last read usually fills
                                // less than the whole buffer.
                                dest.write(data, 0, count);
                            }
                        }
                        finally
                        {
                            // The nested finally blocks make sure fos and is are closed even if
                            // flushing or closing dest throws; closing fos again after dest is
                            // harmless.
                            try
                            {
                                if (dest != null)
                                {
                                    dest.flush();
                                    dest.close();
                                    // dest is closed now, also need to do this for the underlying streams
                                    // to avoid file lock
                                }
                            }
                            finally
                            {
                                if (fos != null)
                                {
                                    fos.close();
                                }
                                if (is != null)
                                {
                                    is.close();
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                // The zip is closed whether extraction finished or an entry failed.
                zipfile.close();
            }
        }
        else
        {
            LocalizedMessage lm = CORE_LOG_RES.newMessage("0101.0044",
                    new Object[] { outputDir.getAbsolutePath() });
            throw new IOException(lm.getMessage());
        }

    }

}
