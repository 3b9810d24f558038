package com.zallador.cloudstreams.util;

import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.lang.ns.NSNode;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Singleton class that monitors the state of packages installed on the Integration Server and
 * caches any package Nodes within an unloading package. It does so by registering as a
 * PackageListener with the class com.wm.app.b2b.server.PackageManager
 * 
 * 
 */
public class PackagesMonitor implements PackageListener
{
	//PackageLoadState Instance Fields 
	public static final Integer PRE_LOAD = new Integer(0);
	/**
	 * States are compared with equals in checkState, so any Integer of the same value matches. A
	 * package has exactly one state at a time in _packages.
	 */
	public static final Integer PRE_UNLOAD = new Integer(1);
	public static final Integer POST_LOAD = new Integer(2);
	public static final Integer POST_UNLOAD = new Integer(3);

	/**
	 * Map of Packages that are currently being monitored and their respective Loading State.
	 */
	private Map<String,Integer>		_packages		= new Hashtable<String, Integer>();

	/**
	 * Holds the names of the packages whose loading has started but not yet completed.
	 */
	private HashSet<String>		        loadTracker		= new HashSet<String>();

	/**
	 * Cache that associates a package name with a collection of package nodes.
	 */
	private ConcurrentHashMap<String, Vector<NSNode>>	packageNodeMap	= new ConcurrentHashMap<String, Vector<NSNode>>();

	/**
	 * The singleton instance of PackagesMonitor.
	 */
	private static PackagesMonitor _instance;

	/**
	 * Initializes the PackagesMonitor by instantiating and registering the PackageMonitor singleton with the IS
	 * PackManager. If the PackagesMonitor has already been instantiated, then this method simply returns the
	 * original instance without any additional registration.
	 */
	public static void initialize()
	{
		// Only the first call creates the instance and registers it. Later calls return without
		// side effects.
		getInstance();
	}

	/**
	 * Returns an instance of the PackagesMonitor singleton.
	 * @return instance of PackagesMonitor singleton.
	 */
	public static synchronized PackagesMonitor getInstance()
	{
		// The method is synchronized, so concurrent first calls create and register a single
		// instance.
		if (_instance == null)
		{
			_instance = new PackagesMonitor();
		}
		return _instance;
	}

	/**
	 * Constructor. Registers PackageMonitor as a PackageListener with the IS.
	 */
	protected PackagesMonitor()
	{
		// Every construction registers a listener, so a directly built or subclass instance also
		// receives package events.
		PackageManager.addPackageListener(this);
	}

	/**
	 * Checks whether the indicated package is loaded.
	 * @param pkgName the name of the package being checked.
	 * @return true if the indicated package is loaded.
	 */
	public boolean isLoaded(String pkgName)
	{
		return checkState(pkgName, POST_LOAD);
	}

	/**
	 * Checks whether the indicated package is loading.
	 * @param pkgName the name of the package being checked.
	 * @return true if the indicated package is loading.
	 */
	public boolean isLoading(String pkgName)
	{
		return checkState(pkgName, PRE_LOAD);
	}

	/**
	 * Checks whether the indicated package is unloaded.
	 * @param pkgName the name of the package being checked.
	 * @return true if the indicated package is unloaded.
	 */
	public boolean isUnloaded(String pkgName)
	{
		return checkState(pkgName, POST_UNLOAD);
	}

	/**
	 * Checks whether the indicated package is unloading.
	 * @param pkgName the name of the package being checked.
	 * @return true if the indicated package is unloading.
	 */
	public boolean isUnloading(String pkgName)
	{
		return checkState(pkgName, PRE_UNLOAD);
	}

