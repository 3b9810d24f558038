/*
 * Prepares the analytics services when the package starts. startup reads the CloudStreams database
 * settings through the cloudstreams.db getSettings service. It goes on only when JDBC is active
 * and a functional pool alias is set. In that case it assigns ACL groups to the admin, service and
 * getData namespaces. It then loads the XML query template and the tab-to-query-id property file
 * from the package's config/QueryTemplates directory into the XMLParser and QueryIdBuilder
 * singletons, which the request path reads later.
 */
package com.zallador.cloudstreams.analytics.admin;

import com.zallador.cloudstreams.analytics.service.util.CloudStreamsAnalyticsLoggingResources;
import com.zallador.cloudstreams.analytics.service.util.QueryIdBuilder;
import com.zallador.cloudstreams.analytics.service.util.Utility;
import com.zallador.cloudstreams.analytics.service.util.UtilityConstants;
import com.zallador.cloudstreams.analytics.service.util.XMLParser;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.File;

public final class CloudStreamsAnalyticsAdmin
{
  /**
   * Resolved once at class load from the WmCloudStreamsAnalytics package directory; the trailing
   * separator lets template file names be appended directly.
   */
  private static final String CONFIG_DIR_PATH=PackageManager.getPackage("WmCloudStreamsAnalytics").getStore().getPackageDir().getAbsolutePath()+File.separator+"config"+File.separator+"QueryTemplates"+File.separator;
  public static final WmJournalLogger ANALYTICS_LOGGER = 
		    (new CloudStreamsAnalyticsLoggingResources(UtilityConstants.CLS_LOGGING_ANALYTICS)).logger();
  
  final static CloudStreamsAnalyticsAdmin _instance = new CloudStreamsAnalyticsAdmin();

  static CloudStreamsAnalyticsAdmin _newInstance() { return new CloudStreamsAnalyticsAdmin(); }

  static CloudStreamsAnalyticsAdmin _cast(Object o) { return (CloudStreamsAnalyticsAdmin)o; }

  /**
   * Gives the Developers group browse, read and write access, and also makes it the group set by
   * setAclGroup, so developer users can reach getData.
   */
  private static void setACLForDeveloperUsage(String namespace)
  {
    ACLManager.setBrowseAclGroup(namespace, "Developers");
    ACLManager.setReadAclGroup(namespace, "Developers");
    ACLManager.setWriteAclGroup(namespace, "Developers");
    ACLManager.setAclGroup(namespace, "Developers");
  }

  /**
   * WmPrivate covers browse, read and write here, while setAclGroup assigns the separate Internal
   * group.
   */
  private static void setACLForInternalUsage(String namespace)
  {
    ACLManager.setBrowseAclGroup(namespace, "WmPrivate");
    ACLManager.setReadAclGroup(namespace, "WmPrivate");
    ACLManager.setWriteAclGroup(namespace, "WmPrivate");
    ACLManager.setAclGroup(namespace, "Internal");
  }

public static final void startup (IData pipeline)
        throws ServiceException
        {
	   try
       {
       	  
       	  IData output=Service.doInvoke("cloudstreams.db","getSettings",IDataFactory.create());
       	
		   boolean isJdbcActive=ValuesEmulator.getBoolean(output,"pg.jdbc.active");
		   String poolAlias=ValuesEmulator.getString(output,"cloudstreams.jdbc.functional.pool.alias");
		   // A null alias and an empty alias are treated alike: either one logs a warning and
		   // skips all setup below.
		   boolean noPoolAlias=poolAlias==null || poolAlias.isEmpty();
		   
		   if(noPoolAlias)
		   {
			  ANALYTICS_LOGGER.warn("0601.0010");
		   }
			
		   // With JDBC inactive or no alias, nothing is configured, so XMLParser and
		   // QueryIdBuilder stay unloaded.
		   if (isJdbcActive && !noPoolAlias)
		   {
		      setACLForInternalUsage("wm.cloudstreams.analytics.admin");
		      setACLForInternalUsage("wm.cloudstreams.analytics.service");
		      setACLForDeveloperUsage("wm.cloudstreams.analytics.getData");
		      //load the xml parser
		      XMLParser xmlParser = XMLParser.getInstance();
		      xmlParser.configure(CONFIG_DIR_PATH+Utility.getXMLTemplateFileName());
		      //loading the list of QueryIds for each TabId
		      QueryIdBuilder queryIdBuilder = QueryIdBuilder.getInstance();
		      queryIdBuilder.configure(CONFIG_DIR_PATH+UtilityConstants.QUERY_TEMPLATE_PROPERTY_FILE_NAME);
		   }
	  }
	  catch (Exception e)
	  {
	    // Any failure here, such as a missing template file, is wrapped so that the server reports
	    // the startup as failed.
	    throw new ServiceException(e);
	  }

        }

}
