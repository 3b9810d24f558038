/*
 * Backs the connector-toolkit UI with pipeline services, all reached through one shared instance
 * from getInstance. The services find the services that use a lookup spec, find where
 * abstract-object documents sit inside a record, generate lookup flow services for a connector
 * service, build, rebuild or compare connectors from an OpenAPI spec, and build a SOAP connector
 * from a WSDL. Each public service reads its inputs from the IData pipeline cursor and writes its
 * outputs back into the same pipeline. The lookup and OpenAPI-creation services report failure by
 * throwing ServiceException. The update, diff and WSDL services instead put success "false" and an
 * error document holding the message into the pipeline. diffConnectorFromOAS briefly points the
 * pipeline context at a temporary connector, compares it with the existing one, and deletes it in
 * a finally block.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.ui;

import com.zallador.cloudstreams.client.common.AbstractObjectTypeEnum;
import com.zallador.cloudstreams.client.common.LookupTypeEnum;
import com.zallador.cloudstreams.conn.api.ConfigField;
import com.zallador.cloudstreams.conn.impl.ConfigGroup;
import com.zallador.cloudstreams.conn.impl.ConnectionConfig;
import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorUtil;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ModelReaderWriter;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.OpenAPIHandler;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.OpenAPIVersion2Handler;
import com.zallador.cloudstreams.ctk.dev.api.impl.openapi.v3_handlers.OpenAPIVersion3Handler;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.Provider;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.util.ConnectorUpdateUtil;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.lookup.AbstractObject;
import com.zallador.cloudstreams.metadata.lookup.AbstractObjectFactory;
import com.zallador.cloudstreams.metadata.lookup.Lookup;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataArray;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

/**
 * The UIManager class contains services which are needed from the UI perspective.
*/
public class UIManager
{
	/**
	 * Singleton instance.
	 */
	static final UIManager instance = new UIManager();

	/**
	 * csEmptyDoc constant.
	 */
	private static final String	STR_EMPTY_DOC	= "csEmptyDoc";

	/**
	 * Return the singleton instance
	 * 
	 * @return UIManager
	 */
	public static UIManager getInstance()
	{
		return instance;
	}

	/**
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 */
	public void getLookupsForSpec(IData pipeline) throws ServiceException
	{
		// Reads "spec" and the optional "package" filter, maps the spec to a lookup type through
		// LookupSpecType, and puts the dependents found by getLookupSpecDependents into
		// "services".
		IDataCursor cursor = pipeline.getCursor();
		String spec = IDataUtil.getString(cursor, "spec");
		String packageName = IDataUtil.getString(cursor, "package");

		LookupTypeEnum lookupType;

		// The spec match ignores case, and a null spec matches nothing, so an unknown or missing
		// spec fails here with message 0550.0103 quoting the given value.
		if( (lookupType = LookupSpecType.getLookupTypeForInput(spec)) == null )
		{
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0103", new Object[] { spec });
			throw new ServiceException(msg.getMessage());
		}

		List<IData> lookupSpecDependents;
		try
		{
			// Any failure from the dependency query or namespace lookups is rethrown wrapped in a
			// ServiceException.
			lookupSpecDependents = getLookupSpecDependents(lookupType,packageName);
		}
		catch (Exception e)
		{
			throw new ServiceException(e);
		}

		// When nothing depends on the spec, the output is a zero-length array rather than null.
		IDataUtil.put(cursor, "services", lookupSpecDependents.toArray(new IData[0]));

		cursor.destroy();
	}

	/**
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 * 
	 */
	public void extractAbstractObjectDefintion(IData pipeline) throws ServiceException
	{
		// Needs both a non-empty "documentRef" naming a record and a non-empty "abstractObjects"
		// array; each element supplies an "nsName" target to search for and an "objectType" to tag
		// the matches with.
		IDataCursor cursor = pipeline.getCursor();
		String documentRef = IDataUtil.getString(cursor, "documentRef");
		IData[] abstractObjects = (IData[]) IDataUtil.get(cursor, "abstractObjects");
		if( documentRef == null || documentRef.isEmpty() )
		{
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0104");
			throw new ServiceException(msg.getMessage());
		}

		if( abstractObjects == null || abstractObjects.length == 0 )
		{
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0105");
			throw new ServiceException(msg.getMessage());
		}

		List<IData> list = new LinkedList<IData>();

		// If the reference does not resolve to an NSRecord, including when no node exists, no
		// error is raised and "abstractObjectDefinition" is set to an empty array.
		NSNode node = Namespace.current().getNode(documentRef);
		if( node instanceof NSRecord )
		{
			NSRecord nsRecord = (NSRecord) node;
			// Each abstract object gets its own traversal with a fresh visited set, so matches are
			// appended to the shared list grouped in the order of the input array.
			for( IData abstractObject : abstractObjects )
			{
				IDataCursor absObjCursor = abstractObject.getCursor();
				String objectTypeName = IDataUtil.getString(absObjCursor, "nsName");
				String objectType = IDataUtil.getString(absObjCursor, "objectType");

				// Starts with an empty prefix, so matches on top-level fields get paths with no
				// leading slash.
				StringBuffer recordPath = new StringBuffer();
				collectRecordPath(nsRecord, objectTypeName, objectType, recordPath, list, new HashSet<NSName>());
			}
		}

		IDataUtil.put(cursor, "abstractObjectDefinition", list.toArray(new IData[0]));
	}

