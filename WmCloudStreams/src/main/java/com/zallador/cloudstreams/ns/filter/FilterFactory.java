/*
 * Turns an IData of optional filter parameters into a list of filters over cloudservice nodes.
 * Each of the keys packageName, connectorID and interactionName that is present adds one filter.
 * Package and connector filters are validated as they are made, and an invalid value stops the
 * build with a DetailedServiceException; the interaction filter is not checked. The filter classes
 * are inner classes, so createFilter makes them through a factory object it stores in the static
 * field.
 */
package com.zallador.cloudstreams.ns.filter;

import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterFactory {

	/**
	 * Replaced with a new factory on every createFilter call, and serves as the outer object the
	 * inner filter classes need.
	 */
	static FilterFactory instance;

	/**
	 * 
	 * Package name based filtering
	 *
	 */
	public class PackageNameFilter extends AbstractFilter {
		public PackageNameFilter(String data) {
			super(data);
		}

		/**
		 * Validate if packageName exists 
		 */
		@Override
		public boolean validate() throws ServiceException {
			// Any failure from the package lookup is rethrown as a ServiceException carrying only
			// its message.
			try {
				return ISServiceProxy.packageExists(this.data);
			} catch (Exception e) {
				throw new ServiceException(e.getMessage());
			}
		}

		@Override
		public boolean accept(CloudstreamServiceNode entity) {
			// Exact, case-sensitive match; when built by createFilter, data is non-null because
			// the filter is made only for a non-null packageName.
			return this.data.equals(entity.getPackageName());
		}
	}

	/**
	 * 
	 * ConnectorID based filtering
	 *
	 */
	public class ConnectorIDFilter extends AbstractFilter {

		public ConnectorIDFilter(String data) {
			super(data);
		}

		/**
		 * Validates if CloudStreams connector id is valid and CloudStreams provider manager implement the same 
		 */
		@Override
		public boolean validate() {
			return CloudStreamsProviderManager.getInstance().isValidConnector(this.data);
		}

		@Override
		public boolean accept(CloudstreamServiceNode entity) {
			return this.data.equals(entity.getConnectorID());
		}
	}

	/**
	 * 
	 * Interaction filtering
	 *
	 */
	public class InteractionFilter extends AbstractFilter {

		public InteractionFilter(String data) {
			super(data);
		}

		@Override
		public boolean validate() {
			// No check is made on the interaction name, so creating this filter never fails.
			return true;
		}

		@Override
		public boolean accept(CloudstreamServiceNode entity) {
			return this.data.equals(entity.getInteractionName());
		}
	}

	/**
	 * Abstract filter implementing common behaviour
	 *
	 */
	public abstract class AbstractFilter implements Filter<CloudstreamServiceNode> {
		protected String data;

		protected AbstractFilter(String data) {
			this.data = data;
		}
	}

	/**
	 * 
	 * Factory method for generating filters filter parameters
	 *
	 * @param values filter parameters (packageName, connectorId, interactionName)
	 * @return list of validated filters
	 */
	public static final List<Filter<CloudstreamServiceNode>> createFilter(final IData values) throws ServiceException {
		// A null parameter set yields an empty list rather than an error.
		if (values == null ) {
			return Collections.emptyList();
		}
		instance = new FilterFactory();
		List<Filter<CloudstreamServiceNode>> list = new ArrayList<>();

		// A fresh cursor is opened and destroyed for each key, so each lookup starts at the
		// beginning of the IData.
		IDataCursor cursor = values.getCursor();
		String packageName = IDataUtil.getString(cursor, "packageName");
		cursor.destroy();
		if(packageName != null ) {
			Filter<CloudstreamServiceNode> filter = instance.new PackageNameFilter(packageName);
			// Validation runs before the filter is added; a packageName naming no existing package
			// throws error 0503.0516 and no list is returned.
			if(!filter.validate()) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0516",new String[]{packageName}).getMessage());
			}
			list.add(filter);
		}

		cursor = values.getCursor();
		String connectorID = IDataUtil.getString(cursor, "connectorID");
		cursor.destroy();
		if(connectorID != null ) {
			Filter<CloudstreamServiceNode> filter = instance.new ConnectorIDFilter(connectorID);
			if(!filter.validate()) {
				throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0517",new String[]{connectorID}).getMessage());
			}
			list.add(filter);
		}

		cursor = values.getCursor();
		String interactionName = IDataUtil.getString(cursor, "interactionName");
		cursor.destroy();
		if(interactionName != null ) {
			Filter<CloudstreamServiceNode> filter = instance.new InteractionFilter(interactionName);
			list.add(filter);
		}

		// Filters come in the fixed order package, connector, interaction; for example
		// {packageName: P, interactionName: I}, with package P existing, gives [PackageNameFilter,
		// InteractionFilter].
		return list;
	}

}
