/* Stand-in for the host integration server's API: a package's node files on disk (<package>/ns/<folders>/<node>/node.ndf, node.idf for folders). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class PackageStore {
    private final Package pkg;

    public PackageStore(Package pkg) { this.pkg = pkg; }

    public File getPackageDir() { return pkg.getPackageDir(); }

    /** The folder of the node or namespace folder: ns/a/b/node for "a.b:node", ns/a/b for "a.b". */
    public File getNodePath(NSName name) {
        File f = new File(getPackageDir(), "ns");
        String full = name.getFullName();
        for (String part : full.replace(':', '.').split("\\.")) if (!part.isEmpty()) f = new File(f, part);
        return f;
    }

    /** Writes the values into the named file of the node's folder; the node's own description as updateDescription writes it. */
    public void addToNode(NSName name, String fileName, IData values) {
        File f = new File(getNodePath(name), fileName);
        try {
            if (fileName.equals(descFile(name))) {
                updateDescription(name, values);
                return;
            }
            f.getParentFile().mkdirs();
            new XMLCoder(true).writeToFile(f, values);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + f, e);
        }
    }

    /** Reads the named file of the node's folder, or null when it is not there. */
    public Values getFromNode(NSName name, String fileName) {
        File f = new File(getNodePath(name), fileName);
        if (!f.isFile()) return null;
        try {
            return new XMLCoder().readFromFile(f);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + f, e);
        }
    }

    private static String descFile(NSName name) { return name.isInterface() ? "node.idf" : "node.ndf"; }

    /** Writes the node's values; a service's signature (svc_sig) as its sig_in/sig_out data, the form a service is read back from. */
    public void updateDescription(NSName name, IData values) throws IOException {
        Object sig = values == null ? null : com.wm.data.ValuesEmulator.get(values, "svc_sig");
        if (sig instanceof com.wm.lang.ns.NSSignature) {
            IData copy = com.wm.data.IDataFactory.create(), data = com.wm.data.IDataFactory.create();
            com.wm.data.IDataUtil.merge(values, copy);
            com.wm.lang.ns.NSSignature s = (com.wm.lang.ns.NSSignature) sig;
            if (s.getInput() != null) com.wm.data.ValuesEmulator.put(data, "sig_in", s.getInput().getAsData());
            if (s.getOutput() != null) com.wm.data.ValuesEmulator.put(data, "sig_out", s.getOutput().getAsData());
            com.wm.data.ValuesEmulator.put(copy, "svc_sig", data);
            values = copy;
        }
        File f = new File(getNodePath(name), descFile(name));
        f.getParentFile().mkdirs();
        new XMLCoder(true).writeToFile(f, values);
    }
    public boolean descriptionExists(NSName name) { return new File(getNodePath(name), descFile(name)).isFile(); }
    /** The node's folder is on disk, or the node is in the namespace as a node of this package. */
    public boolean descriptionPathExists(NSName name) {
        com.wm.lang.ns.NSNode n = com.wm.app.b2b.server.ns.Namespace.current().getNode(name);
        return getNodePath(name).isDirectory() || (n != null && n.getPackage() != null && pkg.getName().equals(n.getPackage().getName()));
    }

    /** Writes the node where the package's loader reads it: its node.ndf (node.idf for a folder) and, for a flow service, its flow.xml. */
    public void saveNode(com.wm.lang.ns.NSNode node) throws Exception {
        updateDescription(node.getNSName(), node.getValues());
        if (node instanceof FlowSvcImpl && ((FlowSvcImpl) node).getFlowRoot() != null)
            FlowSvcImpl.write(((FlowSvcImpl) node).getFlowRoot(), new File(getNodePath(node.getNSName()), "flow.xml"));
    }

    /**
     * Deletes the node's folder and everything in it; for a namespace folder, its node.idf and the nodes below it (its sub-folders),
     * so that the files of the node of the same path (service a.b:c beside folder a.b.c) stay.
     */
    public void deleteDescription(NSName name) {
        Path dir = getNodePath(name).toPath();
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).filter(p -> !name.isInterface() || !dir.equals(p.getParent()) || Files.isDirectory(p) || p.endsWith("node.idf"))
                    .forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot delete " + dir, e);
        }
    }
}