	/**
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 */
	public void createLookupServices(IData pipeline) throws ServiceException
	{
		// Generates one lookup flow service per lookup supported by the given abstract object
		// type, placing them beside the named connector service, and returns their references in
		// "lookups".
		IDataCursor cursor = pipeline.getCursor();
		IData context = (IData) IDataUtil.get(cursor, "context");
		IDataCursor contextCursor = context.getCursor();

		String providerName = IDataUtil.getString(contextCursor, "providerName");
		String connectorId = IDataUtil.getString(contextCursor, "connectorId");
		String project = IDataUtil.getString(contextCursor, "project");

		String serviceName = IDataUtil.getString(cursor, "serviceName");

		String abstractObjectName = IDataUtil.getString(cursor, "abstractObjectName");
		String abstractObjectType = IDataUtil.getString(cursor, "abstractObjectType");

		// Every exception raised inside this block, including the validation ServiceExceptions
		// below, reaches the catch at the end and is rethrown as message 0550.0113 naming the
		// abstract object.
		try
		{
			if( providerName == null || providerName.isEmpty() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0106");
				throw new ServiceException(msg.getMessage());
			}

			if( connectorId == null || connectorId.isEmpty() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0107");
				throw new ServiceException(msg.getMessage());
			}

			if( serviceName == null || serviceName.isEmpty() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0133");
				throw new ServiceException(msg.getMessage());
			}

			/*
			 * Step 1 : Check for validity of provider, connector Id and project
			 */
			Provider provider = new Provider(new ProviderResolver(providerName));
			// The provider, then the connector (resolved with the optional project), must both
			// exist before the service list is searched.
			if( !provider.exists() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0108", new Object[] { providerName });
				throw new ServiceException(msg.getMessage());
			}

			ConnectorResolver connectorResolver = new ConnectorResolver(providerName, connectorId, project);
			Connector connector = new Connector(connectorResolver);
			if( !connector.exists() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0130", new Object[] { connectorId });
				throw new ServiceException(msg.getMessage());
			}

			ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
			// The first listed resource whose name equals serviceName is taken and cast to
			// ServiceData; a name match is case-sensitive.
			List<ResourceData> svcDataList = serviceFilter.list();
			ServiceData serviceData = null;
			for( ResourceData data : svcDataList )
			{
				if( data.getName().equals(serviceName) )
				{
					serviceData = (ServiceData) data;
					break;
				}
			}

			if( serviceData == null )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0131", new Object[] { serviceName });
				throw new ServiceException(msg.getMessage());
			}

			// The generated services live next to the service's document model. For a model named
			// "acme.crm.doctypes:Account", cutting at the last dot gives "acme.crm", and
			// createService then builds "acme.crm.services:<lookupType>_<name>".
			String targetNS = serviceData.getDocumentModel().getNsName();
			// A model name with no dot makes lastIndexOf return -1, so substring throws and the
			// catch reports 0550.0113.
			targetNS = targetNS.substring(0, targetNS.lastIndexOf("."));

			if( abstractObjectName == null || abstractObjectName.isEmpty() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0110");
				throw new ServiceException(msg.getMessage());
			}

			if( abstractObjectType == null || abstractObjectType.isEmpty() )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0111");
				throw new ServiceException(msg.getMessage());
			}

