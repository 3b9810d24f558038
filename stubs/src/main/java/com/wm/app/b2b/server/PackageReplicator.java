/* Stand-in for the host integration server's API: installs package archives (zip) into the package folder. */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageReplicator {

    /** Unpacks the zip into <package folder>/<name>, replacing what was there; PackageManager.loadPackage loads it. */
    public static void installPackage(String name, File zip) throws IOException { installPackageZip(name, zip); }

    /** Unpacks the zip into <package folder>/<name>, replacing what was there. */
    public static void installPackageZip(String name, File zip) throws IOException {
        File dir = new File(PackageManager.getPackageDir(), name);
        deleteDirectory(dir);
        Path root = dir.toPath().toAbsolutePath().normalize();
        try (InputStream fin = new FileInputStream(zip); ZipInputStream in = new ZipInputStream(fin)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path p = root.resolve(e.getName()).normalize();
                if (!p.startsWith(root)) throw new IOException("Entry outside the package folder: " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Deletes the folder and everything in it. */
    public static void deleteDirectory(File dir) throws IOException {
        if (dir == null || !dir.exists()) return;
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
