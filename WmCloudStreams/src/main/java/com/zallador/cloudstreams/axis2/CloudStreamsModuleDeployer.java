/*
 * Builds Axis2 modules from every .xml descriptor file in a directory resolved against the
 * "basedir" system property. Each module is added to and engaged in the AxisConfiguration obtained
 * through the context supplier, and its name is recorded. destroy disengages and removes only
 * those recorded modules, then empties the set. The context supplier and module path must be set
 * before init, and init must run before destroy.
 */
package com.zallador.cloudstreams.axis2;

import com.zallador.pg.config.IConfigurationContextSupplier;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.axis2.deployment.DeploymentEngine;
import org.apache.axis2.deployment.ModuleBuilder;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.engine.AxisConfiguration;

public class CloudStreamsModuleDeployer {

	private IConfigurationContextSupplier contextSupplier = null;
	private String modulePath = null;

	public IConfigurationContextSupplier getContextSupplier() {
		return contextSupplier;
	}

	public void setContextSupplier(IConfigurationContextSupplier contextSupplier) {
		this.contextSupplier = contextSupplier;
	}

	// Set of module names for those we were responsible for building
	private Set<String> modules = new HashSet<String>();

	public String getModulePath() {
		return modulePath;
	}

	public void setModulePath(String modulePath) {
		this.modulePath = modulePath;
	}
	
	public void init() throws Exception {
		buildModules();
	}

	public void destroy() throws Exception {
		removeModules();
	}

	private void buildModules() throws Exception {
		String basedirPath = System.getProperty("basedir");
		File dir = new File(basedirPath, modulePath);
		
		if (!dir.exists()) {
            throw new IllegalArgumentException("ModuleDeployer's module path does not exist. " +
                    dir.getAbsolutePath());
        }
		
		File[] moduleDescriptors =  dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() &&
				    pathname.getAbsolutePath().endsWith(".xml");
			}
		});
		
		// Check the number of module descriptors found in this directory.
        int sz = (moduleDescriptors == null ? 0 : moduleDescriptors.length);
        // sz also absorbs a null from listFiles, which happens when the path is not a readable
        // directory, so that case raises the same error as an empty directory.
        if (sz == 0) {
            throw new IllegalArgumentException (modulePath + " has no axis2 module descriptors!");
        }
        for (File desc : moduleDescriptors) {
        	buildModule(desc);
        }
	}

	@SuppressWarnings("deprecation")
	private void buildModule(File moduleDescriptor) throws Exception {
		
		FileInputStream fis = new FileInputStream(moduleDescriptor);
		AxisModule axisModule = new AxisModule();
		AxisConfiguration axisConfig = contextSupplier.getConfigurationContext().getAxisConfiguration();
		ClassLoader origMCl = axisConfig.getModuleClassLoader();
		try {
			// Module classes are resolved through the calling thread's context class loader while
			// the descriptor is built and engaged; the finally block puts back the previous
			// loader.
			axisConfig.setModuleClassLoader(Thread.currentThread().getContextClassLoader());
			ModuleBuilder builder = new ModuleBuilder(fis, axisModule, axisConfig);
			builder.populateModule();
			
			DeploymentEngine.addNewModule(axisModule, axisConfig);
            axisConfig.engageModule(axisModule);
            
            //Remember module so we can undeploy later
            modules.add(axisModule.getName());
         } finally {
			// The earlier loader is restored only when it was non-null, so a null original leaves
			// the thread's loader installed; the stream is closed either way.
			if (origMCl != null)
			axisConfig.setModuleClassLoader(origMCl);
			fis.close();
         }
	}
	
	private void removeModules() throws Exception {
		
		AxisConfiguration axisConfig =  contextSupplier.getConfigurationContext().getAxisConfiguration();
		
		for (String moduleName : modules) {
			AxisModule axisModule = axisConfig.getModule(moduleName);
			// Names whose module is already gone from the configuration are skipped rather than
			// causing a failure.
			if (axisModule != null) {
				axisConfig.disengageModule(axisModule);
				axisConfig.removeModule(moduleName);
			}
		}
		//Forget about modules we were responsible for
		modules.clear();
	}



}