	/**
	 * Checks whether the indicated package is in the given Loading State.
	 * @param pkgName the name of the package being checked.
	 * @param stateType the Loading State to check against.
	 * @return true if the indicated package is in the given Loading State.
	 */
	public boolean checkState(String pkgName, Integer stateType)
	{
		// An unmonitored package has a null state, so every check returns false for it.
		Integer currentState = getState(pkgName);
		if (currentState != null && currentState.equals(stateType))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the Loading State of the indicated package if it is being monitored.
	 * @param pkgName the name of the package.
	 * @return int containing the Loading State of the indicated package if it is being monitored, otherwise null.
	 */
	public Integer getState(String pkgName)
	{
		// The null check is needed because Hashtable throws NullPointerException on a null key.
		return pkgName == null ? null : _packages.get(pkgName);
	}

	/**
	 * The PackageManager uses this method is to inform the PackagesMonitor that a
	 * package is being loaded.
	 * @param pkgName the name of the package being loaded.
	 * @throws Exception if there was a problem in trying to update the loading state of the named package.
	 * @see com.wm.app.b2b.server.PackageListener#preload(String)
	 */
	public void preload(String pkgName) throws Exception
	{
		/*
		 * Add this package to the loadTracker, and its Loading State to _packages.
		 */
		loadTracker.add(pkgName);
		// _packages is a Hashtable, so a null package name throws NullPointerException here, after
		// the name has already been added to loadTracker.
		_packages.put(pkgName, PRE_LOAD);
	}

	/**
	 * The PackageManager uses this method is to inform the PackagesMonitor that a
	 * package has been loaded.
	 * @param pkgName the name of the package that was loaded.
	 * @throws Exception if there was a problem in trying to update the loading state of the named package.
	 * @see com.wm.app.b2b.server.PackageListener#postload(String)
	 */
	public void postload(String pkgName) throws Exception
	{
		/*
		 * Remove this package from the loadTracker, if exists, and update its Loading State in _packages.
		 */
		if (loadTracker.contains(pkgName))
		{
			loadTracker.remove(pkgName);
		}
		// A postload without a matching preload still records POST_LOAD.
		_packages.put(pkgName, POST_LOAD);
	}

	/**
	 * The PackageManager uses this method is to inform the PackagesMonitor that a
	 * package is being unloaded.
	 * @param pkgName the name of the package being unloaded.
	 * @throws Exception if there was a problem in trying to update the loading state of the named package.
	 * @see com.wm.app.b2b.server.PackageListener#preunload(String)
	 */
	public void preunload(String pkgName) throws Exception
	{
		/*
		 * Check if this package is in the loadTracker. If so, remove it since we are about to
		 * update its entry in _packages.
		 */
		if (loadTracker.contains(pkgName))
		{
			// A package whose load started but never completed is unloaded without caching its
			// nodes.
			loadTracker.remove(pkgName);
		}
		/*
		 * Otherwise, package is not in the loadTracker. Set the package's PackageNodes in the package node map.
		 */
		else if (PackageManager.getPackage(pkgName) != null)
		{
			// This takes a snapshot of the package's nodes while the package is still registered
			// and holds it until postunload.
			packageNodeMap.put(pkgName, PackageManager.getNodes(PackageManager.getPackage(pkgName)));
		}
		// The state changes to PRE_UNLOAD only after the nodes are cached.
		_packages.put(pkgName, PRE_UNLOAD);
	}

	/**
	 * The PackageManager uses this method is to inform the PackagesMonitor that a
	 * package has been unloaded.
	 * @param pkgName the name of the package that was unloaded.
	 * @throws Exception if there was a problem in trying to update the loading state of the named package.
	 * @see com.wm.app.b2b.server.PackageListener#postunload(String)
	 */
	public void postunload(String pkgName) throws Exception
	{
		/*
		 * Update the package's entry in _packages and then remove the package's PackageNodes from the package node map.
		 */
		_packages.put(pkgName, POST_UNLOAD);
		PackageManager.getPackage(pkgName);
		// The cached nodes are dropped once unloading ends, but the POST_UNLOAD entry stays, so
		// _packages keeps an entry for every package it has seen.
		packageNodeMap.remove(pkgName);
	}

	/**
	 * Removes this monitor from the PackageManager's listener list
	 * 
	 * see com.wm.app.b2b.server.PackageListener#destroy()
	 */
	public void destroy()
	{
		// _instance is not cleared, so getInstance keeps returning this monitor after it stops
		// receiving events.
		PackageManager.removePackageListener(this);
	}
}
