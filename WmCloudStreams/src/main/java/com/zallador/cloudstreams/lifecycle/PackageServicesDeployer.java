/*
 * Deploys a package's proxy services when the package starts. It scans the package's
 * config/proxies folder and sends each subfolder holding an XML file named like the folder,
 * compared case-insensitively, to the injected service deployer. Other entries are logged and
 * skipped. A failure on one proxy is logged as an error and the scan moves on.
 */
package com.zallador.cloudstreams.lifecycle;

import com.zallador.cloudstreams.deployment.deployer.IServiceDeployer;
import com.zallador.cloudstreams.deployment.model.Status;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FileUtils;

public class PackageServicesDeployer implements IPackageStartupListener {
    /**
     * Set through setServiceDeployer. If it is unset, each deploy hits a NullPointerException,
     * which is caught and logged per proxy.
     */
    IServiceDeployer serviceDeployer;

    @Override
    public void startup(File packageDir) {
        initPackageDir(packageDir);
    }

    /*
     * Deploy services of flow packages
     */
    protected void initPackageDir(File packageDir) {
        deployServicesInPackage(packageDir);
    }

    protected void deployServicesInPackage(File packageDir) {
        File proxiesDir = new File(packageDir, "config/proxies");
        String pkgName = packageDir.getName();

        // A missing proxies folder is only warned about; nothing is deployed.
        if (proxiesDir.exists()) {
            final File[] files = proxiesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // For example, proxies/Orders holding orders.xml qualifies. A plain file, or a
                    // folder without such XML, is logged at info and skipped.
                    if (isValidProxyDir(file)) {
                        deployServices(pkgName, file);
                    } else {
                        Object[] params = new Object[] { file, pkgName, packageDir };
                        ICloudStreamsLogger.coreLogger.info("0101.0090", params);
                    }
                }
            }
        } else {
            ICloudStreamsLogger.coreLogger.warn("0101.0049", new Object[] { proxiesDir.getAbsolutePath(), pkgName
                    });
        }
    }

    protected void deployServices(String packageName, File proxyDir) {
        String serviceName = proxyDir.getName();
        // The exact-case name is tried first. Otherwise the first case-insensitive match in
        // listing order is used, e.g. ORDERS.xml for folder Orders.
        File proxyFile = new File(proxyDir, serviceName + ".xml");
        if (!proxyFile.exists()) {
            File[] matches = proxyDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equalsIgnoreCase(dir.getName() + ".xml");
                }
            });
            if (matches != null && matches.length > 0) {
                proxyFile = matches[0];
            }
        }
        if (proxyFile.exists()) {
            try {
                // This overload of FileUtils.readFileToString decodes with the platform default
                // charset.
                String contents = FileUtils.readFileToString(proxyFile);
                ICloudStreamsLogger.coreLogger.debug("0101.0062", new Object[] { serviceName, packageName });

                // The folder name is the service name, and the package name is passed separately.
                Status status = serviceDeployer.deployService(contents, serviceName, packageName, false);
                if (status != null) {
                    ICloudStreamsLogger.coreLogger.info("0101.0051", new Object[] { serviceName, status.getState(), status.getMessage(),
                            "deploy" });
                } else {
                    // A null status is treated as a deploy with no outcome and is logged as a
                    // warning.
                    ICloudStreamsLogger.coreLogger.warn("0101.0092", new Object[] { serviceName, proxyFile });
                }

            } catch (Exception e) {
                ICloudStreamsLogger.coreLogger.error("0101.0050", new Object[] { proxyFile.getAbsolutePath(), e.getMessage() },
                        e);
            }
        }
    }

    /**
     * Checks if the mentioned dir represents a valid proxy folder.<br>
     * ProxyDir is valid if:<br>
     * 1. It has service.xml with the same name as of directory.<br>
     * 
     * @param proxyDir
     * @return true if the directory exists and contains its proxy file
     */
    protected boolean isValidProxyDir(File proxyDir) {

        // hasProxyFile uses the same case-insensitive name rule as deployServices, so any folder
        // passing here has a file the deploy can find.
        return proxyDir.exists() && proxyDir.isDirectory() && hasProxyFile(proxyDir);
    }

    private boolean hasProxyFile(File proxyDir) {
        File[] proxyFiles = proxyDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equalsIgnoreCase(dir.getName() + ".xml");
            }
        });
        return (proxyFiles != null && proxyFiles.length > 0);
    }

    public void setServiceDeployer(IServiceDeployer serviceDeployer) {
        this.serviceDeployer = serviceDeployer;
    }
}
