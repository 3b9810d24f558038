/* Stand-in for the host integration server's API: the host's own package and namespace services (wm.server.packages,
 * pub.packages, wm.server.ns, wm.server.ns.dependency, wm.server.ws, pub.file) that the connector toolkit reaches; register() puts them. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Imitates host administration services as static methods that read their inputs from the IData
 * pipeline and write their results back into it. register() registers, as JavaServices, the public
 * static methods that take a single IData, each under a folder chosen by the prefix before its
 * underscore, so packages_packageList becomes wm.server.packages:packageList; names already in the
 * namespace are skipped. Package services work on the package directory and on PackageManager's
 * loaded packages. Namespace services walk Namespace.current() and write node descriptions through
 * each package's store. The WSDL service parses with wsdl4j and XmlSchema and makes one document
 * type per message, tracking open types to stop on cyclic schemas.
 */
public class HostAdminServices {
    private static final Package HOST = new Package("WmRoot");

    /** Registers each public static (IData) method as "<folder>:<name>", the folder taken from the method name's prefix. */
    public static synchronized void register() {
        for (Method m : HostAdminServices.class.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.getParameterTypes()[0] != IData.class) continue;
            String[] p = m.getName().split("_");
            String folder = p[0].equals("packages") ? "wm.server.packages" : p[0].equals("pubpackages") ? "pub.packages"
                    : p[0].equals("ns") ? "wm.server.ns" : p[0].equals("dependency") ? "wm.server.ns.dependency" : p[0].equals("ws") ? "wm.server.ws" : "pub.file";
            NSName name = NSName.create(folder, p[1]);
            if (!Namespace.current().nodeExists(name)) new JavaService(HOST, name, m).register();
        }
    }

    private static void ok(IData out, String msg) { ValuesEmulator.put(out, "code", 1); ValuesEmulator.put(out, "message", msg); }

    // ---- packages ----

    /** packages: name and enabled of each loaded package. */
    public static void packages_packageList(IData pipe) {
        List<IData> list = new ArrayList<>();
        File[] dirs = PackageManager.getPackageDir().listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) {
            Package p = PackageManager.getPackage(d.getName());
            if (p == null) continue;
            IData e = IDataFactory.create();
            ValuesEmulator.put(e, "name", p.getName());
            ValuesEmulator.put(e, "enabled", String.valueOf(p.isEnabled()));
            list.add(e);
        }
        ValuesEmulator.put(pipe, "packages", list.toArray(new IData[0]));
    }

    /** Unloads the package and deletes its folder; code 1 on success, 0 with a message when there is no such package. */
    public static void packages_packageDelete(IData pipe) throws Exception {
        String name = ValuesEmulator.getString(pipe, "package");
        Package p = PackageManager.getPackage(name);
        File dir = new File(PackageManager.getPackageDir(), String.valueOf(name));
        if (p == null && !dir.isDirectory()) { ValuesEmulator.put(pipe, "code", 0); ValuesEmulator.put(pipe, "message", "Package " + name + " does not exist"); return; }
        if (p != null) { PackageManager.runShutdownServices(p); PackageManager.flushPackage(p, true); }
        PackageReplicator.deleteDirectory(dir);
        ok(pipe, "Package " + name + " deleted");
    }

    /** Creates an empty package: its folder with a manifest.v3, then loads it; code 1 on success, 0 with a message when it exists. */
    public static void packages_packageCreate(IData pipe) {
        String name = ValuesEmulator.getString(pipe, "package");
        File dir = new File(PackageManager.getPackageDir(), String.valueOf(name));
        if (name == null || name.isBlank() || dir.exists()) { ValuesEmulator.put(pipe, "code", 0); ValuesEmulator.put(pipe, "message", "Package " + name + " already exists or has no name"); return; }
        dir.mkdirs();
        Package p = new Package(name, dir);
        p.getManifest().setProperty("enabled", "yes");
        p.getManifest().setVersion("1.0");
        PackageManager.savePackageConfiguration(p);
        PackageManager.loadPackage(name, true);
        ok(pipe, "Package " + name + " created");
    }

    /** Loads the package in the package folder (its services and nodes become available). */
    public static void pubpackages_activatePackage(IData pipe) throws ServiceException {
        String name = ValuesEmulator.getString(pipe, "package");
        if (!PackageManager.loadPackage(name, true)) throw new ServiceException("Package " + name + " does not exist");
        ValuesEmulator.put(pipe, "message", "Package " + name + " activated");
    }

    /** Installs packageFile (a zip in the inbound folder) as the package of that name; activates it when asked. */
    public static void pubpackages_installPackage(IData pipe) throws Exception {
        String file = ValuesEmulator.getString(pipe, "packageFile");
        File zip = new File(Server.getPkgInDir(), String.valueOf(file));
        if (!zip.isFile()) throw new ServiceException("Package file " + file + " not found in " + Server.getPkgInDir());
        String name = file.endsWith(".zip") ? file.substring(0, file.length() - 4) : file;
        Package old = PackageManager.getPackage(name);
        if (old != null) PackageManager.flushPackage(old, true);
        PackageReplicator.installPackageZip(name, zip);
        if (!"false".equalsIgnoreCase(ValuesEmulator.getString(pipe, "activateOnInstall"))) PackageManager.loadPackage(name, true);
        if ("false".equalsIgnoreCase(ValuesEmulator.getString(pipe, "archiveOnInstall"))) Files.deleteIfExists(zip.toPath());
        ValuesEmulator.put(pipe, "message", "Package " + name + " installed");
    }

    // ---- namespace ----

    /** Makes the node in the namespace and writes its description into the package's ns folder. */
    private static void makeNode(IData pipe) throws ServiceException {
        try {
            NSNode n = Namespace.current().makeNode(pipe);
            Package pkg = PackageManager.getPackage(ValuesEmulator.getString(pipe, "node_pkg"));
            pkg.getStore().updateDescription(n.getNSName(), Values.use(pipe));
        } catch (IOException | RuntimeException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    private static List<NSNode> children(String ifc, String pkg) {
        List<NSNode> out = new ArrayList<>();
        for (NSNode n : Namespace.current().getAllNodes()) {
            NSName parent = n.getNSName().getInterfaceNSName();
            if (parent != null && parent.getFullName().equals(ifc)
                    && (pkg == null || (n.getPackage() != null && pkg.equals(n.getPackage().getName())))) out.add(n);
        }
        return out;
    }

    private static boolean folderExists(String ifc, String pkg) {
        NSNode n = Namespace.current().getNode(ifc);
        if (n != null) return pkg == null || n.getPackage() == null || pkg.equals(n.getPackage().getName());
        Package p = pkg == null ? null : PackageManager.getPackage(pkg);
        return p != null && p.getStore().descriptionPathExists(NSName.create(ifc));
    }

    /** nodes: the folder itself and the nodes in it, when the folder exists in the package. */
    public static void ns_getNodes(IData pipe) {
        String ifc = ValuesEmulator.getString(pipe, "interface"), pkg = ValuesEmulator.getString(pipe, "package");
        if (!folderExists(ifc, pkg)) return;
        List<NSNode> nodes = children(ifc, pkg);
        NSNode self = Namespace.current().getNode(ifc);
        if (self != null) nodes.add(0, self);
        ValuesEmulator.put(pipe, "nodes", nodes.toArray(new NSNode[0]));
    }

    /** dependent/referencedBy: "package/node" of each node whose values name the node (a text search of their values). */
    public static void dependency_getDependent(IData pipe) {
        String node = ValuesEmulator.getString(pipe, "node");
        String pkgFilter = ValuesEmulator.getString((IData) ValuesEmulator.get(pipe, "filter"), "package");
        List<IData> refs = new ArrayList<>();
        for (NSNode n : Namespace.current().getAllNodes()) {
            String pkg = n.getPackage() == null ? null : n.getPackage().getName();
            if (n.getNSName().getFullName().equals(node) || (pkgFilter != null && !pkgFilter.equals(pkg))) continue;
            if (mentions(n.getValues(), node)) {
                IData r = IDataFactory.create();
                ValuesEmulator.put(r, "name", pkg + "/" + n.getNSName().getFullName());
                refs.add(r);
            }
        }
        IData dep = IDataFactory.create();
        ValuesEmulator.put(dep, "referencedBy", refs.toArray(new IData[0]));
        ValuesEmulator.put(pipe, "dependent", dep);
    }

    /**
     * nodes (oldName, newName, targetpkg): each node, and for a folder every node below it (a node named later in the list
     * that has moved with its folder counts as moved), takes the new name, in
     * the namespace and in the package's ns folder; isSuccessful, successfulNodes, errors (old name -> message).
     */
    public static void dependency_moveNodes(IData pipe) {
        List<String> moved = new ArrayList<>();
        IData errors = IDataFactory.create();
        IData[] nodes = (IData[]) ValuesEmulator.get(pipe, "nodes");
        for (IData d : nodes == null ? new IData[0] : nodes) {
            String from = ValuesEmulator.getString(d, "oldName"), to = ValuesEmulator.getString(d, "newName");
            Package pkg = PackageManager.getPackage(ValuesEmulator.getString(d, "targetpkg"));
            try {
                NSNode top = Namespace.current().getNode(from);
                // already moved with its folder, named earlier in the list
                if (top == null && Namespace.current().nodeExists(NSName.create(to))) { moved.add(to); continue; }
                if (top == null) throw new ServiceException("Node " + from + " does not exist");
                if (Namespace.current().nodeExists(NSName.create(to))) throw new ServiceException("Node " + to + " already exists");
                List<NSNode> todo = new ArrayList<>();
                for (NSNode n : Namespace.current().getAllNodes()) {
                    String name = n.getNSName().getFullName();
                    if (name.equals(from) || name.startsWith(from + ".") || name.startsWith(from + ":")) todo.add(n);
                }
                Namespace.current().deleteNode(top.getNSName());
                for (NSNode n : todo) {
                    n.setNSName(NSName.create(to + n.getNSName().getFullName().substring(from.length())));
                    if (pkg != null) n.setPackage(pkg);
                    Namespace.current().putNode(n);
                }
                File src = pkg == null ? null : pkg.getStore().getNodePath(NSName.create(from));
                if (src != null && src.isDirectory()) {
                    File dst = pkg.getStore().getNodePath(NSName.create(to));
                    dst.getParentFile().mkdirs();
                    Files.move(src.toPath(), dst.toPath());
                }
                moved.add(to);
            } catch (Exception e) {
                ValuesEmulator.put(errors, from, e.getMessage());
            }
        }
        ValuesEmulator.put(pipe, "isSuccessful", String.valueOf(moved.size() == (nodes == null ? 0 : nodes.length)));
        ValuesEmulator.put(pipe, "successfulNodes", moved.toArray(new String[0]));
        ValuesEmulator.put(pipe, "errors", errors);
    }

    private static boolean mentions(Object v, String text) {
        if (v instanceof String) return ((String) v).contains(text);
        if (v instanceof Object[]) { for (Object o : (Object[]) v) if (mentions(o, text)) return true; return false; }
        if (!(v instanceof IData)) return false;
        com.wm.data.IDataCursor c = ((IData) v).getCursor();
        for (boolean more = c.first(); more; more = c.next()) if (mentions(c.getValue(), text)) return true;
        return false;
    }

    /** body/bytes (or body/string with loadAs "string"): the contents of the file named filename. */
    public static void file_getFile(IData pipe) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(String.valueOf(ValuesEmulator.get(pipe, "filename"))).toPath());
        IData body = IDataFactory.create();
        if ("string".equals(ValuesEmulator.getString(pipe, "loadAs"))) ValuesEmulator.put(body, "string", new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
        else ValuesEmulator.put(body, "bytes", bytes);
        ValuesEmulator.put(pipe, "body", body);
    }

    // ---- web service descriptors ----

    /**
     * Reads the WSDL at wsdlURL, or without one the WSDL's text wsdlString (wsdl4j), and makes a document type in targetFolderName of targetPackageName for each
     * message element (or message) the SOAP operations use; wsdlDocTypeModel: services/serviceName/ncName, ports
     * (portName, addressLocation, binding/name, binding/operations with name, soapAction and the input/output body).
     */
    public static void ws_generateDocumentTypesFromWSDL(IData pipe) throws Exception {
        String folder = ValuesEmulator.getString(pipe, "targetFolderName"), pkg = ValuesEmulator.getString(pipe, "targetPackageName");
        javax.wsdl.xml.WSDLReader reader = javax.wsdl.factory.WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        String url = ValuesEmulator.getString(pipe, "wsdlURL");
        javax.wsdl.Definition def = url == null || url.isEmpty() ? reader.readWSDL(null, new org.xml.sax.InputSource(new java.io.StringReader(ValuesEmulator.getString(pipe, "wsdlString")))) : reader.readWSDL(url);
        if (!folderExists(folder, pkg)) { IData f = IDataFactory.create(); ValuesEmulator.put(f, "node_nsName", folder); ValuesEmulator.put(f, "node_pkg", pkg); ValuesEmulator.put(f, "node_type", "interface"); makeNode(f); }
        org.apache.ws.commons.schema.XmlSchemaCollection schemas = new org.apache.ws.commons.schema.XmlSchemaCollection();
        if (def.getDocumentBaseURI() != null) schemas.setBaseUri(def.getDocumentBaseURI());
        if (def.getTypes() != null) for (Object e : def.getTypes().getExtensibilityElements())
            if (e instanceof javax.wsdl.extensions.schema.Schema) schemas.read(((javax.wsdl.extensions.schema.Schema) e).getElement(), def.getDocumentBaseURI());
        List<IData> services = new ArrayList<>();
        for (Object so : def.getServices().values()) {
            javax.wsdl.Service svc = (javax.wsdl.Service) so;
            List<IData> ports = new ArrayList<>();
            for (Object po : svc.getPorts().values()) {
                javax.wsdl.Port port = (javax.wsdl.Port) po;
                IData portData = IDataFactory.create(), binding = IDataFactory.create();
                ValuesEmulator.put(portData, "portName", port.getName());
                for (Object e : port.getExtensibilityElements())
                    if (e instanceof javax.wsdl.extensions.soap.SOAPAddress) ValuesEmulator.put(portData, "addressLocation", ((javax.wsdl.extensions.soap.SOAPAddress) e).getLocationURI());
                    else if (e instanceof javax.wsdl.extensions.soap12.SOAP12Address) ValuesEmulator.put(portData, "addressLocation", ((javax.wsdl.extensions.soap12.SOAP12Address) e).getLocationURI());
                ValuesEmulator.put(binding, "name", port.getBinding().getQName().getLocalPart());
                List<IData> ops = new ArrayList<>();
                for (Object bo : port.getBinding().getBindingOperations()) {
                    javax.wsdl.BindingOperation op = (javax.wsdl.BindingOperation) bo;
                    IData o = IDataFactory.create();
                    ValuesEmulator.put(o, "name", op.getName());
                    for (Object e : op.getExtensibilityElements())
                        if (e instanceof javax.wsdl.extensions.soap.SOAPOperation) ValuesEmulator.put(o, "soapAction", ((javax.wsdl.extensions.soap.SOAPOperation) e).getSoapActionURI());
                        else if (e instanceof javax.wsdl.extensions.soap12.SOAP12Operation) ValuesEmulator.put(o, "soapAction", ((javax.wsdl.extensions.soap12.SOAP12Operation) e).getSoapActionURI());
                    javax.wsdl.Operation abs = op.getOperation();
                    if (abs.getInput() != null) ValuesEmulator.put(o, "inputSignature", signature(def, schemas, abs.getInput().getMessage(), folder, pkg));
                    if (abs.getOutput() != null) ValuesEmulator.put(o, "outputSignature", signature(def, schemas, abs.getOutput().getMessage(), folder, pkg));
                    ops.add(o);
                }
                ValuesEmulator.put(binding, "operations", ops.toArray(new IData[0]));
                ValuesEmulator.put(portData, "binding", binding);
                ports.add(portData);
            }
            IData s = IDataFactory.create(), sn = IDataFactory.create();
            ValuesEmulator.put(sn, "ncName", svc.getQName().getLocalPart());
            ValuesEmulator.put(sn, "namespace", svc.getQName().getNamespaceURI());
            ValuesEmulator.put(s, "serviceName", sn);
            ValuesEmulator.put(s, "ports", ports.toArray(new IData[0]));
            services.add(s);
        }
        IData model = IDataFactory.create();
        ValuesEmulator.put(model, "targetNamespace", def.getTargetNamespace());
        ValuesEmulator.put(model, "services", services.toArray(new IData[0]));
        ValuesEmulator.put(pipe, "wsdlDocTypeModel", model);
        ValuesEmulator.put(pipe, "warnings", new IData[0]);
    }

    /**
     * body: the document type (made once) named after the message's element, or the message; its fields are the
     * message's element (or each part of a type), as the schema (XmlSchema) gives them.
     */
    private static IData signature(javax.wsdl.Definition def, org.apache.ws.commons.schema.XmlSchemaCollection schemas, javax.wsdl.Message msg, String folder, String pkg) throws ServiceException {
        String local = msg.getQName().getLocalPart();
        for (Object po : msg.getParts().values()) {
            javax.wsdl.Part part = (javax.wsdl.Part) po;
            if (part.getElementName() != null) { local = part.getElementName().getLocalPart(); break; }
        }
        List<IData> fields = new ArrayList<>();
        for (Object po : msg.getOrderedParts(null)) {
            javax.wsdl.Part part = (javax.wsdl.Part) po;
            org.apache.ws.commons.schema.XmlSchemaElement el = part.getElementName() == null ? null : schemas.getElementByQName(part.getElementName());
            if (el != null) fields.add(field(def, schemas, el, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>())));
            else if (part.getTypeName() != null) fields.add(field(def, schemas, part.getName(), "", 0, 1, schemas.getTypeByQName(part.getTypeName()), java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>())));
        }
        String doc = folder + ":" + local;
        if (!Namespace.current().nodeExists(NSName.create(doc))) {
            IData r = IDataFactory.create();
            ValuesEmulator.put(r, "node_nsName", doc); ValuesEmulator.put(r, "node_pkg", pkg);
            ValuesEmulator.put(r, "node_type", "record"); ValuesEmulator.put(r, "field_type", "record");
            ValuesEmulator.put(r, "rec_fields", fields.toArray(new IData[0]));
            makeNode(r);
        }
        IData sig = IDataFactory.create();
        ValuesEmulator.put(sig, "body", doc);
        return sig;
    }

    /** The field of a schema element (a reference stands for the element it names, with its own occurrences). */
    private static IData field(javax.wsdl.Definition def, org.apache.ws.commons.schema.XmlSchemaCollection schemas, org.apache.ws.commons.schema.XmlSchemaElement el, java.util.Set<Object> open) {
        org.apache.ws.commons.schema.XmlSchemaElement target = el.getRefName() == null ? el : schemas.getElementByQName(el.getRefName());
        if (target == null) target = el;
        javax.xml.namespace.QName q = target.getQName() != null ? target.getQName() : new javax.xml.namespace.QName(target.getName());
        org.apache.ws.commons.schema.XmlSchemaType type = target.getSchemaType() != null || target.getSchemaTypeName() == null ? target.getSchemaType() : schemas.getTypeByQName(target.getSchemaTypeName());
        IData f = field(def, schemas, q.getLocalPart(), q.getNamespaceURI(), el.getMaxOccurs() > 1 ? 1 : 0, el.getMinOccurs(), type, open);
        ValuesEmulator.put(f, "nillable", String.valueOf(target.isNillable()));
        return f;
    }

    /**
     * field_name (prefix:name in a namespace, the prefix the WSDL gives it), xmlns, field_dim (1 where maxOccurs > 1),
     * field_opt; a complex type is a record of the fields of its particle (after those of the type it extends), else a string.
     */
    private static IData field(javax.wsdl.Definition def, org.apache.ws.commons.schema.XmlSchemaCollection schemas, String name, String ns, int dims, long minOccurs, org.apache.ws.commons.schema.XmlSchemaType type, java.util.Set<Object> open) {
        IData f = IDataFactory.create();
        if (ns != null && !ns.isEmpty()) {
            String prefix = null;
            for (Object e : def.getNamespaces().entrySet())
                if (ns.equals(((java.util.Map.Entry<?, ?>) e).getValue()) && !"".equals(((java.util.Map.Entry<?, ?>) e).getKey())) prefix = (String) ((java.util.Map.Entry<?, ?>) e).getKey();
            if (prefix == null) {
                int i = 1;
                while (def.getNamespace("ns" + i) != null) i++;
                def.addNamespace(prefix = "ns" + i, ns);
            }
            name = prefix + ":" + name;
            ValuesEmulator.put(f, "xmlns", ns);
        }
        ValuesEmulator.put(f, "field_name", name);
        ValuesEmulator.put(f, "field_dim", String.valueOf(dims));
        ValuesEmulator.put(f, "field_opt", String.valueOf(minOccurs == 0));
        if (!(type instanceof org.apache.ws.commons.schema.XmlSchemaComplexType)) { ValuesEmulator.put(f, "field_type", "string"); return f; }
        List<IData> fields = new ArrayList<>();
        if (open.add(type)) complexFields(def, schemas, (org.apache.ws.commons.schema.XmlSchemaComplexType) type, fields, open);
        open.remove(type);
        ValuesEmulator.put(f, "field_type", "record");
        ValuesEmulator.put(f, "rec_fields", fields.toArray(new IData[0]));
        return f;
    }

    private static void complexFields(javax.wsdl.Definition def, org.apache.ws.commons.schema.XmlSchemaCollection schemas, org.apache.ws.commons.schema.XmlSchemaComplexType type, List<IData> out, java.util.Set<Object> open) {
        Object content = type.getContentModel() == null ? null : type.getContentModel().getContent();
        if (content instanceof org.apache.ws.commons.schema.XmlSchemaComplexContentExtension) {
            org.apache.ws.commons.schema.XmlSchemaComplexContentExtension ext = (org.apache.ws.commons.schema.XmlSchemaComplexContentExtension) content;
            org.apache.ws.commons.schema.XmlSchemaType base = ext.getBaseTypeName() == null ? null : schemas.getTypeByQName(ext.getBaseTypeName());
            if (base instanceof org.apache.ws.commons.schema.XmlSchemaComplexType && open.add(base)) complexFields(def, schemas, (org.apache.ws.commons.schema.XmlSchemaComplexType) base, out, open);
            open.remove(base);
            particleFields(def, schemas, ext.getParticle(), out, open);
        } else particleFields(def, schemas, type.getParticle(), out, open);
    }

    /** The elements of a sequence, choice or all (and of a group it names), in order. */
    private static void particleFields(javax.wsdl.Definition def, org.apache.ws.commons.schema.XmlSchemaCollection schemas, org.apache.ws.commons.schema.XmlSchemaParticle p, List<IData> out, java.util.Set<Object> open) {
        if (p instanceof org.apache.ws.commons.schema.XmlSchemaGroupRef) p = ((org.apache.ws.commons.schema.XmlSchemaGroupRef) p).getParticle();
        if (p instanceof org.apache.ws.commons.schema.XmlSchemaElement) out.add(field(def, schemas, (org.apache.ws.commons.schema.XmlSchemaElement) p, open));
        else if (p instanceof org.apache.ws.commons.schema.XmlSchemaGroupBase) {
            org.apache.ws.commons.schema.XmlSchemaObjectCollection items = ((org.apache.ws.commons.schema.XmlSchemaGroupBase) p).getItems();
            for (int i = 0; i < items.getCount(); i++) if (items.getItem(i) instanceof org.apache.ws.commons.schema.XmlSchemaParticle) particleFields(def, schemas, (org.apache.ws.commons.schema.XmlSchemaParticle) items.getItem(i), out, open);
        }
    }
}
