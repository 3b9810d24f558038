package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.annotation.service.ServiceMetadataType;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamServiceManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public final class ServiceUtils
{

	/**
	 * This method is to delete the cloudstream service node.
	 * @param pipeline
	 * @throws DetailedServiceException
	 */
	public static void deleteCloudstreamServiceNode(IData pipeline) throws DetailedServiceException
	{
		// The cast is outside the try, so a non-String value raises ClassCastException unwrapped.
		String svcName = (String) ValuesEmulator.get(pipeline, "cloudServiceName"); //$NON-NLS-1$    
		try
		{
			CloudstreamServiceManager mgr = CloudstreamServiceManager.getInstance();
			CloudstreamServiceNode cloudServiceNode = mgr.getCloudstreamServiceNode(svcName);
			if (cloudServiceNode == null)
			{
				// This is thrown inside the try, so the catch below rewraps it and keeps only its
				// message.
				throw new DetailedServiceException("Unable to delete the cloudstream service"); //$NON-NLS-1$
			}
			Namespace.current().deleteNode(cloudServiceNode);
		}
		catch (Throwable t)
		{
			// Every Throwable becomes a DetailedServiceException that carries only the message
			// text.
			throw new DetailedServiceException(t.getMessage());
		}
	}

	public static boolean isServiceNode(String nsName)
	{
		NSNode node = Namespace.current().getNode(nsName);
		// An unknown name gives a null node, which fails instanceof, so the method returns false.
		return node instanceof NSService;
	}

	public static boolean isServiceSpecCompliant(String nsName, String specificationType)
	{

		if (nsName != null && specificationType != null)
		{
			NSNode node = Namespace.current().getNode(nsName);
			if (node instanceof NSService)
			{
				NSService serviceNode = (NSService) node;
				NSName serviceSpec = serviceNode.getSpecification();
				String serviceSpecName = serviceSpec != null ? serviceSpec.getFullName() : null;
				// The specification's full name must match exactly, case included.
				if (serviceSpecName != null && specificationType.equals(serviceSpecName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method is to process the service metadata
	 * @param sagPackageName
	 * @param className
	 * @param methodName
	 * @return data about the service metadata in IData format.
	 */
	public static IData processServiceMetadata(String sagPackageName, String className, String methodName)
	{
		// This empty IData is returned on every failure path, so callers cannot tell a missing
		// annotation from a load error.
		IData data = IDataFactory.create();
		if (className == null || className.trim().isEmpty())
		{
			return data;
		}
		if (methodName == null || methodName.trim().isEmpty())
		{
			return data;
		}
		ClassLoader threadContextCL = Thread.currentThread().getContextClassLoader();
		// if this point is hit, something must be way wrong
		if (threadContextCL == null)
		{
			return data;
		}
		Class<?> c = null;
		URLClassLoader urlCL = null;
		//Try to first load the class using the context class loader.
		try
		{
			// The context class loader is tried first; the package's classes directory is only a
			// fallback.
			c = threadContextCL.loadClass(className);
		}
		catch (ClassNotFoundException cnfe)
		{
			//If class is not found using the context class loader, then do the following to load the class. 
			if (sagPackageName != null && !sagPackageName.trim().isEmpty())
			{
				try
				{
					com.wm.app.b2b.server.Package sagPackage = PackageManager.getPackage(sagPackageName);
					if (sagPackage != null)
					{
						String sagPackageURI = sagPackage.getPackageDir().toURI().toString();
						// The trailing slash makes URLClassLoader treat the URL as a directory
						// rather than a JAR.
						URL url = new URL(sagPackageURI + "/code/classes/"); //$NON-NLS-1$
						// Using the context loader as parent lets the loaded class resolve shared
						// types, such as IData and ServiceMetadataType, through it.
						urlCL = new URLClassLoader(new URL[] { url }, threadContextCL);
						c = urlCL.loadClass(className);
					}

				}
				catch (Exception e)
				{
					//Ignore the error.
				}

			}
		}
		try
		{
			if (c != null)
			{
				// The method must be declared on this class itself and take exactly one IData.
				// Otherwise NoSuchMethodException is thrown, which leaves data empty.
				Method m = c.getDeclaredMethod(methodName, IData.class);
				if (m != null)
				{
					m.setAccessible(true);
					Annotation annotation = m.getAnnotation(ServiceMetadataType.class);
					if (annotation instanceof ServiceMetadataType)
					{
						ServiceMetadataType serviceMetadata = (ServiceMetadataType) annotation;
						IDataMap dataMap = new IDataMap(data);
						// Output shape: name, description, and an arguments array whose entries
						// hold name, description, type and required as a Boolean.
						dataMap.put("name", serviceMetadata.name()); //$NON-NLS-1$
						dataMap.put("description", serviceMetadata.description()); //$NON-NLS-1$
						ServiceMetadataType.Argument[] arguments = serviceMetadata.arguments();
						if (arguments != null)
						{
							IData[] args = new IData[arguments.length];
							for (int i = 0; i < arguments.length; i++)
							{
								ServiceMetadataType.Argument argument = arguments[i];
								args[i] = IDataFactory.create();
								IDataMap argMap = new IDataMap(args[i]);
								argMap.put("name", argument.name()); //$NON-NLS-1$
								argMap.put("description", argument.description()); //$NON-NLS-1$
								argMap.put("type", argument.type()); //$NON-NLS-1$
								argMap.put("required", Boolean.valueOf(argument.required())); //$NON-NLS-1$
							}
							dataMap.put("arguments", args); //$NON-NLS-1$
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			//ignore the error as the service metadata is not obtained.
		}
		finally
		{
			try
			{
				if (urlCL != null)
				{
					// The loader is closed whether or not loading succeeded, once the reflection
					// above has resolved the class's types.
					urlCL.close();
				}
			}
			catch (IOException e)
			{
				//Ignore the error
			}
		}
		return data;
	}

	/**
	 * Gets the list of the virtual services that are under the given serviceType.
	 * @param type - serviceType for which the virtual services to be fetched.
	 * @return list of the virtual services under the given serviceType.
	 * @throws DetailedServiceException
	 */
	public static List<String> getVirtualServices(String type) throws DetailedServiceException
	{
		//Initialize the output.
		List<String> virtualServices = new ArrayList<String>();
		//If serviceType is available.
		if (!StringUtil.isNullEmptyOrBlankString(type))
		{
			//Prepare the input.
			IDataMap listVirtualServicesInput = new IDataMap();
			listVirtualServicesInput.put("serviceType", type); //$NON-NLS-1$
			IDataMap input = new IDataMap();
			input.put("listVirtualServicesInput", listVirtualServicesInput); //$NON-NLS-1$
			IData output = IDataFactory.create();
			try
			{
				//Invoke the listVirtualServices service to fetch the virtual services under the service type.
				output = Service.doInvoke("cloudstreams.integration.collectionkey", "listVirtualServices", input.getIData()); //$NON-NLS-1$ //$NON-NLS-2$
				IDataMap outputMap = new IDataMap(output);
				//Get the virtual services as IData[].
				IDataMap listVirtualServicesOutputMap = new IDataMap(outputMap.getAsIData("listVirtualServicesOutput")); //$NON-NLS-1$
				final IData[] asIDataArray = listVirtualServicesOutputMap.getAsIDataArray("serviceInfo"); //$NON-NLS-1$
				//Fetch the virtual service name from the serviceInfo.
				for (IData serviceInfoIData : asIDataArray)
				{
					final String virtualService = ValuesEmulator.getString(serviceInfoIData, "name"); //$NON-NLS-1$
					// Names keep the order the service returns them in; an entry without a name
					// adds null.
					virtualServices.add(virtualService);
				}
			}
			catch (Exception e)
			{
				// Only the message is kept; the original exception is not attached.
				throw new DetailedServiceException(e.getMessage());
			}
		}
		// A blank type returns an empty list without invoking any service.
		return virtualServices;
	}

	/***
	 * Gets the persisted service data. i.e., from node.ndf for the fully qualified name passed.
	 * @param nsName - Fully qualified name of the service for which the data has to be fetched
	 * @return IData
	 * @throws DetailedServiceException - In case of any error.
	 */
	public static IData getPersistedServiceData(String nsName) throws DetailedServiceException
	{
		IData serviceData = null;
		if (StringUtil.isNullEmptyOrBlankString(nsName))
		{
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0234", new String[] { "nsName" }).getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			// Surrounding whitespace is dropped before the lookup, and the trimmed name appears in
			// the messages.
			nsName = nsName.trim();
		}
		final NSNode nsNode = Namespace.current().getNode(nsName);
		if (nsNode == null)
		{
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0264", new String[] { nsName }).getMessage()); //$NON-NLS-1$ 
		}
		else if (!(nsNode instanceof CloudstreamServiceNode))
		{
			// A found node of any other type gets its own message, separate from the not-found
			// case.
			throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0265", new String[] { nsName }).getMessage()); //$NON-NLS-1$ 

		}
		CloudstreamServiceNode csServiceNode = (CloudstreamServiceNode) nsNode;
		// Reads the node.ndf record from the store of the package that owns the node.
		serviceData = PackageManager.getPackage(csServiceNode.getPackageName()).getStore().getFromNode(csServiceNode.getNSName(), "node.ndf"); //$NON-NLS-1$
		return serviceData;
	}

	/***
	 * Gets the persisted cloudnode version of the service if the service is available.
	 * @param nsName - Fully qualified name of the service.
	 * @return int - cloudnode version of the service.
	 */
	public static int getPersistedCloudNodeVersion(String nsName)
	{
		try
		{
			IData serviceData = getPersistedServiceData(nsName);
			if (serviceData == null)
			{
				// -1 stands for every failure: blank name, unknown or non-cloudstream node, no
				// stored data, or no cloudNodeVersion key.
				return -1;
			}
			IDataMap valuesMap = new IDataMap(serviceData);
			return valuesMap.getAsInteger("cloudNodeVersion", Integer.valueOf(-1)); //$NON-NLS-1$
		}
		catch (DetailedServiceException e)
		{
			return -1;
		}
	}
}
