package com.zallador.cloudstreams;

import com.zallador.pg.config.ProductType;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Base for tests that need the CloudStreams package layout; setUp must run first because it fills
 * basedir, which every SpringConfigurator path is built from.
 */
public class BaseCloudstreamsRuntime {

	protected File basedir = null;

	/**
	 * Override this abstract inner class.
	 * By overriding, you get access to several things:
	 * 1) Convenience File access to cloudstreamsPackageDir, packageConfigContextFile and unitTestContextOverrideFile
	 * 2) Closing of bean factory instance and removal of all bean instances in factory.
	 */
	protected abstract class SpringConfigurator {

		File cloudstreamsPackageDir = null;
		File packageConfigContextFile = null;
		File unitTestContextOverrideFile = null;

		DefaultListableBeanFactory beanFactory = null;

		/**
		 * Reads the outer basedir, so construct only after setUp; with a null basedir each child
		 * path is used on its own.
		 */
		public SpringConfigurator() {
			// The CloudStreams package directory.
			cloudstreamsPackageDir = new File(basedir, "/is/resources/packages/WmCloudStreams/");
			// Get the package config file.
			packageConfigContextFile = new File(basedir, "/is/resources/packages/WmCloudStreams/config/resources/wst-config.xml");
			// Spring context file that overrides the package XML for unit tests.
			unitTestContextOverrideFile = new File(basedir, "/is/test/resources/config/resources/unit-test-spring-overrides.xml");
		}

		/**
		 * Call only after initSpringContext; before that gac and beanFactory are null. The context
		 * is closed first, then every bean definition is removed from the factory.
		 */
		public final void close() throws Exception {
			gac.close();
			// Remove the bean definitions from this factory.
			String[] bean_names = beanFactory.getBeanDefinitionNames();
			if (bean_names != null) {
				for (String beanName : bean_names) {
					beanFactory.removeBeanDefinition(beanName);
				}
			}
		}

		/**
		 * The package file is loaded before the unit-test file, so a same-named bean in the
		 * override file replaces the package one. onContextInit runs after ConfigUtil is pointed
		 * at this context and before refresh, so a subclass can still load more definitions.
		 */
		public final void initSpringContext() throws Exception {
			beanFactory = new DefaultListableBeanFactory();
			gac = new GenericApplicationContext(beanFactory);
			XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(gac);
			reader.setBeanClassLoader(Thread.currentThread().getContextClassLoader());
			reader.loadBeanDefinitions(
					new String[] { 
							"file:///" + packageConfigContextFile.getAbsolutePath(),
							// This one overrides the package wst-config XML Spring file with the unit test version.
							"file:///" + unitTestContextOverrideFile.getAbsolutePath()					
							});
			ConfigUtil cUtil = ConfigUtil.getInstance();
			cUtil.setBeanContext(gac);
			// Point the config util at the package config directory.
			cUtil.setPackageConfigPath(cloudstreamsPackageDir.getAbsolutePath() + "/config");
			// Resources dir, relative to the package config path.
			cUtil.setBeanConfigRelativePath("/resources");
			onContextInit(reader);
			// Make sure the context gets refreshed!
			gac.refresh();
		}

		abstract protected void onContextInit(XmlBeanDefinitionReader reader);
	}

	/**
	 * Set by SpringConfigurator.initSpringContext().
	 */
	protected GenericApplicationContext gac = null;

	/**
	 * basedir comes from the "basedir" system property, else the working directory, and is then
	 * moved up to the nearest ancestor holding a "cbms" entry.
	 */
	@Before
	public void setUp() throws Exception {
		// sets up the environment's product so that it recognizes it's Cloudstreams.
		ProductUtils.setProduct(ProductType.CLS);

		String basedirPath = System.getProperty("basedir");
		File filePathDir = null;
		String startingPath = null;
		if (basedirPath == null) {
			String userCwdPath = System.getProperty("user.dir");
			startingPath = userCwdPath;
			filePathDir = new File(userCwdPath);
		} else {
			startingPath = basedirPath;
			filePathDir = new File(basedirPath);
		}

		// Walk up the directory tree until a directory containing "cbms" is found.
		boolean foundIt = false;
		// If no ancestor holds "cbms", filePathDir ends as null and the assertion below fails
		// before it is dereferenced.
		while (!foundIt && (filePathDir != null)) {
			File cbmsDir = new File(filePathDir, "cbms");
			foundIt = cbmsDir.exists();
			if (!foundIt) {
				filePathDir = filePathDir.getParentFile();
			}
		}
		Assert.assertTrue("Couldn't locate Cloudstreams basedir directory in this path: " + startingPath, foundIt);

		basedirPath = filePathDir.getAbsolutePath();
		System.err.println("'basedir' system property not defined... Using this path for basedir value, " + basedirPath);
		// Storing the resolved directory lets later code in the same JVM read the "basedir"
		// property.
		System.setProperty("basedir", filePathDir.getAbsolutePath());

		basedir = filePathDir;

		Assert.assertTrue("Junit ant task did not pass in 'basedir' as sys property!", basedirPath != null);
		Assert.assertTrue("Expected basedirPath to exist: " + basedir.getAbsolutePath(), basedir.exists());
		Assert.assertTrue("Expected basedirPath to be a directory: " + basedir.getAbsolutePath(), basedir.isDirectory());
	}

	@After
	public void tearDown() throws Exception {
	}

}
