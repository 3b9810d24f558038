/*
 * Saves and loads the gateway's properties through the property file and loaded property set that
 * PGPropertyPlaceholderConfigurer exposes. saveProperties first routes the submitted values to the
 * observer matching their form-tag, then merges them into the loaded set and stores that set over
 * the file. getProperties either rereads the file or returns the loaded set, depending on the
 * inherited refresh flag.
 */
package com.zallador.pg.ui;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Port manager implementation that save/load port properties from a file
 * Any errors are reported by using the facade method addMessgae
 */


public class FilePropertiesManager extends BasePropertiesManager {
	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			FilePropertiesManager.class,
			PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();	


	@Override
	public boolean saveProperties(Properties props) {
		FileOutputStream fos = null;
		boolean isSaved = false;
		// Messages are kept per save, so earlier ones are dropped here; init must have run first,
		// since errMsgs is only created there.
		errMsgs.clear();
		File file = null;
		try {

			file = getPropertyFile();
			//Notify observers with the updated properties
			setChanged();
			// Notifying before the merge matters because an observer such as PortsUpdater can put
			// rewritten values into props, and those rewritten values are what get written.
			notifyObservers(props);
			Properties allProps = getAllProperties();	

			if(file.exists()){
				if(props != null) {
					
					Enumeration en = props.propertyNames();
					String key = null;
					String val = null;
					while(en.hasMoreElements()){
						key = (String)en.nextElement();
						//only keys that already exist in allProps are updated
						if(allProps.containsKey(key)) {			
							val = props.getProperty(key);
							logger.debugString("key = "+key+" value = "+val);	
							// getProperty gives null for a non-String value such as an array, so
							// such entries never replace what is stored.
							if(val!=null) {
								allProps.put(key, val);
							}
						}		
					
					}
				}
				
				fos = new FileOutputStream(file);
				// Writes the whole merged set, not just the changed keys, replacing the file's
				// contents.
				allProps.store(fos, null);
				isSaved = true;
				logger.info("0010.0067",file.getName());
			} else { 
				// A missing file is not created, and the save returns false.
				logger.error("0010.0068", new Object[] {file.getName()});
			}
		}
		catch (NullPointerException npe) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new  PrintWriter(sw);
			npe.printStackTrace( pw );
			logger.error("0010.0066", new Object[] {sw.toString()}, npe);
		}
		catch (Throwable t) {
			// Unlike the NullPointerException branch, this one also adds the error text to the
			// message list that callers read through getMessages.
			addMessage(t.getLocalizedMessage());
			logger.error("0010.0066", new Object[] {file.getName()}, t);
			
		} finally {			
			IOUtils.closeQuietly(fos); 
		}
		return isSaved;
	}

	/**
	 * Returns the property file instance that this Manager is managing 
	 * @return property file
	 */
	protected File getPropertyFile() {
		return PGPropertyPlaceholderConfigurer.getPropertyFile();
	}

	/**
	 * Returns an instance of all the loaded properties
	 * @return
	 */
	protected Properties getAllProperties() {		
		return PGPropertyPlaceholderConfigurer.getAllProperties();
	}
	

	@Override
	public Properties getProperties() {
		Properties props = null;	
		// With refresh set the file is read into a new object; a missing file gives null, and an
		// IOException returns whatever was loaded before it.
		if(refresh) {
			File file = getPropertyFile();
			FileInputStream fis = null;
			if (file.exists()){
				try {
					props = new Properties();
					fis = new FileInputStream(file);
					props.load(fis);
				} catch (IOException e) {
					logger.error("0010.0171",new Object[]{file.getAbsolutePath(), e.getMessage()}, e);
				} finally {
					IOUtils.closeQuietly(fis);
				}			
			} 
		} else {
			props	= getAllProperties();		
		}
		return props;
	}


}
