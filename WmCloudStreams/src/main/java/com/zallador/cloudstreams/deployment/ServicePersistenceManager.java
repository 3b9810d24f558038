/*
 * Maps a virtual service to folders under the packages root, then writes, deletes or backs up its
 * definition there. A live service sits in <packages>/<target package>/config/proxies/<name>. A
 * failed one sits under config/failed-proxies/<name>; the setters can change both roots. The
 * package comes from the cloudstreams.vs.target.pkg parameter, defaulting to WmCloudStreams.
 * Writing goes through VirtualServicePersister subclasses whose location and file-name hooks point
 * at these folders. The package manager must be set before any path is resolved.
 */
package com.zallador.cloudstreams.deployment;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VirtualServicePersister;
import com.webmethods.sc.LocalizedMessage;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ServicePersistenceManager implements ICloudStreamsLogger {

	private String servicesDir = "config/proxies";
	private String backupDir = "config/failed-proxies";
	IPackageManager packageMgr;

	protected String getTargetPackageName(PGService service) {
		Object targetPkgParam = service.getParameter("cloudstreams.vs.target.pkg");
		return targetPkgParam != null ? targetPkgParam.toString() : "WmCloudStreams";
	}

	public File getServiceDir(PGService service){
		File pkgDir = getPackageDir(service);
		File proxiesDir = new File(pkgDir, servicesDir);
		return new File(proxiesDir, getServiceDirName(service));
	}

	/**
	 * Strips the prefix using the raw parameter. When the parameter is unset, the name keeps any
	 * prefix, even though the folder falls under the default package.
	 */
	protected String getServiceDirName(PGService service){
		String pkgName = (String) service.getParameter("cloudstreams.vs.target.pkg");
		return getServiceNameWithoutPackageName(pkgName, service.getName());
	}

	private String getServiceNameWithoutPackageName(String pkgName, String svcName){
		//Avoid repeating the package name in the service's directory or file name.
		if(StringUtils.isNotEmpty(pkgName) && svcName.startsWith(pkgName) && svcName.length() > pkgName.length()+1
				&& !Character.isLetterOrDigit(svcName.charAt(pkgName.length()))){
			svcName = svcName.substring(pkgName.length()+1);
		}
		return svcName;
	}

	protected File getPackageDir(PGService service){
		File packagesDir = packageMgr.getPackagesLocation();
		return new File(packagesDir, getTargetPackageName(service));
	}

	public File getBackupStorageDir(PGService failedService){
		File pkgDir = getPackageDir(failedService);
		File failedProxiesDir = new File(pkgDir, backupDir);
		// Unlike getServiceDirName, this strips the prefix using the resolved package folder name,
		// so the default package counts too.
		return new File(failedProxiesDir, getServiceNameWithoutPackageName(pkgDir.getName(), failedService.getName()));
	}

	public void persistToDisk(PGService service) throws IOException {
		if(service != null){
			this.getServicePersister(service).store(service);
		}
	}

	/**
	 * A missing folder is treated as an error: a localized IOException is thrown rather than
	 * treating the delete as done.
	 */
	public void deleteFromDisk(PGService service) throws IOException {
		File proxyDir = getServiceDir(service);
		if (proxyDir.exists()) {
			deployLogger.debug("0102.0016", new Object[]{proxyDir, service.getName()});
			FileUtils.deleteDirectory(proxyDir);
		}else{
			LocalizedMessage errMsg = DEPLOY_LOG_RES.newMessage("0102.0020", new Object[]{proxyDir.getAbsolutePath(), service.getName()});
			throw new IOException(errMsg.getMessage());
		}
	}

	public void backupFailedService(PGService failedService) throws IOException {
		File dir = getBackupStorageDir(failedService);
		// A folder that cannot be created only draws a warning; the store is still attempted.
		if(!dir.exists() && !dir.mkdirs()){
			deployLogger.warn("0102.0019", dir.getAbsolutePath());
		}
		String svcName = failedService.getName();
		deployLogger.debug("0102.0017", new Object[]{svcName, dir.getPath()});
		getFailedServicePersister(failedService).store(failedService);
	}

	/**
	 * Backs up raw definition XML when no service object exists. Null XML is ignored. Unlike the
	 * other overload, the folder uses the given package name with no default.
	 */
	public void backupFailedService(String targetPackage, String serviceName, String vsdXml){
		if(vsdXml != null){
			File packagesDir = packageMgr.getPackagesLocation();
			File pkgDir = new File(packagesDir, targetPackage);
			File failedProxiesDir = new File(pkgDir, backupDir);
			String svcDirName = getServiceNameWithoutPackageName(targetPackage, serviceName);
			File serviceDir = new File(failedProxiesDir, svcDirName);
			if(!serviceDir.exists() && !serviceDir.mkdirs()){
				deployLogger.warn("0102.0019", serviceDir.getAbsolutePath());
			}
			deployLogger.debug("0102.0017", new Object[]{serviceName, serviceDir.getAbsolutePath()});
			getFailedServicePersister(serviceDir).storeVSD(serviceName, vsdXml);
		}
	}

	private VirtualServicePersister getServicePersister(final PGService service){
		return new VirtualServicePersister() {
			@Override
			protected String getServiceFileName(String serviceName) {
				String pkgName = (String) service.getParameter("cloudstreams.vs.target.pkg");
				String fileName = getServiceNameWithoutPackageName(pkgName, serviceName);
				return fileName+".xml";
			}

			@Override
			protected File getProxyLocation() {
				File serviceDir = getServiceDir(service);
				deployLogger.debug("0102.0021", new Object[]{service.getName(), serviceDir.getAbsolutePath()});
				return serviceDir;
			}
		};
	}
	private VirtualServicePersister getFailedServicePersister(final File svcDir){
		return new VirtualServicePersister() {
			@Override
			protected String getServiceFileName(String serviceName) {
				// The file takes the folder's name, so a backup ends up as <name>/<name>.xml.
				return svcDir.getName()+".xml";
			}
			@Override
			protected File getProxyLocation() {
				return svcDir;
			}
		};
	}
	private VirtualServicePersister getFailedServicePersister(final PGService failedService){
		return getFailedServicePersister(getBackupStorageDir(failedService));
	}

	public void setServicesDir(String servicesDir) {
		this.servicesDir = servicesDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public void setPackageMgr(IPackageManager packageMgr) {
		this.packageMgr = packageMgr;
	}
}