			// The type string is resolved by the enum's own matches test; an unrecognized type
			// fails with 0550.0112.
			AbstractObjectTypeEnum abstractObject = getAbstractObjectTypeFromEnum(abstractObjectType);
			if( abstractObject == null )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0112", new Object[] { abstractObjectType });
				throw new ServiceException(msg.getMessage());
			}

			ModelReaderWriter modelReader = new ModelReaderWriter(providerName, connectorId, connector.getProject());
			// The connector type read from the connector model selects which AbstractObject
			// implementation supplies the supported lookups.
			String connectorType = modelReader.getConnectorInfo().getConnectorType();

			List<IData> lookups = createLookups(abstractObjectName, abstractObject, connectorType, connectorId, providerName, targetNS);

			IDataUtil.put(cursor, "lookups", lookups.toArray(new IData[0]));
		}
		catch (Exception e)
		{
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0113", new Object[] { abstractObjectName });
			throw new ServiceException(msg.getMessage());
		}
	}

	/**
	 * Returns the first constant, in declaration order, whose matches accepts the string, or null
	 * when none does.
	 */
	private AbstractObjectTypeEnum getAbstractObjectTypeFromEnum(String abstractObjectType)
	{
		AbstractObjectTypeEnum values[] = AbstractObjectTypeEnum.values();
		for( AbstractObjectTypeEnum value : values )
		{
			if( value.matches(abstractObjectType) )
				return value;
		}

		return null;
	}

	/**
	 * Returns (All) the lookups to be created
	 * 
	 * @param abstractObjectName
	 * @param abstractObjectType
	 * @return
	 * @throws Exception
	 */
	private List<IData> createLookups(String abstractObjectName, AbstractObjectTypeEnum abstractObjectType, String connectorType, String connectorId, String providerName, String targetNS) throws Exception
	{
		// Builds one service per lookup in the order getSupportedLookups returns them; an empty
		// lookup list yields an empty result.
		List<IData> lookupData = new ArrayList<IData>();

		AbstractObject abstractObject = AbstractObjectFactory.getAbstractObjectForType(abstractObjectType, connectorType);
		List<Lookup> supportedLookups = abstractObject.getSupportedLookups();

		for( Lookup lookupObj : supportedLookups )
		{
			lookupData.add(createService(lookupObj, abstractObjectName, providerName, targetNS));
		}

		return lookupData;
	}

	/**
	 * 
	 * @param lookup
	 * @param abstractObjectName
	 * @param providerName
	 * @param targetNS
	 * @return the data model for the newly created lookup service
	 * @throws Exception
	 */
	private IData createService(Lookup lookup, String abstractObjectName, String providerName, String targetNS) throws Exception
	{
		// For targetNS "acme.crm", lookup type "list" and object "Account", this builds
		// "acme.crm.services:list_Account".
		StringBuffer svcNameBuf = new StringBuffer(targetNS);
		svcNameBuf.append(".").append("services").append(":").append(lookup.getType()).append("_").append(abstractObjectName);

		String nsName = svcNameBuf.toString();

		// An existing node with that name is reused as is, so repeated calls do not overwrite an
		// earlier service and still return its reference.
		if( !ISServiceProxy.nodeExists(nsName) )
		{
			ISServiceProxy.createFlowService(nsName, providerName, lookup.getSpec());
		}

		// The result pairs the service reference with the lookup type, which is the shape returned
		// in the "lookups" array.
		IDataMap retMap = new IDataMap();
		retMap.put("ref", nsName);
		retMap.put("type", lookup.getType());

		return retMap.getIData();
	}

	/*
	 * Helper class. Stores the Abstract Object Context Information
	 */
	class ResourceContextInfo
	{
		/**
		 * Slash-separated chain of field names leading from the searched root record to the
		 * matching reference field.
		 */
		String	path;

		/**
		 * Target namespace names of the document the path points at; a single name is wrapped in a
		 * one-element array.
		 */
		String[]	type;

		/**
		 * Holds the caller's objectType value unchanged; it is written out under "objectType".
		 */
		String	lookupType;

		ResourceContextInfo(String path, String[] type, String lookupType)
		{
			this.path = path;
			this.type = type;
			this.lookupType = lookupType;
		}

		/**
		 * Convenience form used by collectRecordPath, which always knows exactly one target name.
		 */
		ResourceContextInfo(String path, String type, String lookupType)
		{
			this(path, new String[] { type }, lookupType);
		}

		/**
		 * First Document Type which was used . This may not be fully correct but has to be chosen from among the available types
		 * 
		 * @return
		 */
		public String getDefaultType()
		{
			// An empty or null array gives null; otherwise the first element is returned.
			if( type != null && type.length >= 1 )
				return type[0];

			return null;
		}

		public IData toIData()
		{
			// Keys mirror the input entries of extractAbstractObjectDefintion: the type array goes
			// under "nsName" as a String[], and the lookup type goes under "objectType".
			IData data = IDataFactory.create();

			IDataCursor cursor = data.getCursor();
			IDataUtil.put(cursor, "path", path);
			IDataUtil.put(cursor, "nsName", type);
			IDataUtil.put(cursor, "objectType", lookupType);
			cursor.destroy();
			return data;
		}
	}

	/**
	 * Utility Method . Collects the path inside a record (The target namespace of this record is <code>referenceName</code>)
	 * 
	 * @param parent
	 * @param referenceName
	 * @param objectType
	 * @param prefix
	 * @param list
	 * @param recordNameSet
	 *            This recordNameSet is used to avoid cycles while traversing nsRecords . Whenever a namespace record is encountered it's namespace name(NSField#targetName.value) is added to this list. If
	 *            subsequently this nsRecord is encountered again in the tree traversal cycle is detected and the traversal is stopped.
	 * 
	 */
	private void collectRecordPath(NSRecord parent, String referenceName, String objectType, StringBuffer prefix, List<IData> list, Set<NSName> recordNameSet)
	{

		// Depth-first walk over the record's fields. Each record-reference field whose target name
		// equals referenceName adds one entry to list, and every record reference and inline
		// record is descended into. Fields that are neither are skipped.
		NSField fields[] = parent.getFields();
		if( fields == null || fields.length <= 0 )
			return;

		for( int i = 0; i < fields.length; i++ )
		{
			// Each field works on its own copy of the prefix, so segments added for one field
			// never leak into the paths of its siblings.
			StringBuffer localPrefix = new StringBuffer(prefix);
			if( fields[i] instanceof NSRecordRef )
			{
				NSRecordRef childRecord = (NSRecordRef) fields[i];
				NSName childNsName = childRecord.getTargetName();
				// The child set is a copy of the parent's, so it only tracks records on the
				// current root-to-here path; the same record reached through two separate branches
				// is still searched in both.
				Set<NSName> childNameSet = new HashSet<NSName>(recordNameSet);
				if( childNsName != null )
				{
					// The set holds the record targets seen on the path from the root down to
					// here. Meeting one again skips this field, which stops endless
					// recursion through records that refer back to themselves.
					if( recordNameSet.contains(childNsName) )
						continue;

					childNameSet.add(childNsName);
				}

				// A reference without a target name cannot be compared or resolved, so it is
				// skipped entirely.
				NSName targetName = childRecord.getTargetName();
				if( targetName == null )
					continue;
				String value = targetName.getValue();

				// For example, a root field "acct" referring to the target gives the path "acct",
				// and a reference "acct" inside an inline record "header" gives "header/acct".
				if( value.equals(referenceName) )
				{
					if( localPrefix.length() > 0 )
						localPrefix.append("/");

					localPrefix.append(childRecord.getName());
					ResourceContextInfo definitionInfo = new ResourceContextInfo(localPrefix.toString(), referenceName, objectType);
					list.add(definitionInfo.toIData());

				}

				if( localPrefix.length() > 0 )
					localPrefix.append("/");

				localPrefix.append(childRecord.getName());
				// Recursion continues into matched references too, so further occurrences of the
				// target nested inside it are also reported; the child set now includes this
				// target, blocking a loop back into it.
				collectRecordPath(childRecord.getNSRecord(), referenceName, objectType, localPrefix, list, childNameSet);

			}
			else if( fields[i] instanceof NSRecord )
			{
				// Inline records carry no target name, so they add their field name to the path
				// and recurse with an unchanged copy of the visited set.
				if( localPrefix.length() > 0 )
					localPrefix.append("/");

				localPrefix.append(fields[i].getName());
				collectRecordPath((NSRecord) fields[i], referenceName, objectType, localPrefix, list, new HashSet<NSName>(recordNameSet));
			}

		}

	}
	
	/**
	 * Update connector using OAS specification. 1. Get existing Connector details 2. Backup the older connector details if needed 3. Delete the existing connector 4. Create the connectorInfo using
	 * existing details 5. create connector, service using createConnectorFromOAS
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 */
	public void updateConnectorFromOAS(IData pipeline) throws ServiceException
	{
		// Rebuilds an existing connector from an OpenAPI spec. It reads the stored connector info,
		// optionally backs the connector up, deletes it, recreates it from the same info, and then
		// runs createConnectorFromOAS on the same pipeline.
		IDataCursor cursor = pipeline.getCursor();
		// Stays empty unless a backup is made; it is only written to the output when a backup was
		// requested.
		String backupPath = new String();
		try
		{
			IData context = (IData) IDataUtil.get(cursor, "context");
			IDataCursor contextCursor = context.getCursor();
			String existingConnectorId = IDataUtil.getString(contextCursor, "connectorId");
			String providerName = IDataUtil.getString(contextCursor, "providerName");
			String projectName = IDataUtil.getString(contextCursor, "project");
			String nsName = IDataUtil.getString(contextCursor, "nsName");
			
			String retainOldConnector = IDataUtil.getString(cursor, "retainOldConnector");
			// Boolean.valueOf is true only for "true" in any letter case, so a missing value or
			// any other text means no backup.
			boolean backupOldConnector = retainOldConnector != null ? Boolean.valueOf(retainOldConnector) : false;

			//Getting old project of connector
			IData connectorData = null;
			// A given project selects the project-scoped retrieve and delete calls; without one,
			// the calls that take no project are used.
			if(projectName != null) {
				connectorData = CTKServicesProxy.retrieveConnector(providerName, existingConnectorId, projectName);
			} else {
				connectorData = CTKServicesProxy.retrieveConnector(providerName, existingConnectorId);
			}
			IDataCursor connectorDataCursor = connectorData.getCursor();
			IData connectorInfo = (IData) IDataUtil.get(connectorDataCursor, "connectorInfo");
			IDataCursor connectorInfoCursor = connectorInfo.getCursor();
			// The project stored with the connector is used for the backup, since the request's
			// project may be absent.
			String oldProject = IDataUtil.getString(connectorInfoCursor, "project");

			//Validate provider and connector before proceeding
			ConnectorUpdateUtil.validateProviderConnector(providerName, existingConnectorId, projectName);

			if(backupOldConnector)
			{
				backupPath = ConnectorUpdateUtil.backupExistingConnector(oldProject, existingConnectorId, providerName);
			}
			
			// delete oldConnector
			String nsNameToRetain = null;
			// Drops the last dot-separated segment of nsName: "acme.crm.svc" becomes "acme.crm",
			// and a name with no dot becomes the empty string. The result goes only to the
			// project-scoped delete.
			if(nsName != null) {
				String[] nsNameComponents = nsName.split("\\."); 
				nsNameComponents = Arrays.copyOf(nsNameComponents, nsNameComponents.length-1); 
				nsNameToRetain= String.join(".", nsNameComponents);				
			}			
			if(projectName != null) {
				CTKServicesProxy.deleteConnector(providerName, existingConnectorId, projectName, nsNameToRetain);				
			} else {
				CTKServicesProxy.deleteConnector(providerName, existingConnectorId);				
			}
					
			//createConnectorInfo.
			IDataMap inputMap = new IDataMap();
			IDataMap contextMap = new IDataMap();
			
			contextMap.put("providerName", providerName);
			contextMap.put("project", projectName);
						
			inputMap.put("context", contextMap.getIData());
			inputMap.put("connectorInfo", connectorInfo);
			
			CTKServicesProxy.createConnector(inputMap.getIData());
			
			// Generation reads its inputs from this same pipeline, so the spec and options must
			// already be present in it.
			createConnectorFromOAS(pipeline);
			if(backupOldConnector)
			{
				IDataUtil.put(cursor, "backupPathOfOldConnector", backupPath);
			}
			IDataUtil.put(cursor, "success", "true");
		}
		catch(Exception e)
		{
			// Errors are not rethrown; the caller gets success "false" and the exception message
			// under error/message.
			IDataUtil.put(cursor, "success", "false");
			IDataMap errorMsgMap = new IDataMap();
			errorMsgMap.put("message", e.getMessage());
			IDataUtil.put(cursor, "error", errorMsgMap.getIData());
		}
	}

	/**
	 * 
	 * Update connector using OAS specification. 1. Read the provided OAS specificaion 2. Get existing Connector details 3. Create a temporary connector using existing connectorName details 4. create
	 * connector using createConnectorFromOAS 5. get new & updated endpoints details from OAS specification, by comparing with existing added connection
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 */
	public void diffConnectorFromOAS(IData pipeline) throws ServiceException
	{
		// Previews the effect of a new OpenAPI spec. It creates a temporary copy of the connector,
		// generates resources on it, and lists the resources that are new, modified, removed or
		// skipped compared with the existing connector. It also records endpoint changes and
		// always tries to delete the temporary connector afterwards.
		IDataCursor cursor = pipeline.getCursor();
		String providerName = null;
		String tempConnectorId = null;
		String existingConnectorId = null;
		String projectName = null;
		String nsName = null;

		try
		{
			IData context = (IData) IDataUtil.get(cursor, "context");
			IDataCursor contextCursor = context.getCursor();
			existingConnectorId = IDataUtil.getString(contextCursor, "connectorId");
			providerName = IDataUtil.getString(contextCursor, "providerName");
			projectName = IDataUtil.getString(contextCursor, "project");
			nsName = IDataUtil.getString(contextCursor, "nsName");
			
			//Validate provider and connector before proceeding
			ConnectorUpdateUtil.validateProviderConnector(providerName, existingConnectorId, projectName);
			
			// For connector "acme.crm" the temporary id is "acme.crm_temp".
			tempConnectorId = new StringBuffer(existingConnectorId).append("_temp").toString();
			
			IData connectorData = null;
			if(projectName != null) {				
				connectorData = CTKServicesProxy.retrieveConnector(providerName, existingConnectorId, projectName);	
			} else {				
				connectorData = CTKServicesProxy.retrieveConnector(providerName, existingConnectorId);
			}
			
			IDataCursor connectorDataCursor = connectorData.getCursor();
			IData connectorInfo = (IData) IDataUtil.get(connectorDataCursor, "connectorInfo");
			IDataCursor connectorInfoCursor = connectorInfo.getCursor();
			// Only the id in the retrieved connectorInfo is changed, so the temporary connector
			// copies every other stored detail of the original.
			IDataUtil.put(connectorInfoCursor, "id", tempConnectorId);
						
			//createConnectorInfo for temp connector configured with new OAS specification.
			IDataMap inputMap = new IDataMap();
			IDataMap contextMap = new IDataMap();

			contextMap.put("providerName", providerName);
			contextMap.put("project", projectName);

			inputMap.put("context", contextMap.getIData());
			inputMap.put("connectorInfo", connectorInfo);
			
			CTKServicesProxy.createConnector(inputMap.getIData());
			
			// Switching the context's connectorId makes the following pipeline-based work act on
			// the temporary connector; the original id is put back once the comparison succeeds.
			IDataUtil.put(contextCursor, "connectorId", tempConnectorId);
			//If an nsName is given, point it to the temp connector's namespace
			if(nsName != null) {
				// With connector "acme.crm", the dots in the temporary id become underscores
				// ("acme_crm_temp"), and nsName "pkg.acme.crm.svc" becomes
				// "pkg.acme_crm_temp.svc".
				String updatedNsId = tempConnectorId.replaceAll("\\.", "_");
				nsName = nsName.replace(existingConnectorId, updatedNsId);
				IDataUtil.put(contextCursor, "nsName", nsName);
			}
			
			Map<String, Map<String, IData>> tempResourceMapForAllServices = ConnectorUpdateUtil.getResourceDataMapForTempConnector(pipeline);
			
			// After that call the pipeline's "success" flag is read; "false" turns the stored
			// error message into an exception, so the catch below reports it.
			String createConnectorFromOASResult = IDataUtil.getString(pipeline.getCursor(), "success");				
			if(createConnectorFromOASResult.equals("false")) {
				IData errorMap = IDataUtil.getIData(pipeline.getCursor(), "error");
				String errorMessage = IDataUtil.getString(errorMap.getCursor(), "message");								
				throw new Exception(errorMessage);
			}
						
			// A "partial" status means some resources were skipped. Each warning string is read as
			// name:reason, so "\"getUser\":no schema" becomes name getUser with description "no
			// schema".
			String status = IDataUtil.getString(cursor, "status");
			String[] skippedResources = null;
			IDataArray skippedResourceIDataArray = new IDataArray();
			if(status != null && status.equals("partial")) {				
				skippedResources = IDataUtil.getStringArray(cursor, "warnings");				
				for(String resourceWithReason : skippedResources) {
					String[] resourceReason = resourceWithReason.split(":");
					IDataMap skippedResourceMap = new IDataMap();
					String resourceName = resourceReason[0];
					resourceName = resourceName.replace("\"", "");
					// Only the text between the first and any second colon becomes the
					// description, and a warning with no colon makes this index throw.
					String reason = resourceReason[1];
					skippedResourceMap.put("name", resourceName);
					skippedResourceMap.put("description", reason);
					skippedResourceIDataArray.add(skippedResourceMap);
				}
			}
			
			HashMap<String,Map<String,IData>> existingResourceMapForAllServices = ConnectorUpdateUtil.getResourceMapForAllServicesInAConnector(providerName, existingConnectorId, projectName);
			
			//Get New/removed/modified resources both on Services & Data Models by comparing temp connector Vs existing connector
			HashMap<String,List<String>> resourcesAffected = new HashMap<String,List<String>>();
			resourcesAffected.put("newlyAdded", new ArrayList<String>());
			resourcesAffected.put("modified", new ArrayList<String>());
			resourcesAffected.put("removed", new ArrayList<String>());					
			ConnectorUpdateUtil.getResourcesAffected(resourcesAffected, existingResourceMapForAllServices, tempResourceMapForAllServices);
			
			IDataMap resourcesAffectedMap = new IDataMap();
			
			resourcesAffectedMap.put("newlyAdded", getResourceAffectedList(resourcesAffected, "newlyAdded"));
			resourcesAffectedMap.put("removed", getResourceAffectedList(resourcesAffected, "removed"));
			resourcesAffectedMap.put("modified", getResourceAffectedList(resourcesAffected, "modified"));
			resourcesAffectedMap.put("skipped", skippedResourceIDataArray.toIDataArray());
			
			IDataUtil.put(cursor, "resourcesAffected", resourcesAffectedMap.getIData());
			
			// Receives the pipeline cursor, the original and temporary ids, and the provider and
			// project.
			ConnectorUpdateUtil.updateEndpointChanges(cursor, existingConnectorId, tempConnectorId, providerName, projectName);
					
			IDataUtil.put(contextCursor, "connectorId", existingConnectorId);
			IDataUtil.put(cursor, "success", "true");
		}
		catch(Exception e)
		{
			// The failure is logged with the original connector id before being reported through
			// the pipeline.
			ICloudStreamsLogger.ctkLogger.error("0550.0163",new Object[] {existingConnectorId}, e);
			IDataUtil.put(cursor, "success", "false");
			IDataMap errorMsgMap = new IDataMap();
			errorMsgMap.put("message", e.getMessage());
			IDataUtil.put(cursor, "error", errorMsgMap.getIData());
		}
		finally {
			//delete temp connector
			try {
				if(projectName != null) {
					CTKServicesProxy.deleteConnector(providerName, tempConnectorId, projectName);
				} else {
					CTKServicesProxy.deleteConnector(providerName, tempConnectorId);
				}
			} catch(Exception e)
			{
				ICloudStreamsLogger.ctkLogger.warnString(" Exception while deleting temp connector"+ e.getMessage());				
			}
			
		}
	}
	
	/**
	 * Turns each name in the chosen list into a document with that name and an empty description,
	 * matching the shape used for skipped resources.
	 */
	private IData[] getResourceAffectedList(HashMap<String, List<String>> resourcesAffected, String affectedType) {
		List<String> resourcesAffectedList = resourcesAffected.get(affectedType);
		IDataArray resourceIDataArray = new IDataArray();
		for(String resourceName : resourcesAffectedList) {
			IDataMap resourceMap = new IDataMap();
			resourceMap.put("name", resourceName);
			resourceMap.put("description", "");
			resourceIDataArray.add(resourceMap);
		}
		return resourceIDataArray.toIDataArray();
	}

	/**
	 * 
	 * @param lookupType
	 * @return
	 * @throws Exception
	 * 
	 */
	public static List<IData> getLookupSpecDependents(LookupTypeEnum lookupType, String packageName) throws Exception
	{
		// Asks the server's namespace dependency service which nodes refer to the lookup type's
		// spec node, returning one document per referrer with its package and, when the node still
		// resolves, its full nsName.
		List<IData> dependents = new ArrayList<IData>();
		NSNode node = Namespace.current().getNode(lookupType.getSpec());
		// A spec node not present in the namespace means nothing can depend on it, so an empty
		// list is returned without a query.
		if( node == null )
		{
			return dependents;
		}

		IDataMap inputMap = new IDataMap();
		inputMap.put("node", node.getNSName().getFullName());
		// A null package leaves out the filter, so dependents from every package are returned.
		if(packageName != null)
		{
			IDataMap filterMap = new IDataMap();
			filterMap.put("package", packageName);
			inputMap.put("filter", filterMap.getIData());
		}
		
		// Calls the built-in wm.server.ns.dependency:getDependent service; a null result, or no
		// "referencedBy" array, leaves the list empty.
		IData dependencies = Service.doInvoke("wm.server.ns.dependency", "getDependent", inputMap.getIData());
		if( dependencies != null )
		{
			IDataMap map = new IDataMap(dependencies);

			IDataMap depMap = new IDataMap(map.getAsIData("dependent"));
			IData[] referencers = depMap.getAsIDataArray("referencedBy");
			if( referencers != null )
			{
				for( IData referencer : referencers )
				{
					IDataMap refererIDataMap = new IDataMap();
					IDataMap individualRefMap = new IDataMap(referencer);
					String name = individualRefMap.getAsString("name");

					// The referrer name is read as package, slash, node name. For
					// "MyPkg/acme.crm.services:list_Account" the package is "MyPkg" and the node
					// is "acme.crm.services:list_Account".
					String[] names = name.split("/");

					refererIDataMap.put("package", names[0]);

					NSName nsNameRef = NSName.create(names[1]);
					NSNode nsNodeRef = Namespace.current().getNode(nsNameRef);
					// A referrer whose node cannot be resolved is still listed, with only its
					// package.
					if( nsNodeRef != null )
					{
						refererIDataMap.put("nsName", nsNodeRef.getNSName().getFullName());
					}

					dependents.add(refererIDataMap.getIData());
				}
			}
		}
		return dependents;
	}

	/**
	 * Pairs each supported lookup type with its spec string, so a spec name coming from the UI can
	 * be turned back into its LookupTypeEnum.
	 */
	private enum LookupSpecType
	{
		BO_LIST_SOAP(LookupTypeEnum.BO_LIST_SOAP.getSpec(), LookupTypeEnum.BO_LIST_SOAP),

		BO_DESC_SOAP(LookupTypeEnum.BO_DESC_SOAP.getSpec(), LookupTypeEnum.BO_DESC_SOAP),

		BO_DESCX_SOAP(LookupTypeEnum.BO_DESCX_SOAP.getSpec(), LookupTypeEnum.BO_DESCX_SOAP),

		BO_LIST_REST(LookupTypeEnum.BO_LIST_REST.getSpec(), LookupTypeEnum.BO_LIST_REST),

		BO_DESC_REST(LookupTypeEnum.BO_DESC_REST.getSpec(), LookupTypeEnum.BO_DESC_REST),

		SO_LIST_REST(LookupTypeEnum.SO_LIST_REST.getSpec(), LookupTypeEnum.SO_LIST_REST),;

		String			spec;

		LookupTypeEnum	lookupType;

		LookupSpecType(String spec, LookupTypeEnum lookupType)
		{
			this.spec = spec;
			this.lookupType = lookupType;
		}

		/**
		 * 
		 * @param input
		 * @return
		 */
		public static LookupTypeEnum getLookupTypeForInput(String input)
		{
			// Compares ignoring case and returns the first match in declaration order; a null or
			// unknown input returns null.
			LookupSpecType specTypes[] = values();
			for( LookupSpecType type : specTypes )
			{
				if( type.spec.equalsIgnoreCase(input) )
					return type.lookupType;
			}

			return null;
		}
	}
	
	/**
	 *
	 * @param pipeline
	 * @throws ServiceException 
	 */

	public void createConnectorFromOAS(IData pipeline) throws ServiceException {
		
		// Chooses the handler for the requested OpenAPI version, gives it the whole pipeline, then
		// parses.
		IDataCursor cursor = pipeline.getCursor();
		String version = IDataUtil.getString(cursor, "version");
		
		OpenAPIHandler handler = getOpenAPIHandlerInstance(version);
		
		// init runs outside the try, so anything it throws is not rewrapped; only parse failures
		// become a ServiceException carrying just the message.
		handler.init(pipeline);
		
		try
		{
			handler.parse();
		}
		catch(Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
		
	}
	
	/**
	 *
	 * Returns OpenAPIHandler based on version
	 * @param version
	 * @return
	 * @throws ServiceException
	 */
	private OpenAPIHandler getOpenAPIHandlerInstance(String version) throws ServiceException
	{
		// A missing or empty version defaults to 2.0. Only "2.0", "2", "3.0" and "3" are accepted,
		// so "3.1", for example, fails with 0550.0274.
		if(version == null || version.isEmpty()) {
			version = "2.0";
		}
		OpenAPIHandler handler = null;

		if(version.equals("2.0") || version.equals("2")) {
			handler = new OpenAPIVersion2Handler();
		} else if(version.equals("3.0") || version.equals("3")) {
			handler = new OpenAPIVersion3Handler();
		} else {
			LocalizedMessage error = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0274", new Object[] { version });
			throw new ServiceException(error.getMessage());
		}
		
		return handler;
	}
	
	/**
	 * 
	 * @param pipeline
	 * @throws ServiceException
	 */
	public void createConnectorFromWSDL(IData pipeline) throws ServiceException
	{
		// Builds a SOAP connector's service from a WSDL. It creates the service entry, generates
		// document types, creates the connection from the first port's address, adds each
		// operation of that port's binding, and stores the parsed model beside the connector.
		IDataCursor cursor = pipeline.getCursor();
		IData context = (IData) IDataUtil.get(cursor, "context");
		IDataCursor contextCursor = context.getCursor();
		String providerName = IDataUtil.getString(contextCursor, "providerName");
		String connectorId = IDataUtil.getString(contextCursor, "connectorId");
		List<String> warnings = new ArrayList<String>();

		// The timestamp makes the temporary file name, for example "wsdlFile" followed by the
		// milliseconds.
		long currentTimeMillis = System.currentTimeMillis();

		byte[] fileContents = (byte[]) (IDataUtil.get(cursor, "fileContents"));
		String fileLocation = (String) IDataUtil.get(cursor, "fileLocation");
		boolean deleteTempFile = false; 
		String svcName = null;

		try
		{
			// Uploaded bytes take precedence over fileLocation. They are written to the JVM temp
			// directory, and deleteTempFile ensures only such a file is removed in the finally
			// block.
			if( fileContents != null )
			{
				String tempDir = System.getProperty("java.io.tmpdir");
				StringBuffer fileName = new StringBuffer();
				fileName.append("wsdlFile").append(String.valueOf(currentTimeMillis));

				Path writtenFile = Files.write(Paths.get(tempDir, fileName.toString()), fileContents);

				fileLocation = writtenFile.toString();
				deleteTempFile = true;
			}
			else if( fileLocation == null )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0189");
				throw new Exception(msg.getMessage());
			}

			// The file name keeps only ASCII letters and digits, so "stock-quote.wsdl" becomes
			// "stockquotewsdl"; it is used as the service's wsdlLocation and as the model file's
			// base name.
			String wsdlFileName = new File(fileLocation).getName();
			wsdlFileName = removeSpecialChars(wsdlFileName);

			boolean providerExists = CTKServicesProxy.providerExists(providerName);
			if( !providerExists )
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0108", new Object[] { providerName });
				throw new Exception(msg.getMessage());
			}

			// The connector is looked up without a project; an unsuccessful lookup fails with
			// 0550.0148.
			IData result = CTKServicesProxy.retrieveConnector(providerName, connectorId);
			IDataMap resultMap = new IDataMap(result);
			if( Boolean.valueOf(resultMap.getAsString("success")) )
			{
				IData connectorInfo = resultMap.getAsIData("connectorInfo");
				IDataMap connectorInfoMap = new IDataMap(connectorInfo);
				String connectorName = connectorInfoMap.getAsString("name");
				String connectorType = connectorInfoMap.getAsString("type");

				// Only connectors of type SOAP, in any letter case, can take a WSDL.
				if( !"SOAP".equalsIgnoreCase(connectorType) )
				{
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0190", new Object[] { connectorId });
					throw new Exception(msg.getMessage());
				}

				WSDLFactory wsdlFactory = WSDLFactory.newInstance();
				WSDLReader newWSDLReader = wsdlFactory.newWSDLReader();
				Definition wsdlDef = newWSDLReader.readWSDL(fileLocation);

				Map<?, ?> services = wsdlDef.getServices();

				if( services != null && services.size() > 0 )
				{
					// use the first service found in the WSDL
					for( Object key : services.keySet() )
					{
						// Non-QName keys are passed over, and the first QName in the map's
						// iteration order supplies the service name.
						if( key instanceof QName )
						{
							QName qName = (QName) key;
							svcName = qName.getLocalPart();
							break;
						}
					}
				}
				else
				{
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0191");
					throw new Exception(msg.getMessage());
				}

				// The service entry is created before the document types, so the two failure paths
				// below must delete it again.
				createService(providerName, connectorId, svcName, wsdlFileName);

				IData wsdlModel;

				// current NSNode name where internal doc model will be stored
				StringBuffer nsName = new StringBuffer(connectorId);
				nsName.append(".").append(svcName).append(".").append("doctypes");

				try
				{
					IData wsdlParseResult = CTKServicesProxy.generateDocumentTypesFromWSDL(fileLocation, providerName, nsName.toString(), connectorId + "#" + svcName, null);

					IDataCursor outCursor = wsdlParseResult.getCursor();
					wsdlModel = IDataUtil.getIData(outCursor, "wsdlDocTypeModel");

					// Generator warnings are collected and returned in "warnings" once the whole
					// build succeeds.
					IData[] warningsData = IDataUtil.getIDataArray(outCursor, "warnings");

					if( warningsData != null && warningsData.length > 0 )
					{
						for( IData warning : warningsData )
						{
							IDataCursor warningCursor = warning.getCursor();
							String warningMessage = IDataUtil.getString(warningCursor, "warningMessage");
							warnings.add(warningMessage);
						}
					}
					outCursor.destroy();
				}
				catch (Exception e)
				{
					// Removes the service entry created above, then rethrows the original
					// exception so the outer catch reports it.
					CTKServicesProxy.deleteService(providerName, connectorId, svcName);
					throw e;
				}
				
				IDataMap wsdlModelMap = new IDataMap(wsdlModel);
				IData[] svcsIDataArray = wsdlModelMap.getAsIDataArray("services");
				IData serviceData = getServiceForName(svcName, svcsIDataArray);
				if( serviceData == null )
				{
					// Removes the generated doc types and the created service when the parsed
					// model lacks the chosen service.
					ISServiceProxy.deleteNode(nsName.toString(), providerName);
					CTKServicesProxy.deleteService(providerName, connectorId, svcName);
					LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0192", new Object[] { svcName });
					throw new Exception(msg.getMessage());
				}
				else
				{
					IDataMap serviceMap = new IDataMap(serviceData);
					IData[] portsIDataArray = serviceMap.getAsIDataArray("ports");
					// Only the first port is used: its addressLocation becomes the connection's
					// default endpoint, and its binding supplies the operations.
					IDataMap defaultPortMap = new IDataMap(portsIDataArray[0]);
					String connectionUrl = defaultPortMap.getAsString("addressLocation");
					handleConnectionInfo(providerName,connectorId,connectorName,connectionUrl);

					IData bindingData = defaultPortMap.getAsIData("binding");
					IDataMap bindingMap = new IDataMap(bindingData);
					IData[] operationsArray = bindingMap.getAsIDataArray("operations");

					// Operations are created one at a time, and the first failure stops the loop
					// and fails the request.
					for( IData operationIData : operationsArray )
					{
						IDataMap oprnMap = new IDataMap(operationIData);
						createSOAPOperation(oprnMap, providerName, connectorId, svcName);
					}

					// The model file is written only when the connector directory exists and no
					// file of that name is there yet, so an existing model file is kept as is.
					String wsdlModelFileName = wsdlFileName + ".model";
					//Writing wsdl model file to the file system
					Path connectorDir = ConnectorUtil.getConnectorDir(providerName, connectorId);
					Path modelFile = connectorDir.resolve(wsdlModelFileName);
					if(Files.exists(connectorDir) && !Files.exists(modelFile)) {
						Path createdFile = Files.createFile(modelFile);
						IDataXMLCoder coder = new IDataXMLCoder();
						coder.writeToFile(createdFile.toFile(), wsdlModel);
					}
					
					IDataUtil.put(cursor, "success", "true");
					IDataUtil.put(cursor, "warnings", warnings.toArray(new String[0]));

				}
			}
			else
			{
				LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0148", new Object[] { connectorId, providerName });
				throw new ServiceException(msg.getMessage());
			}
		}
		catch(Exception e)
		{
			IDataUtil.put(cursor, "success", "false");
			IDataMap errorMsgMap = new IDataMap();
			errorMsgMap.put("message", e.getMessage());
			IDataUtil.put(cursor, "error", errorMsgMap.getIData());
		}
		finally
		{
			// Only a temporary file written by this method is deleted; a caller-supplied
			// fileLocation is left untouched.
			if( fileLocation != null && deleteTempFile )
			{
				try
				{
					Files.deleteIfExists(Paths.get(fileLocation));
				}
				catch (IOException e)
				{
					// A failed delete is thrown as a ServiceException even when the build itself
					// succeeded.
					throw new ServiceException(e);
				}
			}
		}
	}

	/**
	 * 
	 * @param inputsvcName
	 * @param svcsIDataArray
	 * @return
	 */
	private IData getServiceForName(String inputsvcName, IData[] svcsIDataArray)
	{
		// Compares inputsvcName with each entry's serviceName/ncName exactly; a null or empty
		// array, or no match, gives null.
		if( svcsIDataArray != null && svcsIDataArray.length > 0 )
		{
			for( IData svcData : svcsIDataArray )
			{
				IDataMap serviceMap = new IDataMap(svcData);
				IData serviceNameData = serviceMap.getAsIData("serviceName");

				String serviceName = ValuesEmulator.getString(serviceNameData, "ncName");
				if( inputsvcName.equals(serviceName) )
				{
					return svcData;
				}
			}
		}

		return null;
	}

	/**
	 * 
	 * @param oprnMap
	 * @param providerName
	 * @param connectorId
	 * @param serviceName
	 * @throws Exception
	 */
	private void createSOAPOperation(IDataMap oprnMap, String providerName, String connectorId, String serviceName) throws Exception
	{
		// Only an explicit "false" success, in any letter case, is treated as failure; the error
		// names the operation.
		IData result = CTKServicesProxy.createSOAPOperation(oprnMap, providerName, connectorId, serviceName);
		IDataMap resultMap = new IDataMap(result);
		if( "false".equalsIgnoreCase((String) resultMap.get("success")) )
		{
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0195", new Object[] { oprnMap.get("name") });
			throw new Exception(msg.getMessage());
		}
	}

	/**
	 * 
	 * @param providerName
	 * @param connectorId
	 * @param serviceName
	 * @param wsdlFileName
	 * @throws Exception
	 */
	private void createService(String providerName, String connectorId, String serviceName, String wsdlFileName) throws Exception
	{
		// Builds the createService input: a context with the provider and connector, plus service
		// info using the WSDL service name as both name and display name.
		IDataMap serviceDataMap = new IDataMap();
		IDataMap contextMap = new IDataMap();
		IDataMap docModelMap = new IDataMap();

		contextMap.put("providerName", providerName);
		contextMap.put("connectorId", connectorId);

		serviceDataMap.put("context", contextMap.getIData());

		IDataMap serviceInfoMap = new IDataMap();
		serviceInfoMap.put("name", serviceName);
		serviceInfoMap.put("displayName", serviceName);
		serviceInfoMap.put("wsdlLocation", wsdlFileName);

		// Marks the service as using an inline document model.
		docModelMap.put("useInlineModel", "true");
		serviceInfoMap.put("documentModel", docModelMap.getIData());

		serviceDataMap.put("serviceInfo", serviceInfoMap.getIData());

		IData result = CTKServicesProxy.createService(serviceDataMap.getIData());

		// On failure the message inside the result's error document becomes the thrown exception's
		// message.
		boolean success = ValuesEmulator.getBoolean(result, "success");
		if( !success )
		{
			IData error = (IData) ValuesEmulator.get(result, "error");
			String errorMsg = ValuesEmulator.getString(error, "message");
			throw new Exception(errorMsg);
		}
	}

	/**
	 * 
	 * @param providerName
	 * @param connectorId
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private void handleConnectionInfo(String providerName, String connectorId, String connectorName, String endpoint) throws Exception
	{
		// Creates the connector's connection: one connection-group holding only the provider URL
		// field, whose default value is the WSDL endpoint.
		IDataMap inputDataMap = new IDataMap();
		IDataMap contextDataMap = new IDataMap();

		contextDataMap.put("providerName", providerName);
		contextDataMap.put("connectorId", connectorId);

		inputDataMap.put("context", contextDataMap.getIData());

		String connectionName = ConfigGroup.CONNECTION_GROUP.getAlias();
		String connectionDisplayName = ConfigGroup.CONNECTION_GROUP.getDisplayName();
		String connectionDescription = ConfigGroup.CONNECTION_GROUP.getDescription();

		// The name is the connector name with whitespace removed followed by the connection
		// group's alias, so "Stock Quote" becomes "StockQuote" plus the alias.
		connectorName = UIUtils.removeWhiteSpaces(connectorName);

		StringBuffer connBuffer = new StringBuffer(connectorName);
		connBuffer.append(connectionName);

		String connName = connBuffer.toString();

		IDataMap connMap = new IDataMap();
		connMap.put("name", connName);
		connMap.put("displayName", connName);

		IDataMap connGrpMap = new IDataMap();
		connGrpMap.put("type", connectionName);
		connGrpMap.put("name", connectionName);
		connGrpMap.put("displayName", connectionDisplayName);
		connGrpMap.put("description", connectionDescription);

		IDataMap connFieldMap = new IDataMap();
		ConnectionConfig connConfig = new ConnectionConfig();
		Collection<ConfigField> configFields = connConfig.getConfigFields();

		// Only the "cn.providerUrl" config field is copied. If the config does not offer it, the
		// group gets a single empty field document.
		for( ConfigField configField : configFields )
		{
			if( configField.getKey().equals("cn.providerUrl") )
			{
				connFieldMap.put("name", configField.getKey());
				connFieldMap.put("displayName", configField.getDisplayName());
				connFieldMap.put("description", configField.getDescription());
				connFieldMap.put("defaultValue", endpoint);
			}
		}

		connGrpMap.put("fields", new IData[] { connFieldMap.getIData() });

		connMap.put("groups", new IData[] { connGrpMap.getIData() });

		inputDataMap.put("connectionInfo", connMap.getIData());

		IData result = CTKServicesProxy.createConnection(inputDataMap.getIData());

		IDataMap resultMap = new IDataMap(result);
		// Any success value other than "true", ignoring case, fails with 0550.0266 naming the
		// connection and the returned error message.
		if( "true".equalsIgnoreCase((String) resultMap.get("success")) )
		{
			// do nothing
		}
		else
		{
			IData errorData = resultMap.getAsIData("error");
			IDataMap errorDataMap = new IDataMap(errorData);
			LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0266", new Object[] { connName, errorDataMap.getAsString("message") });
			throw new Exception(msg.getMessage());
		}

	}

	/**
	 * Removes special characters from string.
	 * 
	 * @param string
	 * @return String
	 */
	public static String removeSpecialChars(String string)
	{
		// Finds each character that is not an ASCII letter or digit and deletes every copy of it.
		// The character is escaped with a backslash so that regex symbols such as "." or "-" are
		// removed literally, and "a-b.c" becomes "abc".
		String matchGroup;
		String set;
		Pattern pattern;
		Matcher matcher;
		set = "[^a-zA-Z0-9]";
		pattern = Pattern.compile(set);
		matcher = pattern.matcher(string);
		while( matcher.find() )
		{
			matchGroup = matcher.group();
			string = string.replaceAll("\\" + matchGroup, "");
		}
		return string;
	}
	
}
