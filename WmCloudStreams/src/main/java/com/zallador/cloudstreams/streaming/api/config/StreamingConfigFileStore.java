/*
 * Keeps a StreamingConfig in a formatted XML file through JAXB, with the path resolved by
 * ConfigUtil from configFilePath. Each save or read first resolves the file and creates its
 * directories and an empty file when they are absent. Reading a missing or empty file gives null,
 * and JAXB errors are logged, not thrown.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * The config store of the streaming framework. The
 * {@link StreamingConfig} is synced to a XML file at the specified location.
 * The file is created if it does not exist yet.
 * 
 * 
 */
public class StreamingConfigFileStore implements IStreamingConfigStore, ICloudStreamsLogger {
    /** The default config file path */
    public static final String DEFAULT_FILE = "/resources/streaming/config.xml";
    /** The local config file path */
    private String configFilePath = DEFAULT_FILE;
	JAXBContext ctx;
	Unmarshaller unmarshaller;
	Marshaller marshaller;

	/**
	 * One JAXB context for StreamingConfig serves both reading and writing, and formatted output
	 * makes the saved XML indented.
	 */
	public StreamingConfigFileStore() {
		try {
			ctx = JAXBContext.newInstance(StreamingConfig.class);
			unmarshaller = ctx.createUnmarshaller();
			marshaller = ctx.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
					Boolean.valueOf(true));
		} catch (JAXBException x) {
			streamingLogger.error("0103.0019", x);
		}
	}

	public void save(StreamingConfig config) {
		try {
			File cfgFile = getConfigFile();
			// Because getConfigFile creates a missing file, this check fails only when creation
			// failed; a null config writes nothing.
			if (cfgFile != null && cfgFile.exists() && config != null) {
				marshaller.marshal(config, cfgFile);
			}
		} catch (JAXBException e) {
			streamingLogger.error("0103.0017", e);
		}
	}

	public StreamingConfig getConfig() {
		StreamingConfig config = null;
		File cfgFile = getConfigFile();
		try {
			// A zero-length file, such as one just created by getConfigFile, counts as no
			// configuration, so null is returned.
			if (cfgFile.exists() && cfgFile.length() > 0) {
				config = (StreamingConfig) unmarshaller.unmarshal(cfgFile);
			}
		} catch (JAXBException e) {
			streamingLogger.error("0103.0018", e);
		}
		return config;
	}

	protected File getConfigFile() {
		File cfgFile = null;
		String path = getConfigFilePath();
		try {
			String fqPath = ConfigUtil.getInstance().getResourceByPath(path);
			cfgFile = new File(fqPath);
			if (!cfgFile.exists()) {
				// A failed mkdirs is only logged; any exception from the following createNewFile
				// is caught below and logged.
				if (!cfgFile.getParentFile().exists()) {
					if (!cfgFile.getParentFile().mkdirs()) {
						streamingLogger.error("0103.0022", configFilePath);
					}
				}
				boolean isCreated = cfgFile.createNewFile();
				if (isCreated) {
					streamingLogger.info("0103.0016", cfgFile.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			streamingLogger.error("0103.0020", configFilePath, e);
		}
		// This is null if path resolution threw, and may not exist if creation failed.
		return cfgFile;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

}
