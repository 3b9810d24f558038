/*
 * Answers connection metadata requests by writing authentication groups or connection
 * configuration groups into the caller's IData. Both paths get the
 * "clientConnectionFactoryManager" bean and walk its connection managers, using only those with a
 * SOAP_REST connection type. Each path wraps every group except the "oauth" alias in a
 * WrapperConfigurationGroup and stores the results under GROUPS, with the field metadata under
 * METADATA. Authentication groups are also filtered by connector type and sorted by
 * AuthGroupComparator.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.conn.api.ConnectorType;
import com.zallador.cloudstreams.conn.api.GroupCategoryType;
import com.zallador.cloudstreams.conn.api.IConfigurableGroup;
import com.zallador.cloudstreams.conn.api.IConfigurationManager;
import com.zallador.cloudstreams.conn.api.IConnectionManager;
import com.zallador.cloudstreams.conn.api.IConnectionManagerFactory;
import com.zallador.cloudstreams.conn.impl.AuthenticationGroup;
import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.connection.WrapperConfigurationGroup;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.WrapperConfigField;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ConnectionMetadata extends MetadataManager {

	@Override
	public void getMetadata(MetadataType type, IData input) throws ServiceException {
		// Only AUTH_GROUPS and CONFIG_GROUPS are handled; any other type returns without touching
		// the input.
		switch(type) {
			case AUTH_GROUPS:
				authenticationGroups(input);
				return;
			case CONFIG_GROUPS:
				connectionConfigurationGroups(input);
				return;
			default:
				break;
		}
	}
	
	/**
	 * Maps the caller's connector type string to the connector type passed to getAuthGroups.
	 */
	private enum AuthTypeFilter {
		ALL("ALL"),
		REST("REST"),
		SOAP("SOAP");
		
		AuthTypeFilter(String authType) {
		}
		
		/**
		 * valueOf matches the constant name exactly, so "rest" or "Rest" gives null, just like an
		 * unknown name.
		 */
		private static AuthTypeFilter getFilter(String authType) {
			AuthTypeFilter resFilter = null;
			try {
				resFilter = valueOf(authType);
			} catch(IllegalArgumentException ie) {
				//ignore
			}
			return resFilter;
		}
		
		/**
		 * ALL maps to null, and that null is passed to getAuthGroups as the connector type.
		 */
		private static ConnectorType getConnTypeForFilter(AuthTypeFilter filter) {
			switch(filter)
			{
				case REST:
					return ConnectorType.REST; 
				case SOAP:
					return ConnectorType.SOAP;
				case ALL:
					return null;
			}
			return null;
		}
		
	}
	
	/**
	 * Duplicates are judged by the comparator, not equals: two groups with the same alias compare
	 * as 0, and only the first one added is kept.
	 */
	private Set<AuthenticationGroup> orderAuthGroups(Collection<AuthenticationGroup> authGroups) {
		Set<AuthenticationGroup> groupedSet = new TreeSet<>(new AuthGroupComparator());
		for (AuthenticationGroup authGrp : authGroups) {
			groupedSet.add(authGrp);
		}
		
		return groupedSet;
	}
	
	/**
	 * Orders groups by their alias's position in CONN_GROUP_ORDER. Aliases not in the list come
	 * after all listed ones and sort among themselves alphabetically.
	 */
	private static class AuthGroupComparator implements Comparator<AuthenticationGroup> {

		final List<String> CONN_GROUP_ORDER = Arrays.asList("credentials","oauth_v10a","oauth_v20","oauth_v20_authorization_code","oauth_v20_jwt","aws_s3","aws_v2","aws_v4","oauth_v21");
		
		/**
		 * For example, "oauth_v20" (index 2) against "credentials" (index 0) gives 2, so
		 * credentials comes first. "custom" (-1) against "aws_v4" gives 1, so custom comes last.
		 * Equal indexes mean equal aliases and so give 0.
		 */
		@Override
		public int compare(AuthenticationGroup o1, AuthenticationGroup o2) {
			String o1Alias = o1.getAlias();
			String o2Alias = o2.getAlias();
			int index1 = CONN_GROUP_ORDER.indexOf(o1Alias);
			int index2 = CONN_GROUP_ORDER.indexOf(o2Alias);
			
			if (index1 == -1 && index2 == -1) {
				return o1Alias.compareTo(o2Alias);
			} else if (index1 == index2) {
				//objects are same
				return o1Alias.compareTo(o2Alias);
			} else if (index1 == -1) {
				return 1;
			} else if (index2 == -1) {
				return -1;
			}
			
			return index1 - index2;
		}
		
	}
	
	/**
	 * Requires CONNECTOR_TYPE in the input to name an AuthTypeFilter constant; an empty or
	 * unmatched value throws error 0550.0085.
	 */
	public void authenticationGroups(IData input) throws ServiceException
	{
		String authType = ValuesEmulator.getString(input, MetadataConstants.CONNECTOR_TYPE);
		Collection<AuthenticationGroup> authGroups = new ArrayList<AuthenticationGroup>();
		List<IData> idataGroup = new ArrayList<IData>();
		
		AuthTypeFilter filter = null;
		// The filter is assigned inside the condition, so it is non-null in the branch below.
		if (!StringUtil.isEmpty(authType) && (filter = AuthTypeFilter.getFilter(authType)) !=  null) {
			IConnectionManagerFactory cmFact = (IConnectionManagerFactory) ConfigUtil.getInstance().getBean("clientConnectionFactoryManager");
			
			if (cmFact == null) {
				throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0084", new Object[] { "clientConnectionFactoryManager" }).getMessage());
			}
			
			ConnectorType connType = AuthTypeFilter.getConnTypeForFilter(filter);
			
			// Only the first connection type of each manager is checked. When more than one
			// manager qualifies, each one replaces authGroups, so the last match is used.
			for(String managerAlias : cmFact.getConnectionManagerAliases()) {
				IConnectionManager connectionManager = cmFact.getConnectionManager(managerAlias);
				Iterator<ConnectionType> iterator = connectionManager.getConnectionTypes().iterator();
				if(iterator.hasNext()) {
					ConnectionType managerConnectionType = iterator.next();
					if(ConnectionType.APIType.SOAP_REST.equals(managerConnectionType.getAPIType())) {
						IConfigurationManager configMgr = connectionManager.getConfigManager();
						authGroups = configMgr.getAuthGroups(connType);
						authGroups = orderAuthGroups(authGroups);
					}
				}
			}

			// The "oauth" alias is skipped here as it is in connectionConfigurationGroups.
			Iterator<AuthenticationGroup> iter = authGroups.iterator();
			
			while(iter.hasNext()) {
				AuthenticationGroup group = iter.next();
				if(!"oauth".equals(group.getAlias())) {
					WrapperConfigurationGroup connectionConfigGroup = new WrapperConfigurationGroup(group);
					IData groupIData = connectionConfigGroup.toIData();
					idataGroup.add(groupIData);
				}
			}
			
			ValuesEmulator.put(input, MetadataConstants.METADATA, WrapperConfigField.getFieldMetadata());
			ValuesEmulator.put(input, MetadataConstants.GROUPS, idataGroup.toArray(new IData[]{}));
			
		} else {
			throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0085", new Object[] { authType }).getMessage());
		}
	}
	
	/**
	 * Unlike authenticationGroups, this appends the groups of every qualifying manager rather than
	 * replacing them, and it scans all of a manager's connection types.
	 */
	public void connectionConfigurationGroups(IData input) throws ServiceException
	{
		List<IData> idataGroup = new ArrayList<IData>();
		String[] categoryFilters = ValuesEmulator.getStringArray(input, MetadataConstants.CATEGORY_FILTERS);
		
		IConnectionManagerFactory cmFact = (IConnectionManagerFactory) ConfigUtil.getInstance().getBean("clientConnectionFactoryManager");
		
		if (cmFact == null) {
			throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0084", new Object[] { "clientConnectionFactoryManager" }).getMessage());
		}
		
		for(String managerAlias : cmFact.getConnectionManagerAliases())
		{
			IConnectionManager connectionManager = cmFact.getConnectionManager(managerAlias);
			for (ConnectionType managerConnectionType : connectionManager.getConnectionTypes()) {
				if(ConnectionType.APIType.SOAP_REST.equals(managerConnectionType.getAPIType())) {

					IConfigurationManager configMgr = connectionManager.getConfigManager();
					
					List<GroupCategoryType> typesForValues;
					try {
						// Any failure to turn CATEGORY_FILTERS into category types is rethrown as
						// a ServiceException.
						typesForValues = GroupCategoryType.getTypesForValues(categoryFilters);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
					
					Collection<IConfigurableGroup> groups = configMgr.getConfigGroups(typesForValues);
										
					Iterator<IConfigurableGroup> iter = groups.iterator();
					
					while(iter.hasNext()) {
						IConfigurableGroup group = iter.next();
						
						//the generic "oauth" group is not offered
						if(!"oauth".equals(group.getAlias())) {
							WrapperConfigurationGroup connectionConfigGroup = new WrapperConfigurationGroup(group);
							IData groupIData = connectionConfigGroup.toIData();
							idataGroup.add(groupIData);
						}
					}
					
					// Stops after the first SOAP_REST type, so each manager contributes its groups
					// at most once.
					break;
				}
			}
		}
		
		ValuesEmulator.put(input, MetadataConstants.METADATA, WrapperConfigField.getFieldMetadata());
		ValuesEmulator.put(input, MetadataConstants.GROUPS, idataGroup.toArray(new IData[]{}));
	}

}
