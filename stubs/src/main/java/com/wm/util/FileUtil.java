/* Stand-in for the host integration server's API: file helpers (copy, zip a folder). */
package com.wm.util;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    /** Copies a file, or a folder with everything in it, over what is there. */
    public static void copyTo(File from, File to) throws IOException {
        if (from.isDirectory()) {
            try (Stream<Path> files = Files.walk(from.toPath())) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    File t = new File(to, from.toPath().relativize(p).toString());
                    if (Files.isDirectory(p)) t.mkdirs(); else copyTo(p.toFile(), t);
                }
            }
            return;
        }
        if (to.getParentFile() != null) to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Zips the files under dir (paths relative to dir), and its empty folders; includes/excludes are relative paths, null for all/none. */
    public void createZip(File dir, String[] includes, String[] excludes, File zipFile) throws IOException {
        Path root = dir.toPath();
        List<String> in = includes == null ? null : Arrays.asList(includes), ex = excludes == null ? List.of() : Arrays.asList(excludes);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> Files.isRegularFile(f) || isEmptyDir(f, root)).sorted()::iterator) {
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/') + (Files.isDirectory(p) ? "/" : "");
                if ((in != null && !in.contains(rel)) || ex.contains(rel)) continue;
                zip.putNextEntry(new ZipEntry(rel));
                if (!Files.isDirectory(p)) Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }

    private static boolean isEmptyDir(Path p, Path root) {
        if (p.equals(root) || !Files.isDirectory(p)) return false;
        try (Stream<Path> children = Files.list(p)) {
            return children.findAny().isEmpty();
        } catch (IOException e) {
            return false;
        }
    }
}
